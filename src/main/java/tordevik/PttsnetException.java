/*
 * Carries a numeric error code and its message, optionally wrapping the exception that caused the
 * failure.
 */
package tordevik;

//---------------------------------------------------------------------
// Name : PttsnetException class
//  Error number (-1 .. -6) and message of a failed request to the PTTS server.
//---------------------------------------------------------------------
public class PttsnetException extends Exception {
    private final int errorNo;
    private final String errorMsg;

    public PttsnetException(int errorNo, String errorMsg) {
        // The message also goes to the superclass, so getMessage returns the same text as
        // getErrorMsg.
        super(errorMsg);
        this.errorNo = errorNo;
        this.errorMsg = errorMsg;
    }

    public PttsnetException(Exception cause, int errorNo, String errorMsg) {
        // Passing the cause keeps the underlying exception in the chain and stack trace.
        super(errorMsg, cause);
        this.errorNo = errorNo;
        this.errorMsg = errorMsg;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
