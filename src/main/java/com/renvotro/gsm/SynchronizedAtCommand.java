/*
 * Serializes access to one ATCommand channel so several threads can issue AT commands without
 * interleaving them on it. Callers usually take the shared instance from getInstance. They then
 * use send for error logging with exceptions passed on, SendAtRespLog for a reply string with
 * failures turned into an empty string, or SendAtLog when only the log matters. Listeners and the
 * data output stream are handed straight through to the channel.
 */
package com.renvotro.gsm;

import com.renvotro.Logger;
import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;

import java.io.IOException;
import java.io.OutputStream;

public class SynchronizedAtCommand {

    private ATCommand atc_instance = null;    
    /**
     * Lazily created shared instance returned by getInstance; the public constructor can still
     * build separate channels.
     */
    private static SynchronizedAtCommand local_instance = null;

    public SynchronizedAtCommand(boolean isLightMode) throws IllegalStateException, ATCommandFailedException {
        atc_instance = new ATCommand(isLightMode);
    }
 
    /**
     * Builds the shared instance in light mode on the first call and returns the same object
     * afterwards; if the constructor throws, the field stays null and the next call tries again.
     */
    public static SynchronizedAtCommand getInstance() throws IllegalStateException, ATCommandFailedException { 
          if(local_instance==null){ 
               local_instance = new SynchronizedAtCommand(true);
          }
          return local_instance;
     }

    public synchronized String send(String command) throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {        
        String response = atc_instance.send(command);
        // Only an ERROR preceded by CRLF counts as a failure here, and the reply is returned
        // unchanged either way, so callers must inspect it themselves.
        if(response.indexOf("\r\nERROR")!=-1){ 
         Logger.error(new Exception("send  at Error: "+response));      
        }
        else
        {
           Logger.debug("send  at : "+response);               
        }
        
        return response;
    }
    public synchronized void SendAtLog( String at_com )
    {
                String Response = "";                
                try {
                    Response = atc_instance.send(at_com);
                    Logger.debug("AT Resp="+Response);                                                     
                    } catch(Exception ex) {
                            Logger.debug("catch SendAtLog"+ex.toString());                        
                        }
    }
    public synchronized String SendAtRespLog( String at_com )
    {
                String Response = "";                
                // Any exception is logged and swallowed, leaving Response empty, so callers that
                // test indexOf("OK") treat a failed send as a failed command.
                try {
                    Response = atc_instance.send(at_com);
                    Logger.debug("AT Resp="+Response);                                                     
                    } catch(Exception ex) {
                            Logger.debug("catch SendAtLog"+ex.toString());                        
                        }
                return Response;
    }


    public void release() throws IllegalStateException, IOException {
    }

    public void addListener(ATCommandListener atCommandListener) {
        atc_instance.addListener(atCommandListener);
    }

    public OutputStream openOutputStream() {
        return atc_instance.getDataOutputStream();
    }    
}
