/*
 * Client for a line-based text-to-speech server protocol. Most public calls build a
 * space-separated command, open a Communicator connection, send the command and then a text body
 * (plus an optional audio file), and parse a reply that starts with +OK or -ERR. When a +OK reply
 * carries a nonzero byte count, that many bytes are read into a local file or into the public
 * SpeechBuffer field. The one-shot calls (FILE, RFILE, BUFFER, SFILE, SRFILE, SBUFFER and CONTROL)
 * open and close their own connection. PTTSNET_OPEN, PTTSNET_READ and PTTSNET_CLOSE share the orc
 * connection and must be called in that order. Results are int codes, negative on failure, with
 * the failure text kept in errorMsg.
 */
package tordevik;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Instances are stateful: SpeechBuffer, errorMsg, usage, channel and orc are overwritten by each
 * call, so concurrent callers cannot share one instance without mixing each other's results.
 */
public class Pttsnet {
    /**
     * Format codes are sent as-is in the sformat field. Read left to right, the hex digits give
     * the rate (1 for 8 kHz, 2 for 16 kHz), then the container (1 raw, 2 wave, 3 au, 4 ogg), then
     * the encoding (1 16-bit, 2 8-bit, 3 mu-law, 4 a-law, 5 vox). For example, 0x0223 is 16 kHz
     * mu-law wave.
     */
    public static final int PTTSNET_FMT8K_16BIT_PCM = 0x0111; // 8KHz
    public static final int PTTSNET_FMT8K_8BIT_PCM = 0x0112; // 8KHz
    public static final int PTTSNET_FMT8K_MULAW_PCM = 0x0113; // 8KHz
    public static final int PTTSNET_FMT8K_ALAW_PCM = 0x0114; // 8KHz
    public static final int PTTSNET_FMT8K_VOX = 0x0115; // 8KHz
    public static final int PTTSNET_FMT8K_16BIT_WAVE = 0x0121; // Wave, 8KHz
    public static final int PTTSNET_FMT8K_8BIT_WAVE = 0x0122; // Wave, 8KHz
    public static final int PTTSNET_FMT8K_MULAW_WAVE = 0x0123; // Wave, 8KHz
    public static final int PTTSNET_FMT8K_ALAW_WAVE = 0x0124; // Wave, 8KHz
    public static final int PTTSNET_FMT8K_16BIT_AU = 0x0131; // Au, 8KHz
    public static final int PTTSNET_FMT8K_8BIT_AU = 0x0132; // Au, 8KHz
    public static final int PTTSNET_FMT8K_MULAW_AU = 0x0133; // Au, 8KHz
    public static final int PTTSNET_FMT8K_ALAW_AU = 0x0134; // Au, 8KHz
    public static final int PTTSNET_FMT8K_OGG = 0x0141; // OGG, 8KHz
    /**
     * ASF codes carry an extra leading 1 digit on top of the wave pattern, so 0x1121 is 0x0121
     * plus 0x1000.
     */
    public static final int PTTSNET_FMT8K_16BIT_ASF = 0x1121; // ASF(ADPCM), 8KHz
    public static final int PTTSNET_FMT8K_8BIT_ASF = 0x1122; // ASF(ADPCM), 8KHz
    /**
     * This alias makes the plain ASF name equal to the 16-bit ASF code 0x1121; the 16 kHz alias
     * below works the same way with 0x1221.
     */
    public static final int PTTSNET_FMT8K_ASF = PTTSNET_FMT8K_16BIT_ASF; // ASF(ADPCM), 8KHz

    /**
     * These mirror the 8 kHz set with the rate digit changed from 1 to 2, so each 16 kHz code is
     * its 8 kHz counterpart plus 0x0100.
     */
    public static final int PTTSNET_FMT16K_16BIT_PCM = 0x0211; // 16KHz
    public static final int PTTSNET_FMT16K_8BIT_PCM = 0x0212; // 16KHz
    public static final int PTTSNET_FMT16K_MULAW_PCM = 0x0213; // 16KHz
    public static final int PTTSNET_FMT16K_ALAW_PCM = 0x0214; // 16KHz
    public static final int PTTSNET_FMT16K_VOX = 0x0215; // 16KHz
    public static final int PTTSNET_FMT16K_16BIT_WAVE = 0x0221; // Wave, 16KHz
    public static final int PTTSNET_FMT16K_8BIT_WAVE = 0x0222; // Wave, 16KHz
    public static final int PTTSNET_FMT16K_MULAW_WAVE = 0x0223; // Wave, 16KHz
    public static final int PTTSNET_FMT16K_ALAW_WAVE = 0x0224; // Wave, 16KHz

    public static final int PTTSNET_FMT16K_16BIT_AU = 0x0231; // Au, 16KHz
    public static final int PTTSNET_FMT16K_8BIT_AU = 0x0232; // Au, 16KHz
    public static final int PTTSNET_FMT16K_MULAW_AU = 0x0233; // Au, 16KHz
    public static final int PTTSNET_FMT16K_ALAW_AU = 0x0234; // Au, 16KHz
    public static final int PTTSNET_FMT16K_OGG = 0x0241; // OGG, 16KHz
    public static final int PTTSNET_FMT16K_16BIT_ASF = 0x1221; // ASF(ADPCM), 16KHz
    public static final int PTTSNET_FMT16K_8BIT_ASF = 0x1222; // ASF(ADPCM), 16KHz
    public static final int PTTSNET_FMT16K_ASF = PTTSNET_FMT16K_16BIT_ASF; // ASF(ADPCM), 16KHz

    /**
     * Content type goes into the content_type header field; the shorthand overloads pass
     * PTTSNET_CONTENT_PLAIN.
     */
    public static final int PTTSNET_CONTENT_DEFAULT = -1;
    public static final int PTTSNET_CONTENT_PLAIN = 0;
    public static final int PTTSNET_CONTENT_VOICEXML = 1;
    public static final int PTTSNET_CONTENT_HTML = 2;

    /**
     * Only PTTSNET_CHARSET_UTF8 changes how text calls count the body length. Any other value,
     * DEFAULT included, counts it in MS949 bytes. The value itself is also written into the header
     * and handed to sendMessage.
     */
    public static final int PTTSNET_CHARSET_DEFAULT = -1;
    public static final int PTTSNET_CHARSET_KSC5601 = 0;
    /**
     * This alias gives MS949 and KSC5601 the same value 0. MS949 is the charset that control calls
     * and the file-string calls pass to sendMessage.
     */
    public static final int PTTSNET_CHARSET_MS949 = PTTSNET_CHARSET_KSC5601;
    public static final int PTTSNET_CHARSET_UTF8 = 1;

    public static final int PTTSNET_AUDIO_NULL = -1;
    public static final int PTTSNET_AUDIO_INSERT = 0;
    public static final int PTTSNET_AUDIO_ADD = 1;
    public static final int PTTSNET_AUDIO_MIX = 2;
    
    // Control Commands
    public static final int PTTSNET_COMMAND_START = 0x0001;
    /**
     * Request codes START through CHANNEL run contiguously from 1 to 7, so PTTSNET_CONTROL can
     * reject anything else with one bounds check.
     */
    public static final int PTTSNET_COMMAND_STOP = 0x0002;
    public static final int PTTSNET_COMMAND_RESTART = 0x0003;
    public static final int PTTSNET_COMMAND_EXIT = 0x0004;
    public static final int PTTSNET_COMMAND_STAT = 0x0005;
    public static final int PTTSNET_COMMAND_USAGE = 0x0006;
    public static final int PTTSNET_COMMAND_CHANNEL = 0x0007;

    private final int BUFFER_SIZE = 4096;

    private final String SPACE = " ";
    /**
     * The JVM platform separator ends every command sent, so the terminator bytes differ between
     * systems: "\r\n" on Windows and "\n" on most others.
     */
    private final String LINE = System.getProperty("line.separator");

    /**
     * Holds the bytes of the last reply read without a file path. Each synthesis call and
     * PTTSNET_READ sets it to null first, so afterwards it is non-null only if that call received
     * data into memory.
     */
    public byte[] SpeechBuffer = null;
    /**
     * Holds the message of the last failure. Only PttsNetCommunicator clears it, so after a
     * successful OPEN, READ, CLOSE or CONTROL it can still hold an older message.
     */
    public String errorMsg = null;
    /**
     * Holds the text after "+OK " in a USAGE reply; doControl clears it, together with channel,
     * before every control request.
     */
    public String usage = null;
    /**
     * Holds a String built from the extra bytes that follow a CHANNEL reply.
     */
    public String channel = null;

    /**
     * Session connection shared by PTTSNET_OPEN, PTTSNET_READ and PTTSNET_CLOSE. OPEN replaces it
     * with a fresh Communicator, and CLOSE closes it and sets it to null. READ and CLOSE act on
     * whatever orc holds, so they need a preceding OPEN.
     */
    private Communicator orc = new Communicator();

    // For Debugging Log
    public static void log(String msg) {
    }

    /*
     * @ PTTSNET_CONTROL
     * PTTS Engine 제어 명령
     */
    public int PTTSNET_CONTROL(String host, String port, int connection_timeout, int read_timeout, int request, int language) {

        // Codes outside 1..7, for example 0 or 8, return -1 before any command is built or
        // connection made.
        if(request < PTTSNET_COMMAND_START | request > PTTSNET_COMMAND_CHANNEL)return -1;

        String cmd = null;

        // Maps the code to its command word. Only USAGE carries an argument, the language number,
        // so language 2 sends "USAGE 2".
        switch(request){
        case PTTSNET_COMMAND_START :
            cmd = "START";
            break;
        case PTTSNET_COMMAND_STOP :
            cmd = "STOP";
            break;
        case PTTSNET_COMMAND_RESTART :
            cmd = "RESTART";
            break;
        case PTTSNET_COMMAND_EXIT :
            cmd = "EXIT";
            break;
        case PTTSNET_COMMAND_STAT :
            cmd = "STAT";
            break;
        case PTTSNET_COMMAND_USAGE :
            cmd = "USAGE " + language;
            break;
        case PTTSNET_COMMAND_CHANNEL :
            cmd = "CHANNEL";
            break;
        }
        
        // The request code goes along so the reply parser knows which payload format to expect.
        return doControl(host, port, connection_timeout, read_timeout, request, cmd);
    }

    private int doControl(String host, String port, int connection_timeout, int read_timeout, int request, String cmd) {

        // Both are cleared up front, so a failing control call never leaves values from an earlier
        // call in usage or channel.
        usage = null;
        channel = null;
        
        // This guard covers direct callers: a missing command word or request 0 returns -1 before
        // a socket is opened.
        if(cmd == null || request == 0){
            return -1;
        }

        // A private connection is used, not orc, so control calls leave any OPEN/READ session
        // untouched.
        Communicator comm = new Communicator();
        int recvCode = 0;

        try {
            try {
                // Any connect exception becomes -2, with its message in errorMsg; the finally
                // block below still attempts the close.
                comm.connect(host, port, connection_timeout, read_timeout);
            } catch (Exception e) {
                // log has an empty body, so this and every other log call in the class produce no
                // output.
                log(e.toString());
                errorMsg = e.getMessage();
                return -2;
            }

            // Negative codes from the parser are passed back unchanged, although
            // sendControlCommand normally reports failure by throwing.
            recvCode = sendControlCommand(comm, cmd, request);
            if (recvCode < 0) {
                return recvCode;
            }
        } catch (PttsnetException e) {
            log(e.getErrorMsg());
            errorMsg = e.getErrorMsg();
            return e.getErrorNo();
        } finally {
            // Runs on every exit, including the -2 return, so close is attempted whatever
            // happened; close errors are only logged.
            if (comm != null) {
                try {
                    comm.close();
                } catch (Exception e) {
                    log(e.toString());
                }
            }
        }

        // The value depends on the request: the number parsed from the reply for START..EXIT and
        // STAT, 0 for USAGE, and the parsed count for CHANNEL.
        return recvCode;
    }
      /**
       * Sends one control command and parses one reply. An empty reply gives -3, "-ERR" gives -6,
       * and anything without a leading "+OK" gives -4. On +OK, the text from index 4 onward is
       * read according to the request type.
       */
      private int sendControlCommand(Communicator comm, String cmd, int request)
            throws PttsnetException {

        String receiveMessage = "";
        int rcode = 0;

        log("MESSAGE=" + cmd);
        try {
            // Control commands are always sent with the MS949 charset code, whatever language is
            // requested.
            comm.sendMessage(cmd+LINE, PTTSNET_CHARSET_MS949);
        } catch (Exception e) {
            throw new PttsnetException(e, -4, e.toString());
        }

        try {
            receiveMessage = comm.receiveMessage();
            log("RET=" + receiveMessage);
        } catch (Exception e) {
            throw new PttsnetException(e, -5, e.toString());
        }

        // The empty check has to come first, because substring(0, 4) needs at least four
        // characters.
        if (receiveMessage == null || receiveMessage.length() == 0) {
            throw new PttsnetException(-3, "Server로 부터 받은 데이터가 없습니다.");
        } else if (receiveMessage.substring(0, 4).equals("-ERR")) {
            throw new PttsnetException(-6, receiveMessage);
        } else if (receiveMessage.substring(0, 3).equals("+OK")) {
            switch (request) {
                case PTTSNET_COMMAND_START :
                case PTTSNET_COMMAND_STOP :
                case PTTSNET_COMMAND_RESTART :
                case PTTSNET_COMMAND_EXIT :
                    // Only the single character after "+OK " is parsed, so "+OK 1" gives 1 and
                    // "+OK 12" also gives 1.
                    rcode = Integer.parseInt(receiveMessage.substring(4, 5));
                    break;
                case PTTSNET_COMMAND_STAT :
                    // Everything after "+OK " is parsed as the number, so "+OK 12" gives 12.
                    rcode = Integer.parseInt(receiveMessage.substring(4));
                    break;
                case PTTSNET_COMMAND_USAGE :
                    // The remainder of the reply is stored as-is, and the return code is 0.
                    usage = receiveMessage.substring(4);
                    rcode = 0;
                    break;
                case PTTSNET_COMMAND_CHANNEL :
                    try {
                        // Expects "+OK <count> <x>". For "+OK 57 2" the last space is at index 6,
                        // so the code is parseInt("57"), which is 57. indexOf(" ", 5) is also 6,
                        // so 57 bytes are then read into channel.
                        rcode = Integer.parseInt(receiveMessage.substring(4, receiveMessage.lastIndexOf(SPACE)));
                        // The bytes become a String in the platform default charset.
                        channel = new String(comm.readData(Integer.parseInt(receiveMessage.substring(4, receiveMessage.indexOf(SPACE, 5)))));
                    } catch (Exception ew) {
                        // A parse or read failure here returns -6 directly instead of throwing, so
                        // errorMsg is left unchanged.
                        return -6;
                    }
                    break;
            }
        } else {
            // A reply that is neither -ERR nor +OK counts as a protocol mismatch and gets -4, the
            // same code as a send failure.
            throw new PttsnetException(-4, "Server와 통신 프로토콜이 잘못되었습니다.");
        }

        return rcode;
    }

    /*
     * @ PTTSNET_OPEN
     * Server에 연결하여 OPEN 명령과 텍스트를 전송한다. 연결은 PTTSNET_CLOSE까지 유지된다.
     */
    public int PTTSNET_OPEN(PttsnetBean bean) throws IOException {
        // Bean overloads unpack every field and delegate to the full-argument overload, so every
        // value, defaults included, comes from the bean.
        String host = bean.getHost();
        String port = bean.getPort();
        int connection_timeout = bean.getConnection_timeout();
        int read_timeout = bean.getRead_timeout();
        String text = bean.getText();
        int language = bean.getLanguage();
        int speakerid = bean.getSpeakerid();
        int sformat = bean.getSformat();
        int pitch = bean.getPitch();
        int speed = bean.getSpeed();
        int volume = bean.getVolume();
        int nflag = bean.getNflag();
        int content_type = bean.getContent_type();
        int charset = bean.getCharset();
        String audio_file = bean.getAudio_file();
        int audio_offset = bean.getAudio_offset();
        return PTTSNET_OPEN(host, port, connection_timeout, read_timeout, text, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, audio_file, audio_offset);
    }

    /**
     * Starts a streaming session on orc. It sends the OPEN header, then the text and any audio
     * file, and leaves the connection open for PTTSNET_READ. It returns 0 on success or a negative
     * code.
     */
    public int PTTSNET_OPEN(String host, String port, int connection_timeout, int read_timeout, String text, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        StringBuffer buf = new StringBuffer();

        // The declared body length must match the encoding: "안녕" counts 6 bytes in UTF8 but 4 in
        // MS949. After volume, the header carries four fixed "-1" values, then nflag,
        // content_type, charset, body length, audio file size and audio_offset.
        if(charset == Pttsnet.PTTSNET_CHARSET_UTF8){
            buf.append("OPEN ")
                .append(language + SPACE)
                .append(speakerid + SPACE)
                .append(sformat + SPACE)
                .append(pitch + SPACE)
                .append(speed + SPACE)
                .append(volume + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append(nflag + SPACE)
                .append(content_type + SPACE)
                .append(charset + SPACE)
                .append(text.getBytes("UTF8").length + SPACE)
                .append(getFileSize(audio_file) + SPACE)
                .append(audio_offset)
                .append(LINE);
        }else{
            // Same header as the UTF8 branch, but with the body length counted in MS949 bytes.
            buf.append("OPEN ")
                .append(language + SPACE)
                .append(speakerid + SPACE)
                .append(sformat + SPACE)
                .append(pitch + SPACE)
                .append(speed + SPACE)
                .append(volume + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append(nflag + SPACE)
                .append(content_type + SPACE)
                .append(charset + SPACE)
                .append(text.getBytes("MS949").length + SPACE)
                .append(getFileSize(audio_file) + SPACE)
                .append(audio_offset)
                .append(LINE);
        }

        log(buf.toString());
        try {
            // Each OPEN replaces orc, so an earlier session should already have been ended with
            // PTTSNET_CLOSE.
            orc = new Communicator();
            try {
                orc.connect(host, port, connection_timeout, read_timeout);
            } catch (Exception e) {
                log(e.toString());
                errorMsg = e.getMessage();
                return -2;
            }

            int recvCode = 0;
            // Mode 1 parses the single digit after "+OK ". If that digit is nonzero, that many
            // bytes are read into SpeechBuffer, because no path is given.
            recvCode = sendSocketCommand(orc, buf.toString(), null, null, 1);
            if (recvCode < 0) {
                return recvCode;
            }

            // Body and audio go over the same connection. There is no finally here, so orc stays
            // open after both success and failure until PTTSNET_CLOSE.
            recvCode = sendSocketMessage(orc, text, null, audio_file, charset);
            if (recvCode < 0) {
                return recvCode;
            }
        } catch (PttsnetException e) {
            log(e.getErrorMsg());
            errorMsg = e.getErrorMsg();
            return e.getErrorNo();
        }

        // 0 means both the header and the body were accepted; audio is fetched afterwards with
        // PTTSNET_READ.
        return 0;
    }

    /*
     * @ PTTSNET_READ
     * PTTSNET_OPEN으로 열린 연결로 부터 "음성데이터"를 읽어 SpeechBuffer에 저장한다.
     */
    public int PTTSNET_READ(int size) {

        // Cleared first, so a failed or zero-length read leaves SpeechBuffer null.
        SpeechBuffer = null;

        StringBuffer buf = new StringBuffer();
        // Requests size bytes; for example, size 4096 sends "READ 4096" followed by LINE.
        buf.append("READ " + size)
            .append(LINE);

        int recvCode = 0;
        try {
            // Mode 2 parses a multi-digit count: "+OK 1024" and "+OK 1024 1" both give 1024, and
            // that many bytes are read into SpeechBuffer.
            recvCode = sendSocketCommand(orc, buf.toString(), null, null, 2);
            if (recvCode < 0) {
                return recvCode;
            }
        } catch (PttsnetException ex) {
            log(ex.getErrorMsg());
            errorMsg = ex.getErrorMsg();
            return ex.getErrorNo();
        }

        log("recvCode = " + recvCode);
        // The result is the number of bytes stored, or 0 when the server reported none.
        return SpeechBuffer == null ? 0 : SpeechBuffer.length;
    }

    /*
     * @ PTTSNET_CLOSE
     * CLOSE 명령을 전송하고 PTTSNET_OPEN으로 열린 연결을 종료한다.
     */
    public int PTTSNET_CLOSE() {

        StringBuffer buf = new StringBuffer();
        buf.append("CLOSE")
            .append(LINE);

        int recvCode = 0;
        try {
            // A negative parser code returns before orc is closed. A thrown failure falls through
            // to the close below instead.
            recvCode = sendSocketCommand(orc, buf.toString(), null, null, 1);
            if (recvCode < 0) {
                return recvCode;
            }
        } catch (PttsnetException ex) {
            log(ex.getErrorMsg());
            errorMsg = ex.getErrorMsg();
            // The failure code becomes the return value, and the connection is still closed.
            recvCode = ex.getErrorNo();
        }

        if (orc != null) {
            try {
                orc.close();
                // orc is set to null only when close succeeds; otherwise it keeps the old
                // Communicator.
                orc = null;
            } catch (Exception e) {
                log(e.toString());
            }
        }
        // The result is 0, the digit after "+OK ", or the failure code from a failed CLOSE.
        return recvCode;
    }

    /*
     * @ PTTSNET_FILE(ToFile)
     * 텍스트(문자열)를 Server로 전송,
     * 즉시 음성을 지정된 파일로 저장한다.
     */
    public int PTTSNET_FILE(PttsnetBean bean) throws IOException {
        // Same unpacking as the OPEN bean overload, plus the local output path.
        String host = bean.getHost();
        String port = bean.getPort();
        int connection_timeout = bean.getConnection_timeout();
        int read_timeout = bean.getRead_timeout();
        String text = bean.getText();
        String path = bean.getPath();
        int language = bean.getLanguage();
        int speakerid = bean.getSpeakerid();
        int sformat = bean.getSformat();
        int pitch = bean.getPitch();
        int speed = bean.getSpeed();
        int volume = bean.getVolume();
        int nflag = bean.getNflag();
        int content_type = bean.getContent_type();
        int charset = bean.getCharset();
        String audio_file = bean.getAudio_file();
        int audio_offset = bean.getAudio_offset();
        return PTTSNET_FILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, audio_file, audio_offset);
    }

    /**
     * This shorthand fills in plain content, the MS949 charset, no audio file (empty name) and
     * offset 0.
     */
    public int PTTSNET_FILE(String host, String port, int connection_timeout, int read_timeout, String text, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag) throws IOException {
        return PTTSNET_FILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    /**
     * This overload adds the content type and charset but still sends no audio file.
     */
    public int PTTSNET_FILE(String host, String port, int connection_timeout, int read_timeout, String text, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset) throws IOException {
        return PTTSNET_FILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    /**
     * One-shot synthesis to a local file. It sends a BUFFER header, then the text, and writes the
     * returned bytes to path. A null path returns -1 before any connection, and success returns 0.
     */
    public int PTTSNET_FILE(String host, String port, int connection_timeout, int read_timeout, String text, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        if(path == null){
            return -1;
        }
        StringBuffer buf = new StringBuffer();

        // The UTF8 check picks the byte counting, as in PTTSNET_OPEN; the two branches differ only
        // in the encoding passed to getBytes.
        if(charset == Pttsnet.PTTSNET_CHARSET_UTF8){
            buf.append("BUFFER ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("UTF8").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset)
            .append(LINE);
        }else{
            buf.append("BUFFER ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("MS949").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset)
            .append(LINE);
        }

        // Passing path routes the second reply's bytes into that file instead of SpeechBuffer.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, path, audio_file, buf.toString(), charset);
    }

    /*
     * @ PTTSNET_FILE_A_EX(ToFile)
     * 텍스트(문자열)와 vc_type을 Server로 전송,
     * 즉시 음성을 지정된 파일로 저장한다.
     */
    public int PTTSNET_FILE_A_EX(String host, String port, int connection_timeout, int read_timeout, String text, String path, String highlight, String lipsync, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset, int vc_type, String audio_file, int audio_offset) throws IOException {
        // Works like PTTSNET_FILE, except that vc_type is appended as an extra last header field
        // after audio_offset. A null path again returns -1.
        if(path == null){
            return -1;
        }
        StringBuffer buf = new StringBuffer();

        if(charset == Pttsnet.PTTSNET_CHARSET_UTF8){
            buf.append("BUFFER ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("UTF8").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset + SPACE)
            .append(vc_type)
            .append(LINE);
        }else{
            buf.append("BUFFER ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("MS949").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset + SPACE)
            .append(vc_type)
            .append(LINE);
        }

        // Delegates with path set, so the reply bytes are written to the local file.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, path, audio_file, buf.toString(), charset);
    }

    /*
     * @ PTTSNET_RFILE(ToFile)
     * 텍스트(문자열)와 저장 경로를 Server로 전송,
     * 즉시 음성을 지정된 파일로 저장한다.
     */
    public int PTTSNET_RFILE(PttsnetBean bean) throws IOException {
        // Same unpacking as the FILE bean overload, with delegation to the RFILE overload.
        String host = bean.getHost();
        String port = bean.getPort();
        int connection_timeout = bean.getConnection_timeout();
        int read_timeout = bean.getRead_timeout();
        String text = bean.getText();
        String path = bean.getPath();
        int language = bean.getLanguage();
        int speakerid = bean.getSpeakerid();
        int sformat = bean.getSformat();
        int pitch = bean.getPitch();
        int speed = bean.getSpeed();
        int volume = bean.getVolume();
        int nflag = bean.getNflag();
        int content_type = bean.getContent_type();
        int charset = bean.getCharset();
        String audio_file = bean.getAudio_file();
        int audio_offset = bean.getAudio_offset();
        return PTTSNET_RFILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, audio_file, audio_offset);
    }

    public int PTTSNET_RFILE(String host, String port, int connection_timeout, int read_timeout, String text, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag) throws IOException {
        return PTTSNET_RFILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_RFILE(String host, String port, int connection_timeout, int read_timeout, String text, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset) throws IOException {
        return PTTSNET_RFILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    /**
     * Sends RFILE with path as the last header field, so the server receives the path too. path is
     * also passed below, so any returned bytes are written locally as well.
     */
    public int PTTSNET_RFILE(String host, String port, int connection_timeout, int read_timeout, String text, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        if(path == null){
            return -1;
        }
        StringBuffer buf = new StringBuffer();

        if(charset == Pttsnet.PTTSNET_CHARSET_UTF8){
            buf.append("RFILE ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("UTF8").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset + SPACE)
            .append(path)
            .append(LINE);
        }else{
            buf.append("RFILE ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("MS949").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset + SPACE)
            .append(path)
            .append(LINE);
        }

        // Same two-step exchange as PTTSNET_FILE, differing only in the header sent.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, path, audio_file, buf.toString(), charset);
    }

    /*
     * @ PTTSNET_BUFFER
     * 텍스트(문자열)를 Server로 전송,
     * 즉시 음성 데이터를 SpeechBuffer에 저장한다.
     */
    public int PTTSNET_BUFFER(PttsnetBean bean) throws IOException {
        // Unpacks the bean but takes no path, since the audio goes to memory.
        String host = bean.getHost();
        String port = bean.getPort();
        int connection_timeout = bean.getConnection_timeout();
        int read_timeout = bean.getRead_timeout();
        String text = bean.getText();
        int language = bean.getLanguage();
        int speakerid = bean.getSpeakerid();
        int sformat = bean.getSformat();
        int pitch = bean.getPitch();
        int speed = bean.getSpeed();
        int volume = bean.getVolume();
        int nflag = bean.getNflag();
        int content_type = bean.getContent_type();
        int charset = bean.getCharset();
        String audio_file = bean.getAudio_file();
        int audio_offset = bean.getAudio_offset();
        return PTTSNET_BUFFER(host, port, connection_timeout, read_timeout, text, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, audio_file, audio_offset);
    }

    public int PTTSNET_BUFFER(String host, String port, int connection_timeout, int read_timeout, String text, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag) throws IOException {
        return PTTSNET_BUFFER(host, port, connection_timeout, read_timeout, text, language, speakerid, sformat, pitch, speed, volume, nflag,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_BUFFER(String host, String port, int connection_timeout, int read_timeout, String text, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset) throws IOException {
        return PTTSNET_BUFFER(host, port, connection_timeout, read_timeout, text, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    /**
     * One-shot synthesis into memory. It sends the same BUFFER header as PTTSNET_FILE, but with a
     * null path the audio goes to SpeechBuffer, and the result is its length.
     */
    public int PTTSNET_BUFFER(String host, String port, int connection_timeout, int read_timeout, String text, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag, int content_type, int charset, String audio_file, int audio_offset) throws IOException {

        StringBuffer buf = new StringBuffer();

        if(charset == Pttsnet.PTTSNET_CHARSET_UTF8){
            buf.append("BUFFER ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("UTF8").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset)
            .append(LINE);
        }else{
            buf.append("BUFFER ")
            .append(language + SPACE)
            .append(speakerid + SPACE)
            .append(sformat + SPACE)
            .append(pitch + SPACE)
            .append(speed + SPACE)
            .append(volume + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append("-1" + SPACE)
            .append(nflag + SPACE)
            .append(content_type + SPACE)
            .append(charset + SPACE)
            .append(text.getBytes("MS949").length + SPACE)
            .append(getFileSize(audio_file) + SPACE)
            .append(audio_offset)
            .append(LINE);
        }

        // A null path makes sendSocketMessage store the reply bytes in SpeechBuffer.
        int ret = PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, null, audio_file, buf.toString(), charset);
        if (ret < 0) {
            return ret;
        }
        // For example, a reply of "+OK 16000" leaves 16000 bytes in SpeechBuffer and returns
        // 16000; a zero count returns 0.
        return SpeechBuffer == null ? 0 : SpeechBuffer.length;
    }

    

    /*
     * @ PTTSNET_SFILE
     * file 문자열을 Server로 전송,
     * 즉시 음성을 지정된 파일로 저장한다.
     */
    public int PTTSNET_SFILE(PttsnetBean bean) throws IOException {
        // Reads the file string instead of the text from the bean.
        String host = bean.getHost();
        String port = bean.getPort();
        int connection_timeout = bean.getConnection_timeout();
        int read_timeout = bean.getRead_timeout();
        String file = bean.getFile();
        String path = bean.getPath();
        int language = bean.getLanguage();
        int speakerid = bean.getSpeakerid();
        int sformat = bean.getSformat();
        int pitch = bean.getPitch();
        int speed = bean.getSpeed();
        int volume = bean.getVolume();
        int nflag = bean.getNflag();
        int content_type = bean.getContent_type();
        int charset = bean.getCharset();
        String audio_file = bean.getAudio_file();
        int audio_offset = bean.getAudio_offset();
        return PTTSNET_SFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, audio_file, audio_offset);
    }

    public int PTTSNET_SFILE(String host, String port, int connection_timeout, int read_timeout, String file, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag) throws IOException {
        return PTTSNET_SFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_SFILE(String host, String port, int connection_timeout, int read_timeout, String file, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag,
            int content_type, int charset) throws IOException {
        return PTTSNET_SFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    /**
     * Sends the string named file as the body under SBUFFER. Its length is always counted in
     * MS949, and MS949 is always passed to sendMessage, whatever charset holds. charset is only
     * written into the header.
     */
    public int PTTSNET_SFILE(String host, String port, int connection_timeout, int read_timeout, String file, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag,
            int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        StringBuffer buf = new StringBuffer();

        // This header is identical to the one PTTSNET_SBUFFER builds.
        buf.append("SBUFFER ")
        .append(language + SPACE)
        .append(speakerid + SPACE)
        .append(sformat + SPACE)
        .append(pitch + SPACE)
        .append(speed + SPACE)
        .append(volume + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append(nflag + SPACE)
        .append(content_type + SPACE)
        .append(charset + SPACE)
        .append(file.getBytes("MS949").length + SPACE)
        .append(getFileSize(audio_file) + SPACE)
        .append(audio_offset)
        .append(LINE);

        // path is non-null, so the reply bytes go to that file.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, file, path, audio_file, buf.toString(), PTTSNET_CHARSET_MS949);
    }

    /*
     * @ PTTSNET_SRFILE
     * file 문자열과 저장 경로를 Server로 전송한다.
     */
    public int PTTSNET_SRFILE(PttsnetBean bean) throws IOException {
        // Same unpacking as the SFILE bean overload, with delegation to the SRFILE overload.
        String host = bean.getHost();
        String port = bean.getPort();
        int connection_timeout = bean.getConnection_timeout();
        int read_timeout = bean.getRead_timeout();
        String file = bean.getFile();
        String path = bean.getPath();
        int language = bean.getLanguage();
        int speakerid = bean.getSpeakerid();
        int sformat = bean.getSformat();
        int pitch = bean.getPitch();
        int speed = bean.getSpeed();
        int volume = bean.getVolume();
        int nflag = bean.getNflag();
        int content_type = bean.getContent_type();
        int charset = bean.getCharset();
        String audio_file = bean.getAudio_file();
        int audio_offset = bean.getAudio_offset();
        return PTTSNET_SRFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, audio_file, audio_offset);
    }

    public int PTTSNET_SRFILE(String host, String port, int connection_timeout, int read_timeout, String file, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag) throws IOException {
        return PTTSNET_SRFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_SRFILE(String host, String port, int connection_timeout, int read_timeout, String file, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag,
            int content_type, int charset) throws IOException {
        return PTTSNET_SRFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    /**
     * The header ends with path, as in RFILE. Null is passed as the local path below, so returned
     * bytes (if any) go to SpeechBuffer, and the result is 0, not a length.
     */
    public int PTTSNET_SRFILE(String host, String port, int connection_timeout, int read_timeout, String file, String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag,
            int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        StringBuffer buf = new StringBuffer();

        // Only here and in RFILE does path become part of the command sent to the server.
        buf.append("SFILE ")
        .append(language + SPACE)
        .append(speakerid + SPACE)
        .append(sformat + SPACE)
        .append(pitch + SPACE)
        .append(speed + SPACE)
        .append(volume + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append(nflag + SPACE)
        .append(content_type + SPACE)
        .append(charset + SPACE)
        .append(file.getBytes("MS949").length + SPACE)
        .append(getFileSize(audio_file) + SPACE)
        .append(audio_offset + SPACE)
        .append(path)
        .append(LINE);

        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, file, null, audio_file, buf.toString(), PTTSNET_CHARSET_MS949);
    }

    /*
     * @ PTTSNET_SBUFFER
     * file 문자열을 Server로 전송,
     * 즉시 음성 데이터를 SpeechBuffer에 저장한다.
     */
    public int PTTSNET_SBUFFER(PttsnetBean bean) throws IOException {
        // Unpacks the bean without a path, since the audio goes to memory.
        String host = bean.getHost();
        String port = bean.getPort();
        int connection_timeout = bean.getConnection_timeout();
        int read_timeout = bean.getRead_timeout();
        String file = bean.getFile();
        int language = bean.getLanguage();
        int speakerid = bean.getSpeakerid();
        int sformat = bean.getSformat();
        int pitch = bean.getPitch();
        int speed = bean.getSpeed();
        int volume = bean.getVolume();
        int nflag = bean.getNflag();
        int content_type = bean.getContent_type();
        int charset = bean.getCharset();
        String audio_file = bean.getAudio_file();
        int audio_offset = bean.getAudio_offset();
        return PTTSNET_SBUFFER(host, port, connection_timeout, read_timeout, file, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, audio_file, audio_offset);
    }

    public int PTTSNET_SBUFFER(String host, String port, int connection_timeout, int read_timeout, String file, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag) throws IOException {
        return PTTSNET_SBUFFER(host, port, connection_timeout, read_timeout, file, language, speakerid, sformat, pitch, speed, volume, nflag,
                PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_SBUFFER(String host, String port, int connection_timeout, int read_timeout, String file, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag,
            int content_type, int charset) throws IOException {
        return PTTSNET_SBUFFER(host, port, connection_timeout, read_timeout, file, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    /**
     * In-memory variant of PTTSNET_SFILE; it returns the SpeechBuffer length.
     */
    public int PTTSNET_SBUFFER(String host, String port, int connection_timeout, int read_timeout, String file, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag,
            int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        StringBuffer buf = new StringBuffer();

        buf.append("SBUFFER ")
        .append(language + SPACE)
        .append(speakerid + SPACE)
        .append(sformat + SPACE)
        .append(pitch + SPACE)
        .append(speed + SPACE)
        .append(volume + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append("-1" + SPACE)
        .append(nflag + SPACE)
        .append(content_type + SPACE)
        .append(charset + SPACE)
        .append(file.getBytes("MS949").length + SPACE)
        .append(getFileSize(audio_file) + SPACE)
        .append(audio_offset)
        .append(LINE);

        // The fixed MS949 charset again overrides the charset argument when the body is sent.
        int ret = PttsNetCommunicator(host, port, connection_timeout, read_timeout, file, null, audio_file, buf.toString(), PTTSNET_CHARSET_MS949);
        if (ret < 0) {
            return ret;
        }
        // The result is the byte count of the reply data, or 0 when none arrived.
        return SpeechBuffer == null ? 0 : SpeechBuffer.length;
    }

    /**
     * Runs the two-step exchange shared by the one-shot calls: connect, send cmd and parse its
     * reply, send msg with audio_file and parse the second reply, then close. path decides whether
     * reply bytes go to a file or SpeechBuffer, and charset is passed to sendMessage.
     */
    private int PttsNetCommunicator(String host, String port, int connection_timeout, int read_timeout, String msg, String path, String audio_file, String cmd, int charset) {

        // Both are reset here, so after the call they reflect only its own data or failure.
        SpeechBuffer = null;
        errorMsg = null;

        // A null body returns -1 before any connection is opened.
        if(msg == null){
            return -1;
        }

        Communicator comm = new Communicator();

        try {
            try {
                comm.connect(host, port, connection_timeout, read_timeout);
            } catch (Exception e) {
                log(e.toString());
                errorMsg = e.getMessage();
                return -2;
            }

            int recvCode = 0;
            // The header step passes no path, so a nonzero single-digit count here is read into
            // SpeechBuffer.
            recvCode = sendSocketCommand(comm, cmd, null, null, 1);
            if (recvCode < 0) {
                return recvCode;
            }

            // The second reply decides where the audio goes: to the path file when one is given,
            // otherwise to SpeechBuffer.
            recvCode = sendSocketMessage(comm, msg, path, audio_file, charset);
            if (recvCode < 0) {
                return recvCode;
            }
        } catch (PttsnetException e) {
            log(e.getErrorMsg());
            errorMsg = e.getErrorMsg();
            return e.getErrorNo();
        } finally {
            if (comm != null) {
                try {
                    comm.close();
                } catch (Exception e) {
                    log(e.toString());
                }
            }
        }
        return 0;
    }

    /**
     * Sends cmd with sendCommand and parses one reply. Mode 1 reads a single digit at index 4, and
     * mode 2 reads the whole count. A nonzero count means that many bytes are read to path, or
     * into SpeechBuffer if path is null. Failures are thrown with codes -3 to -6.
     */
    private int sendSocketCommand(Communicator comm, String cmd, String path, String audio_file, int mode)
            throws PttsnetException {

        String receiveMessage = "";
        int len = 0;

        log("COMMAND=" + cmd);
        try {
            comm.sendCommand(cmd);
        } catch (Exception e) {
            throw new PttsnetException(e, -4, e.toString());
        }

        try {
            receiveMessage = comm.receiveMessage();
            log("RET=" + receiveMessage);
        } catch (Exception e) {
            throw new PttsnetException(e, -5, e.toString());
        }

        // The empty check must come first, because the prefix tests take substrings of at least
        // three characters.
        if (receiveMessage == null || receiveMessage.length() == 0) {
            throw new PttsnetException(-3, "Server로 부터 받은 데이터가 없습니다.");
        } else if (receiveMessage.substring(0, 4).equals("-ERR")) {
            throw new PttsnetException(-6, receiveMessage);
        } else if (receiveMessage.substring(0, 3).equals("+OK")) {
            switch (mode) {
                case 1 :
                    // Only the character at index 4 is parsed, so "+OK 0" means no data follows
                    // and "+OK 3" means three bytes follow.
                    len = Integer.parseInt(receiveMessage.substring(4, 5));
                    break;
                case 2 :
                    // With no space after index 3, the count runs to the end ("+OK 1024" gives
                    // 1024); otherwise it stops at the last space ("+OK 1024 1" gives 1024).
                    if(receiveMessage.lastIndexOf(SPACE) < 4){
                        len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.length()));
                    }else{
                        len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.lastIndexOf(SPACE)));
                    }
                    break;
            }

            // A zero count returns at once without reading, leaving SpeechBuffer as it was.
            if (len == 0) {
                return 0;
            }

            try {
                // A non-null path streams the bytes to a file; otherwise they become the new
                // SpeechBuffer.
                if (path != null) {
                    comm.readData(path, len);
                } else {
                    SpeechBuffer = comm.readData(len);
                }
            } catch (Exception e) {
                log(e.toString());
                // Read failures use -6, the same code as a -ERR reply.
                throw new PttsnetException(e, -6, e.toString());
            }
        } else {
            throw new PttsnetException(-4, "Server와 통신 프로토콜이 잘못되었습니다.");
        }

        return 0;
    }

    /**
     * Sends the body with the given charset, then the contents of audio_file when a name is given,
     * and parses the final reply. Count parsing and data handling match mode 2 of
     * sendSocketCommand.
     */
    private int sendSocketMessage(Communicator comm, String msg, String path, String audio_file, int charset)
            throws PttsnetException {

        String receiveMessage = "";
        int len = 0;

        log("MESSAGE=" + msg);

        try {
            comm.sendMessage(msg, charset);
            // A null or empty name skips the stream. getFileSize also reports 0 for those names,
            // so the header's audio size agrees with what is sent.
            if ( audio_file != null && audio_file.length() != 0 ) {
            	comm.sendStream(audio_file);
            }
        } catch (Exception e) {
            throw new PttsnetException(e, -4, e.toString());
        }

        try {
            receiveMessage = comm.receiveMessage();
            log("RET=" + receiveMessage);
        } catch (Exception e) {
            throw new PttsnetException(e, -5, e.toString());
        }

        // The same three-way check as in sendSocketCommand gives the same codes: -3 for empty, -6
        // for -ERR and -4 for any other prefix.
        if (receiveMessage == null || receiveMessage.length() == 0) {
            throw new PttsnetException(-3, "Server로 부터 받은 데이터가 없습니다.");
        } else if (receiveMessage.substring(0, 4).equals("-ERR")) {
            throw new PttsnetException(-6, receiveMessage);
        } else if (receiveMessage.substring(0, 3).equals("+OK")) {

            // Same count parsing as mode 2: "+OK 2048" and "+OK 2048 0" both give 2048.
            if(receiveMessage.lastIndexOf(SPACE) < 4){
                len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.length()));
            } else {
                len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.lastIndexOf(SPACE)));
            }

            // A zero count means nothing is read, and the call succeeds with 0.
            if (len == 0) {
                return 0;
            }

            try {
                
                // path comes from the caller; PTTSNET_OPEN and the in-memory calls pass null.
                if (path != null) {
                    comm.readData(path, len);
                } else {
                    SpeechBuffer = comm.readData(len);
                }
            } catch (Exception e) {
                log(e.toString());
                throw new PttsnetException(e, -6, e.toString());
            }

        } else {
            throw new PttsnetException(-4, "Server와 통신 프로토콜이 잘못되었습니다.");
        }

        return 0;
    }

    /**
     * Writes all of rdata to path, replacing any existing file, and returns 0. Any exception is
     * rethrown once the finally block has tried to close both streams.
     */
    public int writeToFile(String path, byte rdata[]) throws Exception {

        FileOutputStream fos = null;
        DataOutputStream dos = null;

        try {
            File file = new File(path);
            fos = new FileOutputStream(file);
            dos = new DataOutputStream(fos);

            dos.write(rdata);
            dos.close();
            fos.close();

        } catch (Exception e) {
            // Rethrowing keeps the original exception for the caller, while the finally block
            // still runs first.
            throw e;
        } finally {
            // The closes run on the failure path too; exceptions from them are swallowed so they
            // cannot hide the rethrown one.
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ex) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }

        return 0;
    }

    /**
     * Gives the byte size for the audio-size header field: 0 for a null or empty name. For a
     * missing file, File.length also yields 0, and any exception gives 0 as well.
     */
    private long getFileSize(String fname) {
        try {
            if(fname == null || fname.length() == 0){
                return 0;
            }
            File f = new File(fname);
            // File.length returns a long, so audio files over 2 GB are reported correctly in the
            // header text.
            return f.length();
        } catch (Exception e) {
            return 0;
        }
    }
}
