// Synthesizes TEXT into the WAVE file PATH (UTF-8, 16 kHz) through Pttsnet.PTTSNET_FILE.
// Run after `mvn -B package`: java -cp target/classes example/Speak.java HOST PORT TEXT PATH
import java.io.File;
import tordevik.Pttsnet;

public class Speak {
    public static void main(String[] args) throws Exception {
        Pttsnet tts = new Pttsnet();
        int ret = tts.PTTSNET_FILE(args[0], args[1], 5, 30, args[2], args[3], 0, 0, Pttsnet.PTTSNET_FMT16K_16BIT_WAVE,
                100, 100, 100, 0, Pttsnet.PTTSNET_CONTENT_PLAIN, Pttsnet.PTTSNET_CHARSET_UTF8);
        if (ret < 0) {
            System.out.println("failed: " + ret + " " + tts.errorMsg);
        } else {
            System.out.println(new File(args[3]).length() + " bytes written to " + args[3]);
        }
    }
}
