/*
 * Groups the settings of one request in a mutable bean whose private fields are each reached
 * through a getter that returns the field and a setter that overwrites it. No constructor, check
 * or conversion is applied, so a field never set reads as null for the String fields and 0 for the
 * int fields.
 */
package tordevik;

//---------------------------------------------------------------------
// Name : PttsnetBean class
//  The parameters of one request, read by the PttsnetBean overloads of Pttsnet.
//---------------------------------------------------------------------
public class PttsnetBean {
    private String host;
    /**
     * The port is kept as a String; nothing here parses it or checks its range, so any text is
     * stored as given.
     */
    private String port;
    /**
     * Connection and read timeouts are separate ints with no unit fixed by this class; if never
     * set, each stays 0.
     */
    private int connection_timeout;
    private int read_timeout;
    private String text;
    private String file;
    private String path;
    private int language;
    private int speakerid;
    /**
     * The sound format is an int code stored unvalidated, like the other int settings below.
     */
    private int sformat;
    /**
     * Pitch, speed and volume carry no bounds here; a negative or very large value is kept as is.
     */
    private int pitch;
    private int speed;
    private int volume;
    private int nflag;
    private int content_type;
    private int charset;
    private String audio_file;
    private int audio_offset;

    public String getHost() {
        return host;
    }

    /**
     * Setters accept null and replace the previous value without copying or trimming.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getConnection_timeout() {
        return connection_timeout;
    }

    public void setConnection_timeout(int connection_timeout) {
        this.connection_timeout = connection_timeout;
    }

    public int getRead_timeout() {
        return read_timeout;
    }

    public void setRead_timeout(int read_timeout) {
        this.read_timeout = read_timeout;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getSpeakerid() {
        return speakerid;
    }

    public void setSpeakerid(int speakerid) {
        this.speakerid = speakerid;
    }

    public int getSformat() {
        return sformat;
    }

    public void setSformat(int sformat) {
        this.sformat = sformat;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getNflag() {
        return nflag;
    }

    public void setNflag(int nflag) {
        this.nflag = nflag;
    }

    public int getContent_type() {
        return content_type;
    }

    public void setContent_type(int content_type) {
        this.content_type = content_type;
    }

    public int getCharset() {
        return charset;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    public String getAudio_file() {
        return audio_file;
    }

    public void setAudio_file(String audio_file) {
        this.audio_file = audio_file;
    }

    public int getAudio_offset() {
        return audio_offset;
    }

    /**
     * A negative offset is stored unchanged, since the setter performs no check.
     */
    public void setAudio_offset(int audio_offset) {
        this.audio_offset = audio_offset;
    }
}
