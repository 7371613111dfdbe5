/*
 * Runs the same send, receive and idle command loop as SecureSession over a plain socket, but
 * polls with available() instead of blocking on read. The socket and streams are fields so that
 * close can shut them at the end of run, on its error path, or from another thread. close also
 * sets stopped, which ends the loop; queueWriteCommands and queueReadCommands feed the queue and
 * pick the next state.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketSession implements Runnable{

	private SocketConnection socket = null;	
	private OutputStream os;
	private InputStream is;
	private String url;
	private volatile boolean stopped;
	private volatile int state; //0:send, 1:receive, 2:idle
	private Vector commandQueue;
	private ResponseHandler listener;
    /**
     * Next command to send; reset to 0 when the session goes idle.
     */
    private int index = 0;  
	/**
	 * While true, the session stays in receive with its queue kept after the last response.
	 */
	public boolean waiting;
	/**
	 * 0 while running, 1 when the host is not found, 2 for any other failure.
	 */
	public int errorCode;
	private boolean readMode;
	
	public SocketSession(String url, ResponseHandler listener, boolean readMode) {
		this.url = url;	
		this.listener = listener;
		this.readMode = readMode;
		// Starts in receive so the server greeting is read before any command is sent.
		state = 1;
		commandQueue = new Vector(); 
		waiting = false;
		new Thread(this).start();
	}

	public final void run() {
		try {
			// Opened in read-write mode without timeout exceptions.
			socket = (SocketConnection)Connector.open(url);
			listener.onResponse("connect ok!");
			boolean greeted = false;
			is = socket.openInputStream();
			os = socket.openOutputStream();
			String commandString = null;
			while (!stopped) {
				switch (state) {
				case 0: //send
					commandString = (String)commandQueue.elementAt(index);
					if (commandString != null) {
						os.write(commandString.getBytes());
						os.write("\r\n".getBytes());  
						os.flush();						
					}
					index++;
					state = 1;
					Thread.sleep(300);
					break;
	
				case 1: //receive
					// available() does not block: with nothing buffered this state repeats after
					// the 100 ms pause below.
					int count = is.available();
					if (count>0) {
						int offset = 0;
						String data = "";
						while(offset < count) {
							data = data + (char)is.read();
							offset++;
						}
						// The first chunk is the server greeting and is not passed to the
						// listener.
						if(greeted){
							if(readMode){
								listener.onResponse(data);
								// continue skips the command advance and the pause, so reading
								// goes on until a chunk contains a00.
								if(data.indexOf("a00") < 0)
									continue;
							}
							else{
								if (index < 1)	
									listener.onResponse(data + ((String)commandQueue.elementAt(index)).substring(0, 4));
								else{
									// Tag of the command last sent: "TOP 1 0" gives "TOP ",
									// trimmed to "TOP" below.
									String startTag = ((String)commandQueue.elementAt(index - 1)).substring(0, 4);
									if(startTag.trim().equals("TOP")){
										if(!data.endsWith("\r\n.\r\n")){
										   // Reads byte by byte until the data ends with CRLF dot
										   // CRLF; end of stream throws EOFException.
										   while(!data.endsWith("\r\n.\r\n")){
											   int c = is.read();
											   if(c < 0)
												   throw new EOFException();
											   data += (char)c; 
										   }
								           listener.onResponse(data + startTag);
										}  
								        else
								           listener.onResponse(data + startTag);
									} 
									else
										listener.onResponse(data + startTag);
								}
							}
						}
						greeted = true;
						if (index >= commandQueue.size()) {
							// checked again under the lock the queue methods take, so no new command is dropped
							synchronized (this) {
								// Going idle resets index to 0 and empties the queue, so the next
								// queue call starts fresh.
								if (!waiting && index >= commandQueue.size()) {
									index = 0; 
									state = 2;
									commandQueue.removeAllElements();
								}
							}
						}						
						else {
							commandString = (String)commandQueue.elementAt(index);
							if (commandString != null) {
								os.write(commandString.getBytes());
								os.write("\r\n".getBytes());
								os.flush();								
							}
							
							// index advances even for a null entry, so that entry is skipped.
							index++;
							Thread.sleep(200);
						}
					}
					
					break;
					
				case 2: //idle
					Thread.sleep(200);
				}
				Thread.sleep(100);
			}
			// Reached after stop or close set stopped.
			close();
		} catch (ConnectionNotFoundException cnfe) {
			// Returns without calling close.
			errorCode = 1;
			return;
		} catch (Exception e) {
			// the connection failed or broke: the caller sees it in errorCode
			errorCode = 2;
			close();
			e.printStackTrace();
			System.out.println("Connect server error");
		}
	}
	
	public final void close() {
	     try {
	    	 // Set first so the run loop ends on its next check.
	    	 stopped = true;
	    	 if(is != null)
	             is.close();
	    	 if(os != null)
	             os.close();
	    	 if(socket != null)
	             socket.close();
			} catch (IOException io) {
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Synchronized with the idle check in run; state 0 makes run send the first new command at
	 * once.
	 */
	public final synchronized void queueWriteCommands(String[] commands){
		int num = commands.length;
		for(int i = 0; i < num; i++)
			commandQueue.addElement(commands[i]);
		state = 0;
	}
	
	/**
	 * State 1 makes run wait for server data, then send the queued commands one per response.
	 */
	public final synchronized void queueReadCommands(String[] commands){
		int num = commands.length;
		for(int i = 0; i < num; i++)
			commandQueue.addElement(commands[i]);
		state = 1;
	}
}
