/*
 * A stand-in for the PTTS text-to-speech server, written from what tordevik.Pttsnet sends and expects,
 * so that the library can run here. It is not a TTS engine: the "speech" is one short tone per character,
 * its pitch taken from the character, and silence for white space, as 16-bit mono PCM at 8 or 16 kHz,
 * with a RIFF/WAVE header for the wave formats. The 8-bit, mu-law, a-law, VOX, AU, OGG and ASF formats
 * are not made: they get the same PCM. Pitch, speed, volume, nflag, content type and vc_type are read
 * but not applied.
 *
 * Start: java stubs/pttsserver/PttsServer.java [port]   (default 7000, loopback only)
 */
package pttsserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PttsServer {
    private static final Charset MS949 = Charset.forName("MS949");

    private final ServerSocket server;
    private final Thread acceptor = new Thread(this::accept);
    private volatile boolean started = true;
    private final Map<Integer, Integer> usage = new ConcurrentHashMap<>();
    private final Map<Socket, String> channels = new ConcurrentHashMap<>();

    public PttsServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening, and returns once the listening socket is gone. */
    public void close() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
    }

    public static void main(String[] args) throws Exception {
        PttsServer s = new PttsServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("PTTS stand-in server listening on " + s.server.getInetAddress().getHostAddress() + ":" + s.getPort());
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed: stop listening
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            OutputStream out = socket.getOutputStream();
            try {
                handle(socket, new BufferedInputStream(socket.getInputStream()), out);
            } catch (Exception e) {
                reply(out, "-ERR " + e);
            }
        } catch (IOException e) {
            // the client has gone
        } finally {
            channels.remove(socket);
        }
    }

    private void handle(Socket socket, InputStream in, OutputStream out) throws Exception {
        byte[] speech = null;
        int sent = 0;
        String line;
        while ((line = readLine(in)) != null) {
            String[] w = line.split(" ", 2);
            switch (w[0]) {
                case "START":
                case "RESTART":
                    started = true;
                    reply(out, "+OK 0");
                    break;
                case "STOP":
                    started = false;
                    reply(out, "+OK 0");
                    break;
                case "EXIT":
                    close();
                    reply(out, "+OK 0");
                    return;
                case "STAT":
                    reply(out, started ? "+OK 1" : "+OK 0");
                    break;
                case "USAGE":
                    reply(out, "+OK " + usage.getOrDefault(Integer.parseInt(w[1].trim()), 0));
                    break;
                case "CHANNEL":
                    byte[] list = String.join("", channels.values()).getBytes();
                    reply(out, "+OK " + list.length + " " + channels.size());
                    out.write(list);
                    break;
                case "READ":
                    if (speech == null) throw new IllegalStateException("no open channel");
                    int n = Math.max(0, Math.min(Integer.parseInt(w[1].trim()), speech.length - sent));
                    reply(out, "+OK " + n);
                    out.write(speech, sent, n);
                    sent += n;
                    break;
                case "CLOSE":
                    channels.remove(socket);
                    reply(out, "+OK 0");
                    return;
                case "BUFFER":
                case "RFILE":
                case "SBUFFER":
                case "SFILE":
                case "OPEN":
                    if (!started) throw new IllegalStateException("engine stopped");
                    speech = synthesize(line, in, out, socket);
                    sent = 0;
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + w[0]);
            }
        }
    }

    /** NAME language speakerid sformat pitch speed volume -1 -1 -1 -1 nflag content_type charset textlen audiolen audio_offset [rest] */
    private byte[] synthesize(String line, InputStream in, OutputStream out, Socket socket) throws IOException {
        String[] w = line.split(" ", 18);
        String name = w[0];
        int language = Integer.parseInt(w[1]);
        int sformat = Integer.parseInt(w[3]);
        int charset = Integer.parseInt(w[13]);
        int textlen = Integer.parseInt(w[14]);
        int audiolen = Integer.parseInt(w[15]);
        int offset = Integer.parseInt(w[16]);
        String path = name.endsWith("FILE") ? w[17] : null;
        usage.merge(language, 1, Integer::sum);
        reply(out, "+OK 0");

        byte[] message = in.readNBytes(textlen);
        byte[] audio = in.readNBytes(audiolen);
        Charset cs = charset == 1 ? StandardCharsets.UTF_8 : MS949;
        String text = name.startsWith("S")
                ? new String(Files.readAllBytes(Paths.get(new String(message, MS949))), cs)
                : new String(message, cs);
        byte[] speech = speech(text, sformat, audio, offset);

        if (path != null) {
            Files.write(Paths.get(path), speech);
            reply(out, "+OK 0");
        } else if (name.equals("OPEN")) {
            channels.put(socket, "language=" + language + " speakerid=" + w[2] + "\n");
            reply(out, "+OK 0");
            return speech;
        } else {
            reply(out, "+OK " + speech.length);
            out.write(speech);
        }
        return null;
    }

    private static byte[] speech(String text, int sformat, byte[] audio, int offset) {
        int rate = ((sformat >> 8) & 0xF) == 2 ? 16000 : 8000;
        int perChar = rate / 20;
        ByteBuffer pcm = ByteBuffer.allocate(text.length() * perChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (char c : text.toCharArray()) {
            double hz = 200 + (c % 40) * 25;
            for (int i = 0; i < perChar; i++) {
                pcm.putShort(Character.isWhitespace(c) ? 0 : (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
            }
        }
        int at = Math.max(0, Math.min(offset, pcm.capacity()));
        ByteBuffer data = ByteBuffer.allocate(pcm.capacity() + audio.length)
                .put(pcm.array(), 0, at).put(audio).put(pcm.array(), at, pcm.capacity() - at);
        if (((sformat >> 4) & 0xF) != 2) {
            return data.array();
        }
        ByteBuffer wave = ByteBuffer.allocate(44 + data.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        wave.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.capacity());
        return wave.put(data.array()).array();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) return line.size() == 0 ? null : line.toString();
            if (b != '\r') line.write(b);
        }
        return line.toString();
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes());
        out.flush();
    }
}
