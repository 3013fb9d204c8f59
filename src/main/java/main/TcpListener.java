/*
 * Runs a server socket on its own thread and hands accepted clients to a polling caller, one at a
 * time. The caller checks Pending, then calls AcceptClient, which clears the flag so run accepts
 * again. After an accept error other than the idle timeout, the socket is closed, the thread
 * sleeps a minute and reopens it. stopListen ends both loops.
 */
package main;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public class TcpListener extends Thread{
	private String ConnectionString;
	private ServerSocketConnection serverSocket;
	private SocketConnection activeConnection;
	private String localEndPoint;
	private String lastError;
	private boolean pending;
	private boolean terminate;
	private boolean hasErrors;
	private boolean socketOpened;
	
	public TcpListener(String connectionString) {		
		this.ConnectionString = connectionString;
		this.serverSocket = null;
		this.activeConnection = null;
		this.pending = false;
		this.localEndPoint = "";
		this.socketOpened = false;
	}
	
	public boolean Pending(){
		return this.pending;
	}
	
	/**
	 * Gives out the connection only once, and clearing pending lets run accept the next client;
	 * returns null while nothing waits.
	 */
	public SocketConnection AcceptClient(){
		if(this.pending){
			this.pending = false;
			return this.activeConnection;
		}
		return null;
	}
			
	public String getLocalEndPoint(){
		return this.localEndPoint;
	}
	
	public boolean HasErrors(){
		return this.hasErrors;
	}
	
	public boolean IsOpened(){
		return this.socketOpened;
	}
	
	public String GetStatus() {
		String result = "locIP: " + this.localEndPoint;
		if(this.socketOpened)
			result += ", socket: opened";
		else
			result += ", socket: closed";		
		if(this.hasErrors)
			result += ", errors: " + this.lastError;
		else
			result += ", errors: noErrors";
		
		return result;
	}
	
	/**
	 * Only sets a flag, so a thread blocked in acceptAndOpen or sleep stops once that call
	 * returns.
	 */
	public void stopListen(){
		this.terminate = true;		
	}
    
	public void run() {
		while(!this.terminate){
			try{
				if(this.serverSocket == null) // после ошибки сокет уже открыт заново
					this.serverSocket = (ServerSocketConnection) Connector.open(this.ConnectionString);
				this.socketOpened = true;
				// Port 5000, for example, ends the text with ":5000".
				this.localEndPoint = this.serverSocket.getLocalAddress() + ":" + String.valueOf(this.serverSocket.getLocalPort());
				this.hasErrors = false;
				while(!this.terminate){	
					try{	
						// While a client waits to be taken, no accept is made and this loop spins.
						if( !this.pending ){
							this.localEndPoint = this.serverSocket.getLocalAddress() + ":" + String.valueOf(this.serverSocket.getLocalPort());
							this.activeConnection = (SocketConnection) this.serverSocket.acceptAndOpen();					
							this.pending = true;
						}
					}
					catch (Exception ex){
						// an idle timeout is not an error, keep waiting for clients
						if(ex.getMessage().equalsIgnoreCase(" Network idle timeout")){
							continue;
						}
						else{
							this.hasErrors = true;
							this.lastError = "activeConnection ex: " + ex.getMessage();
							break;					
						}				
					}
				}
				// Without terminate, the inner loop ended through an accept error.
				if(!this.terminate){
					this.serverSocket.close();
					this.socketOpened = false;
					try { sleep(60000); } catch(Exception e) { 
						this.hasErrors = true;
						this.lastError = "activeConnection ex: " + e.getMessage();
					}
					this.serverSocket = null;
					
					// Reopening here makes the null check above skip a second open.
					this.serverSocket = (ServerSocketConnection) Connector.open(this.ConnectionString);
				}
				else{
					break;
				}					
			}
			catch (IOException ex){            				
				this.hasErrors = true;
				this.lastError = "serverSocket ex: " + ex.getMessage();
				break;
			}
        }
    }	
}
