/*
 * Exercises the Pttsnet client against a PttsServer that is started on a free loopback port before
 * each test and closed after it. Each test therefore begins with the engine started, no usage
 * counts and no channels. Most tests compare a call's output with what a fresh client's
 * PTTSNET_BUFFER returns for the same text in language 0 as 16 kHz PCM. That comparison works
 * because the server's output depends only on the text, the format and any inserted audio. One
 * test fakes a server with a raw socket to check that the client closes its connection after a
 * short reply.
 */
package tordevik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tordevik.Pttsnet.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pttsserver.PttsServer;

class PttsnetTest {
    static final String HOST = "localhost";
    /**
     * Raw PCM carries no header, so outputs from different calls can be compared byte for byte.
     */
    static final int PCM = PTTSNET_FMT16K_16BIT_PCM;

    @TempDir
    Path dir;
    PttsServer server;
    String port;
    /**
     * This is the client under test; the helpers build their own Pttsnet so they never overwrite
     * its SpeechBuffer, errorMsg or other fields.
     */
    Pttsnet tts = new Pttsnet();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back as a string because Pttsnet
        // takes the port as text.
        server = new PttsServer(0);
        port = String.valueOf(server.getPort());
    }

    @AfterEach
    void stopServer() throws Exception {
        // close() waits for the acceptor thread to end, so the next test's server never overlaps
        // this one.
        server.close();
    }

    private int control(int request, int language) {
        // A fresh client each time, so a control call leaves the state of tts untouched; the
        // result is the library's return code.
        return new Pttsnet().PTTSNET_CONTROL(HOST, port, 5, 5, request, language);
    }

    /** What PTTSNET_BUFFER gives for the text in KSC5601, 16 kHz PCM. */
    private byte[] speech(String text, int language) throws IOException {
        Pttsnet other = new Pttsnet();
        // The assert message is errorMsg, so a failed reference call shows the library's reason.
        assertTrue(other.PTTSNET_BUFFER(HOST, port, 5, 5, text, language, 0, PCM, 0, 0, 0, 0) > 0, other.errorMsg);
        return other.SpeechBuffer;
    }

    private PttsnetBean bean(String text) {
        PttsnetBean bean = new PttsnetBean();
        bean.setHost(HOST);
        bean.setPort(port);
        bean.setConnection_timeout(5);
        bean.setRead_timeout(5);
        bean.setText(text);
        bean.setSformat(PCM);
        return bean;
    }

    private Path textFile(String name, String text) throws IOException {
        // MS949 is used because the server decodes file contents as MS949 unless the request names
        // UTF-8.
        return Files.write(dir.resolve(name), text.getBytes("MS949"));
    }

    /** A server for one connection: sends the reply, ends its output, and tells if the client then closed. */
    private CompletableFuture<Boolean> peer(ServerSocket listener, String reply) {
        // The server runs on the common pool so the test thread can make its client call
        // meanwhile; the future gives true only if the read reaches end of stream within 3 s, that
        // is, only if the client closed its side.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = listener.accept()) {
                socket.setSoTimeout(3000);
                socket.getOutputStream().write(reply.getBytes());
                // Ending the output lets the client see end of stream after the short payload
                // instead of waiting for its read timeout.
                socket.shutdownOutput();
                socket.getInputStream().readAllBytes();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    void controlStopsAndStartsTheEngine() throws IOException {
        // Order matters here: STAT gives 1 only while the engine is started, so it is checked
        // after STOP, then after START, then after RESTART.
        assertEquals(0, control(PTTSNET_COMMAND_STOP, 0));
        assertEquals(0, control(PTTSNET_COMMAND_STAT, 0));
        // A stopped engine makes the server answer -ERR, which the test expects the library to
        // report as -6 with the server's line kept in errorMsg.
        assertEquals(-6, tts.PTTSNET_BUFFER(HOST, port, 5, 5, "멈춤", 0, 0, PCM, 0, 0, 0, 0));
        assertTrue(tts.errorMsg.startsWith("-ERR"), tts.errorMsg);

        assertEquals(0, control(PTTSNET_COMMAND_START, 0));
        assertEquals(1, control(PTTSNET_COMMAND_STAT, 0));
        // speech() asserts success itself, so this checks that START brought synthesis back.
        speech("시작", 0);

        control(PTTSNET_COMMAND_STOP, 0);
        assertEquals(0, control(PTTSNET_COMMAND_RESTART, 0));
        assertEquals(1, control(PTTSNET_COMMAND_STAT, 0));
    }

    @Test
    void usageCountsTheRequestsOfOneLanguage() throws IOException {
        // Two requests use language 3 and one uses language 4; USAGE for language 3 must count
        // only the two, and the count is read from the usage string, not from the return value.
        speech("하나", 3);
        speech("둘", 3);
        speech("셋", 4);
        assertEquals(0, tts.PTTSNET_CONTROL(HOST, port, 5, 5, PTTSNET_COMMAND_USAGE, 3));
        assertEquals("2", tts.usage);
    }

    @Test
    void channelListsTheOpenSessions() throws IOException {
        PttsnetBean bean = bean("채널");
        bean.setLanguage(2);
        bean.setSpeakerid(5);
        // OPEN leaves a channel registered on the server for this connection, with its language
        // and speaker, until CLOSE.
        assertEquals(0, tts.PTTSNET_OPEN(bean), tts.errorMsg);

        Pttsnet admin = new Pttsnet();
        // A non-empty listing gives a positive return, with the text in channel; after CLOSE the
        // same call must return 0 and an empty string.
        assertTrue(admin.PTTSNET_CONTROL(HOST, port, 5, 5, PTTSNET_COMMAND_CHANNEL, 0) > 0);
        assertEquals("language=2 speakerid=5\n", admin.channel);

        assertEquals(0, tts.PTTSNET_CLOSE());
        assertEquals(0, admin.PTTSNET_CONTROL(HOST, port, 5, 5, PTTSNET_COMMAND_CHANNEL, 0));
        assertEquals("", admin.channel);
    }

    @Test
    void exitStopsTheServer() {
        // EXIT closes the server's listener, so the next connection is refused and the test
        // expects -2.
        assertEquals(0, control(PTTSNET_COMMAND_EXIT, 0));
        assertEquals(-2, control(PTTSNET_COMMAND_STAT, 0));
    }

    @Test
    void streamingReadsTheSpeechInChunks() throws IOException {
        String text = "스트리밍 speech";
        assertEquals(0, tts.PTTSNET_OPEN(bean(text)), tts.errorMsg);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int n;
        // Each READ asks for at most 1000 bytes and the server sends whatever remains, so the loop
        // ends on the 0 that marks the end of the speech; the joined chunks must equal one BUFFER
        // call's output.
        while ((n = tts.PTTSNET_READ(1000)) > 0) {
            assertTrue(n <= 1000);
            all.write(tts.SpeechBuffer);
        }
        assertEquals(0, n);
        assertEquals(0, tts.PTTSNET_CLOSE());
        assertArrayEquals(speech(text, 0), all.toByteArray());
    }

    @Test
    void bufferReturnsTheSpeechInBothCharsets() throws IOException {
        String text = "안녕하세요 hello";
        // The return value must equal the buffer length, and the WAVE format must begin with a
        // RIFF header.
        int len = tts.PTTSNET_BUFFER(HOST, port, 5, 5, text, 0, 0, PTTSNET_FMT16K_16BIT_WAVE, 0, 0, 0, 0, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_UTF8);
        byte[] utf8 = tts.SpeechBuffer;
        assertEquals(utf8.length, len);
        assertEquals("RIFF", new String(utf8, 0, 4));

        // The same text sent as KSC5601 must give identical bytes, so the charset changes only how
        // the text travels.
        tts.PTTSNET_BUFFER(HOST, port, 5, 5, text, 0, 0, PTTSNET_FMT16K_16BIT_WAVE, 0, 0, 0, 0, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601);
        assertArrayEquals(utf8, tts.SpeechBuffer);
        // The PCM reference has no header, so it must not begin with RIFF.
        assertNotEquals("RIFF", new String(speech(text, 0), 0, 4));
    }

    @Test
    void fileWritesTheSpeechLocally() throws IOException {
        Path out = dir.resolve("speech.pcm");
        assertEquals(0, tts.PTTSNET_FILE(HOST, port, 5, 5, "파일", out.toString(), 0, 0, PCM, 0, 0, 0, 0));
        assertArrayEquals(speech("파일", 0), Files.readAllBytes(out));
        // A null output path is expected to be rejected with -1.
        assertEquals(-1, tts.PTTSNET_FILE(HOST, port, 5, 5, "파일", null, 0, 0, PCM, 0, 0, 0, 0));

        try (ServerSocket listener = new ServerSocket(0)) {
            // The fake server acknowledges the command, announces 100 bytes of speech, sends only
            // 10 and then ends; the test expects -6 and expects the client to close its socket.
            CompletableFuture<Boolean> closed = peer(listener, "+OK 0\r\n+OK 100\r\n0123456789");
            assertEquals(-6, tts.PTTSNET_FILE(HOST, String.valueOf(listener.getLocalPort()), 5, 5, "파일", out.toString(), 0, 0, PCM, 0, 0, 0, 0));
            assertTrue(closed.join(), "the socket stays open after the error");
        }
    }

    @Test
    void fileAExWritesTheSpeechLocally() throws IOException {
        Path out = dir.resolve("speech.pcm");
        // The output must still match the KSC5601 PCM reference, because the server's output
        // depends on the decoded text and not on the charset used to send it.
        assertEquals(0, tts.PTTSNET_FILE_A_EX(HOST, port, 5, 5, "확장", out.toString(), null, null, 0, 0, PCM, 0, 0, 0, 0,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_UTF8, 1, "", 0));
        assertArrayEquals(speech("확장", 0), Files.readAllBytes(out));
    }

    @Test
    void rfileHasTheServerWriteTheSpeech() throws IOException {
        // The path contains a space, so the server must receive it whole; the server writes the
        // file itself.
        Path out = dir.resolve("server side.pcm");
        assertEquals(0, tts.PTTSNET_RFILE(HOST, port, 5, 5, "서버", out.toString(), 0, 0, PCM, 0, 0, 0, 0));
        assertArrayEquals(speech("서버", 0), Files.readAllBytes(out));
    }

    @Test
    void sbufferSpeaksATextFileOnTheServer() throws IOException {
        Path text = textFile("text.txt", "서버의 글");
        // SBUFFER sends a path instead of text; the server reads that file and speaks its
        // contents, and the return value must equal the length of SpeechBuffer.
        assertEquals(tts.PTTSNET_SBUFFER(HOST, port, 5, 5, text.toString(), 0, 0, PCM, 0, 0, 0, 0), tts.SpeechBuffer.length);
        assertArrayEquals(speech("서버의 글", 0), tts.SpeechBuffer);

        // A missing file makes the server fail and reply -ERR, which the test expects as -6.
        assertEquals(-6, tts.PTTSNET_SBUFFER(HOST, port, 5, 5, dir.resolve("none.txt").toString(), 0, 0, PCM, 0, 0, 0, 0));
        assertTrue(tts.errorMsg.startsWith("-ERR"), tts.errorMsg);
    }

    @Test
    void sfileWritesTheSpeechOfAServerFileLocally() throws IOException {
        // The file name itself is in Hangul, so the path must survive the trip; the server decodes
        // the path bytes as MS949.
        Path text = textFile("음성.txt", "한글 이름");
        Path out = dir.resolve("speech.pcm");
        assertEquals(0, tts.PTTSNET_SFILE(HOST, port, 5, 5, text.toString(), out.toString(), 0, 0, PCM, 0, 0, 0, 0), tts.errorMsg);
        assertArrayEquals(speech("한글 이름", 0), Files.readAllBytes(out));
    }

    @Test
    void srfileHasTheServerWriteTheSpeechOfAServerFile() throws IOException {
        // writeString encodes as UTF-8, so the request passes PTTSNET_CHARSET_UTF8 for the server
        // to decode the file.
        Path text = Files.writeString(dir.resolve("utf8.txt"), "유니코드");
        Path out = dir.resolve("speech.pcm");
        assertEquals(0, tts.PTTSNET_SRFILE(HOST, port, 5, 5, text.toString(), out.toString(), 0, 0, PCM, 0, 0, 0, 0,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_UTF8));
        assertArrayEquals(speech("유니코드", 0), Files.readAllBytes(out));
    }

    @Test
    void audioFileIsInsertedAtTheOffset() throws IOException {
        // The seven inserted bytes must lengthen the speech by exactly seven and appear at
        // positions 100 through 106; offset 100 lies inside the speech, so they are spliced in
        // there rather than added at the end.
        byte[] audio = {1, 2, 3, 4, 5, 6, 7};
        Path file = Files.write(dir.resolve("beep.raw"), audio);
        byte[] plain = speech("소리", 0);
        assertEquals(plain.length + audio.length, tts.PTTSNET_BUFFER(HOST, port, 5, 5, "소리", 0, 0, PCM, 0, 0, 0, 0,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, file.toString(), 100));
        assertArrayEquals(audio, Arrays.copyOfRange(tts.SpeechBuffer, 100, 107));
    }

    @Test
    void writeToFileWritesTheBytes() throws Exception {
        // The bytes include 0 and -1 to check that writeToFile writes raw bytes unchanged, and it
        // returns 0 on success.
        byte[] data = {82, 73, 70, 70, 0, -1};
        Path out = dir.resolve("out.wav");
        assertEquals(0, tts.writeToFile(out.toString(), data));
        assertArrayEquals(data, Files.readAllBytes(out));
    }

    @Test
    void beanOverloadsPassTheBeansValues() throws Exception {
        Path text = textFile("text.txt", "빈");
        Path out = dir.resolve("speech.pcm");
        // One bean holds both the text file and the output path, so each overload uses the value
        // its call needs.
        PttsnetBean bean = bean("빈");
        bean.setFile(text.toString());
        bean.setPath(out.toString());
        byte[] expected = speech("빈", 0);

        assertEquals(expected.length, tts.PTTSNET_BUFFER(bean));
        assertArrayEquals(expected, tts.SpeechBuffer);
        assertEquals(expected.length, tts.PTTSNET_SBUFFER(bean));
        List<Callable<Integer>> fileCalls = List.of(() -> tts.PTTSNET_FILE(bean), () -> tts.PTTSNET_RFILE(bean),
                () -> tts.PTTSNET_SFILE(bean), () -> tts.PTTSNET_SRFILE(bean));
        for (Callable<Integer> call : fileCalls) {
            // The output is deleted before each call, so a file left by an earlier call cannot
            // make the check pass.
            Files.deleteIfExists(out);
            assertEquals(0, call.call(), tts.errorMsg);
            assertArrayEquals(expected, Files.readAllBytes(out));
        }
    }

    @Test
    void errorsTheLibraryChecks() throws Exception {
        // Command 0 and the command one past PTTSNET_COMMAND_CHANNEL are both expected to give -1.
        assertEquals(-1, control(0, 0));
        assertEquals(-1, control(PTTSNET_COMMAND_CHANNEL + 1, 0));

        // Once the server is closed, connecting fails; the test expects -2 and a non-null error
        // message.
        server.close();
        assertEquals(-2, tts.PTTSNET_CONTROL(HOST, port, 5, 5, PTTSNET_COMMAND_STAT, 0));
        assertNotNull(tts.errorMsg);
    }
}
