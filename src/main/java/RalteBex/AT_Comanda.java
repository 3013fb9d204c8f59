/*
 * Wraps one ATCommand instance, created by the constructor with the csd flag passed through. The
 * send methods forward a command string, log the response and log errors instead of throwing.
 * Close releases the instance and nulls it. After that, or after a failed construction, the
 * methods that catch exceptions return "" or false. The stream, getter and listener methods pass
 * calls straight to the field without any check.
 */
package RalteBex;

import com.renvotro.Logger;
import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandListener;

import java.io.InputStream;
import java.io.OutputStream;

public class AT_Comanda
{
    private ATCommand AT=null;

    public AT_Comanda(boolean csd)
    {
      try
      {
       AT=new ATCommand(csd);
      }
      catch(Exception ex)
      {
       Logger.debugExept("New AT_Comanda",ex);
      }
    }

    /**
     * The response is only logged and then discarded.
     */
    public void SendAtLog(String at_com)
    {
        String Response="";
        try
          {
            Response=AT.send(at_com);
            Logger.debug("AT Resp="+Response);
          }
          catch(Exception ex)
          {
           Logger.debug("catch SendAtLog"+ex.toString());
          }
        return;
    }

    /**
     * Returns "" when sending fails, so callers cannot tell an error from an empty response.
     */
    public String send(String at_com)
    {
        String Response="";
        try
          {
            Response=AT.send(at_com);
            Logger.debug("AT Resp="+Response);
          }
          catch(Exception ex)
          {
           Logger.debug("catch SendAtLog"+ex.toString());
          }
        return Response;
    }

    /**
     * Same behaviour as send.
     */
    public String SendAtRespLog(String at_com)
    {
        String Response="";
        try
          {
            Response=AT.send(at_com);
            Logger.debug("AT Resp="+Response);
          }
          catch(Exception ex)
          {
           Logger.debug("catch SendAtLog"+ex.toString());
          }
        return Response;
    }

    public void breakConnection()
    {
       try
         {
           AT.breakConnection();
           Logger.debug("AT breakConnection");
         }
       catch(Exception ex)
         {
          Logger.debug("catch SendAtLog"+ex.toString());
         }
      return;
     }

    /**
     * Returns false on an exception as well as when RING is low.
     */
    public boolean getRING()
    {
      try
         {
           return AT.getRING();
         }
       catch(Exception ex)
         {
          Logger.debug("catch getRING"+ex.toString());
         }
      return false;
     }

    public InputStream getDataInputStream()
    {
      return AT.getDataInputStream();
    }

    public OutputStream getDataOutputStream()
    {
      return AT.getDataOutputStream();
    }

    /**
     * Errors from release are ignored; after this the send methods log an exception and return "".
     */
    public void Close()
    {
     try{AT.release();}catch(Exception ex){};
     AT=null;
    }

    /**
     * Gives callers the underlying object directly, so calls on it bypass this wrapper's logging
     * and error handling.
     */
    public ATCommand GetATCommand()
    {
     return AT;
    }

    public void addListener(ATCommandListener  al)
    {
     AT.addListener(al);
    }

    public void removeListener(ATCommandListener al)
    {
     AT.removeListener(al);
    }


}
