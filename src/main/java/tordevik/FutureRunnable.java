package tordevik;

//---------------------------------------------------------------------
// Name : FutureRunnable interface
//  A task that returns its result (or the exception it caught).
//---------------------------------------------------------------------
public interface FutureRunnable {
    Object run();
}
