/*
 * Wraps one TCP client connection and moves text lines, byte blocks and files over it. connect()
 * opens the socket and keeps its input and output streams in fields, which every send and read
 * method then uses. The state field gates connect, sendCommand, sendMessage, receiveMessage and
 * close. close() shuts the streams and socket and returns the state to NOT_CONNECTED, so connect()
 * can run again.
 */
package tordevik;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

//---------------------------------------------------------------------
// Name : Communicator class
//---------------------------------------------------------------------
public class Communicator {
      /**
       * Connection states as distinct bit values; the state field holds exactly one of them at a
       * time.
       */
      public final int  NOT_CONNECTED	= 0x0001;
	 public final int  CONNECTING		= 0x0002;
	 public final int  CONNECTED		= 0x0004;
	 public final int  CLOSING		= 0x0008;
	
	/**
	 * Limit on zero-byte reads that the readData methods tolerate before throwing an IOException;
	 * the counter is not reset after a successful read.
	 */
	public static final int INTPUTSTREAM_READ_RETRY_COUNT = 10;
	public static final int MAXBUFFER = 4096;
		    
	private Socket          socket      = null;
	private InputStream     in	        = null;
	private OutputStream    out         = null;
	private int             state       = NOT_CONNECTED;
	
	Communicator() {
	}
	
	/*
	 * <function name ="connect. " >
	 *  <descr>
	 *      <li>This method connects to the server,</li>
	 *  </descr>
	 */ 
	public void connect(String host, String port_no, int connection_timeout, int read_timeout) throws IOException {
		// Only a NOT_CONNECTED instance connects; in any other state the call returns without
		// doing anything.
		if( state == NOT_CONNECTED) {
			try {
				state = CONNECTING;
				
				SocketAddress socketAddress = new InetSocketAddress(host, Integer.parseInt(port_no));
				
				socket = new Socket();
				// Timeouts are given in seconds and converted to milliseconds, so a
				// connection_timeout of 5 waits up to 5000 ms.
				socket.connect(socketAddress, connection_timeout * 1000);
				
				// A blocking read that waits longer than read_timeout seconds throws
				// SocketTimeoutException; a value of 0 waits without limit.
				socket.setSoTimeout( read_timeout * 1000);
				
				in  = socket.getInputStream();
				out = socket.getOutputStream();
				
				state = CONNECTED;
			} catch(IOException ex) {
                // A failed connect restores NOT_CONNECTED before rethrowing, so a later connect()
                // attempt is allowed.
                state = NOT_CONNECTED;
                throw ex;
			}
		} 		
	}
	
	/** This method sends a message to the server. */
	public void sendCommand( String cmd) throws IOException {
		if( state == CONNECTED) {  
			// Encodes with the platform default charset, unlike sendMessage, which picks the
			// charset explicitly.
			out.write(cmd.getBytes());
		} else {
			throw new IOException();
		}
	}
	
	/** This method sends a message to the server. */
	public void sendMessage( String msg, int charset) throws IOException {
		if( state == CONNECTED) {  
	 		// UTF-8 is used only when charset equals Pttsnet.PTTSNET_CHARSET_UTF8; any other value
	 		// sends MS949 bytes.
	 		if(charset == Pttsnet.PTTSNET_CHARSET_UTF8) out.write(msg.getBytes("UTF8"));
	 		else out.write(msg.getBytes("MS949"));
		} else {
			throw new IOException();
		}
	}
	
	/** This method sends a stream data to the server. */
    public void sendStream( String file ) throws IOException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream( new FileInputStream(file) );
            byte[] buf = new byte[ MAXBUFFER ];
            int n = 0 ;
            // Copies the file in chunks of up to MAXBUFFER bytes and flushes after each one; the
            // loop ends at end of file.
            while ( ( n = in.read(buf, 0, MAXBUFFER) ) > 0 ) {
                    out.write(buf, 0, n);
                    out.flush();
            }
        } catch (IOException e){
            throw e;
        } finally {
            if (in != null) { try { in.close(); } catch (Exception e) {} }
        }
    }
	
	public String receiveMessage() throws IOException {
		 if( state == CONNECTED) {
			return this.readLine();
		 } else {
			 throw new IOException();
		 }
	}	

	/** This routine handles the network packet on the input line and returns 
	 *  the packet as a complete string. 
	 *
	 * @exception If the connection or an I/O error occurs, the exception is
	 * thrown.
 	*/
	private String readLine ( ) throws IOException {
		int b = 0;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		boolean eof = false;
		
		do {
			// Reads one byte at a time so nothing past the newline is taken from the socket; a
			// line ends at byte 10 or at end of stream.
			b = in.read( );
			if (b == -1) { eof = true; break; } 
			
		    /* Eliminate carriage return, newline and NUL characters from servers. */
		    if ( b != 13 && b != 10 && b != 0) { bout.write(b); } 
		} while ( b != 10 );
		
		bout.flush( );
		// Null comes back only when the stream ended before any kept byte. A last line without a
		// newline is still returned, a blank line gives an empty string, and bytes are decoded
		// with the platform default charset.
		if (eof && bout.size( ) == 0) return null; // indicates an EOF
			
		return bout.toString();
	}
	
	/*
	 * <function name ="readData. " >
	 *  <descr>
	 *      <li>This method read data from the inputstream.</li>
	 *  </descr>
	 */     
    public byte[] readData( ) throws IOException {
    	 int n = 1;
    	 ByteArrayOutputStream bout = new ByteArrayOutputStream();
         byte[] buf = new byte[ MAXBUFFER ];
         int read_retry_count = 0;
          
        while ( true ) {
        	   // Reads until the peer closes the stream, so this blocks until EOF or until the
        	   // read timeout raises an exception.
        	   n = in.read(buf);
        	   if( n == -1) {
             	   bout.flush();
             	   break;
                } else if (n > 0){
                    bout.write(buf, 0, n);    
                } else {
                    read_retry_count++;
                    if( read_retry_count >= INTPUTSTREAM_READ_RETRY_COUNT ) {
                        throw new IOException( "inputstream-read-retry-count( " + INTPUTSTREAM_READ_RETRY_COUNT + ") exceed !" );
                    }
                }
        }
        return bout.toByteArray();
    }
	  
	/*
	 * <function name ="readData. " >
	 *  <descr>
	 *      <li>This method read data from the inputstream.</li>
	 *  </descr>
	 */  
    public byte[] readData( int len ) throws IOException {
    	 int bcount = 0;
         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         byte[] buf = new byte[ MAXBUFFER ];
         int read_retry_count = 0;
        
        while ( bcount < len) {
            // Asks for at most the remaining count, capped at MAXBUFFER, so no byte past len is
            // consumed; for len 5000 the reads ask for 4096 and then 904 bytes. A len of zero or
            // less skips the loop and returns an empty array.
            int n = in.read(buf, 0,  (len - bcount < MAXBUFFER ? len - bcount : MAXBUFFER ) );
            if ( n > 0) {
            	bcount += n;
            	bout.write(buf, 0, n);
            } else if ( n == -1) {
                // End of stream before len bytes arrive is an error rather than a short result.
                throw new IOException( "inputstream has returned an unexpected EOF" );
            } else {
                read_retry_count++;
                if( read_retry_count >= INTPUTSTREAM_READ_RETRY_COUNT ) {
                    throw new IOException( "inputstream-read-retry-count( " + INTPUTSTREAM_READ_RETRY_COUNT + ") exceed !" );
                }
            }
        } 
        bout.flush();
        return bout.toByteArray();
    }
    
    /*
     * <function name ="readData. " >
     *  <descr>
     *      <li>This method reads data from the inputstream into a file.</li>
     *  </descr>
     */  
    public void readData( String path, int len ) throws IOException {
        FileOutputStream  fos = null;
        DataOutputStream  dos = null;
        int bcount = 0;
        byte[] buf = new byte[ MAXBUFFER ];
        int read_retry_count = 0;
        try {
            File file = new File( path );
            // Opening the stream creates the file or truncates an existing one; if the transfer
            // then fails, the bytes written so far remain in it.
            fos = new FileOutputStream( file );
            dos = new DataOutputStream( fos );
                
            while ( (len - bcount) != 0 ) {
                int n = in.read(buf, 0, (len - bcount < MAXBUFFER ? len - bcount : MAXBUFFER ) );
                if ( n > 0){
                    bcount += n;
                    dos.write(buf, 0, n);
                }
                else if ( n == -1) {
                    throw new IOException( "inputstream has returned an unexpected EOF" );
                } else {
                    read_retry_count++;
                    if( read_retry_count >= INTPUTSTREAM_READ_RETRY_COUNT ) {
                        throw new IOException( "inputstream-read-retry-count( " + INTPUTSTREAM_READ_RETRY_COUNT + ") exceed !" );
                    }
                }
            }
            
            dos.close();
            fos.close();
            
        } catch (IOException e){
            throw e;
        } finally {
            // Closes the streams when an exception stops the copy; after a normal finish they were
            // already closed above.
            if (dos != null) { try { dos.close();       } catch (Exception e) {} }
            if (fos != null) { try { fos.close();       } catch (Exception e) {} }
      }
    }

	/*
	 * <function name ="getState. " >
	 *  <descr>
	 *      <li>This method returns the connection state,</li>
	 *  </descr>
	 */  
	public int getState() {
		return state;
	} 

	/*
	 * <function name ="close. " >
	 *  <descr>
	 *      <li>This method disconnects from the server.</li>
	 *  </descr>
	 */  
	public void close() throws IOException {
		 if( state == CONNECTED ) { 
		      // CLOSING marks the teardown; the state returns to NOT_CONNECTED once out, in and
		      // socket are closed in that order.
		      state = CLOSING;
		      
		      if( out != null) out.close();
			 if( in != null) in.close();
			 if( socket != null)  socket.close();
			 state = NOT_CONNECTED;
		 }
	}
	
	/*
	 * <function name ="reset. " >
	 *  <descr>
	 *      <li>This method initializes the instance member variables.</li>
	 *  </descr>
	 */  
	public void reset( ) {  
		in          = null;
		out         = null;
		socket      = null;
	}	
	
	/**
	 * Opens a plain socket to host and port when run through the FutureRunnable interface. run()
	 * returns the new Socket on success, or the caught exception object instead of throwing it, so
	 * the result's type tells which happened.
	 */
	class ConnectionSocket implements FutureRunnable {
			String host;
			int port;
			ConnectionSocket(String host, int port) {
				this.host = host;
				this.port = port;
			}
			
			@Override
			public Object run() {
				try {
					return new Socket(host, port);
				}
				catch (Exception e) {
					return e;
				}
			}
	}
};
