/*
 * Wraps one serial port opened through the Java ME Connector as a CommConnection. It keeps the
 * connection's input stream, its output stream and a control-line view of the same object. The
 * constructor opens the port from the public settings fields. Proverka_I_Pereinit_COM_PORTA
 * compares new settings with the stored ones and reopens the port only when they differ. The send,
 * write and read methods share one lock, so a write-then-read exchange is not interleaved with
 * another thread's I/O; Close, readClear and available take no lock. Failures are not thrown but
 * returned as false or null.
 */
package ComPort;

import com.renvotro.Logger;
import com.siemens.icm.io.CommConnectionControlLines;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

// класс Для работы с комами

public class Com_Port
{
    private CommConnection commConn;
    private InputStream inStream;
    private OutputStream outStream;
    /**
     * Lock shared by every sending and reading method, so one exchange finishes before another
     * starts on the same streams.
     */
    private final Object ObjLock=new Object();
    /**
     * Same object as commConn, cast to the control-line interface; it is set only after a
     * successful open, so a failed open leaves whatever it held before.
     */
    public CommConnectionControlLines controlLines;

    public String DOZVON_SETTINGS="0581n000";// дозвон настройки
    public byte NOMER_PORTA=1;// 1-Com
    /**
     * Index into SkorostToSpeed, not a baud rate: the default 5 becomes "9600".
     */
    public int SKOROST_COM_PORTA=5;//Скорость
    /**
     * Together with the fields below, holds the chars Proverka_I_Pereinit_COM_PORTA compares with
     * positions 0 to 4 of its settings string; cts and rts hold the "on"/"off" text that goes into
     * the connection string.
     */
    public char BITS_PER_CHAR = '8'; //7 or 8 только
    public char STOP_BITS= '1'; //1 или 2
    public String PARITY="none"; //"none" or "even" or "odd"
    public char AUTO_CTS='0';
    private String cts="off";
    public char AUTO_RTS='0';
    private String rts="off";

    /**
     * Last connection string built by GetStrCom; Init_AT_COM rebuilds it before each open.
     */
    private String strCOM="";
    public boolean COM_Svoboden=true;
    private boolean IS_EK260=false;


     public Com_Port()
      {
       Init_AT_COM();
      }

     /**
      * Each step has its own try, so a failing flush or close still lets the remaining streams and
      * the connection close; the output is flushed first so buffered bytes are sent. The fields
      * are nulled so readClear and readData then return at once.
      */
     public void Close()
      {
        try
         {
           try{if (outStream!=null){outStream.flush();}}catch(Exception ex){};
           try{if (outStream!=null){outStream.close();}}catch(Exception ex){};
           try{if (inStream!=null){inStream.close();}}catch(Exception ex){};
           try{if (commConn!=null){commConn.close();}}catch(Exception ex){};

          commConn=null;
          inStream=null;
          outStream=null;
          }
      catch(Exception ex){};
      }




    /**
     * Closes any earlier connection first, then opens with the current settings; on failure the
     * exception is only logged and the stream fields stay null.
     */
    void Init_AT_COM()// открывает com-порт
    {
    try
      {
      Close();

      Logger.debug("Available COM-Ports: "+System.getProperty("microedition.commports"));// список COM-портов, доступных на телефоне

      strCOM=GetStrCom();

      commConn = (CommConnection)Connector.open(strCOM);


      Logger.debug("CommConnection opened ["+strCOM+"]");// вывод в логи данных настроек com-порта



      inStream = commConn.openInputStream();// вход в com-порт
      outStream = commConn.openOutputStream();


      // The connection object itself is cast, so control-line calls act on the same open port as
      // the streams.
      controlLines=(CommConnectionControlLines) commConn;
      }
     catch (Exception e)
     {
        Logger.debugExept("OpenCom",e);
      }
    }

    /**
     * With clear set, pending input is dropped first so a reply read afterwards is not mixed with
     * older bytes; returns true only if the whole array was written without an exception.
     */
    public boolean SendData(byte[] data,boolean clear)
    {
     synchronized(ObjLock)
      {
       boolean result=false;

       if(clear==true)readClear();

        try
         {
          outStream.write(data);
          result=true;
         }
        catch(Exception ex)
         {
          result=false;
         }
        return result;
      }
    }

    /**
     * Repeats the request until timeout ms have passed: on each pass, if no input is waiting it
     * writes data and sleeps timeout2 ms; once bytes arrive it stops writing but keeps looping
     * until timeout ends. Example: timeout 3000, timeout2 1000, reply after the second write gives
     * two writes, then a return at about 3 s with the reply bytes.
     */
    public byte[] SendReadOldStyle(byte[] data,long timeout,long timeout2)
    {
     synchronized(ObjLock)
      {
       byte[] chunk=null;
       long clockStart;
       int i;

        try
         {
          readClear();

          Logger.debug("Com readClear()");

          clockStart=System.currentTimeMillis();

          // цикл на передачу данных
          while(true)
            if(System.currentTimeMillis()-clockStart>timeout)
                break;
             else
               {
                 if(inStream.available()==0)
                   {
                    outStream.write(data);
                    Logger.debug("Com write",data,data.length);
                    Thread.sleep(timeout2);
                   }
               }

          // Only the bytes available at this moment are read; later bytes stay in the stream, and
          // null is returned when nothing arrived or an error occurred.
          i=inStream.available();
          Logger.debug("Com read "+Integer.toString(i));
           
          if(i>0)
           {
             chunk=new byte[i];
             inStream.read(chunk);
             Logger.debug("Com read",chunk,chunk.length);
             return chunk;
           }

         }
        catch(Exception ex)
         {
          return null;
         }
        return null;
       }
    }





    /**
     * Like SendData but writes one byte per call; on the first failure it returns false, and the
     * bytes before it have already been written.
     */
    public boolean SendData2(byte[] data,boolean clear)
    {
     synchronized(ObjLock)
      {
       boolean result=false;

       if(clear==true)readClear();
        try
         {
          for(int i=0;i<data.length;i++)
            outStream.write(data[i]);
         }
        catch(Exception ex)
         {
          return false;
         }
        result=true;
        return result;
      }
    }


       /**
        * Each write overload reports an IOException as false instead of throwing it.
        */
       public boolean write(int b)
       {
         boolean result=false;
         synchronized(ObjLock)
           {
           try
            {
             outStream.write(b);
             result=true;
            }
           catch(java.io.IOException ex)
            {
             result=false;
            }
           return result;
          }
        }

    public boolean write(byte[] data)
       {
         boolean result=false;
         synchronized(ObjLock)
           {
             try
              {
              outStream.write(data);
              result=true;
              }
             catch(java.io.IOException ex)
              {
               result=false;
              }
            return result;
         }
       }


        public boolean write(byte[] b,int off,int len)
       {
         boolean result=false;
         synchronized(ObjLock)
          {
            try
            {
            outStream.write(b,off,len);
            result=true;
            }
           catch(java.io.IOException ex)
           {
            result=false;
           }
           return result;
         }
       }

    /**
     * Reads and discards input in 100-byte blocks until available reports 0; it takes no lock
     * itself, and SendData, SendData2 and SendReadOldStyle call it while holding ObjLock. Bytes
     * arriving after the loop ends are kept, and an IOException just ends the method.
     */
    public void readClear()
     {
      if (inStream == null)
      return;
      try
       {
      if (inStream.available() == 0)
       return;

       final byte[] garbage = new byte[100];
       while (inStream.available() != 0)
       inStream.read(garbage);

       return;
       }
       catch(java.io.IOException ex)
       {
        return;
       }
    }

      /**
       * Waits up to timeout ms from the call for a first byte and returns null if none comes. It
       * then lets the data flow until available stays unchanged for timeout ms, capped at
       * timeout*4 from the call. Example: timeout 500, bytes from 200 to 900 ms, then quiet, so it
       * stops near 1400 ms, under the 2000 ms cap, and reads everything in one call.
       */
      public byte[] readData(long timeout)// чтение переданной информации (через .read())
       {
        synchronized(ObjLock)
        {
        int counCur;
        byte[] chunk = null;
        if (inStream == null)
          {
          return chunk;
          }
        try
         {
                long clock,clockStart;
                clock=clockStart=System.currentTimeMillis();

                try
                  {
                  while(true)
                    {
                  if (inStream.available() == 0)// данных пока нет: ждём не дольше timeout
                   if(System.currentTimeMillis()-clock>timeout)
                     return chunk;
                   else
                    continue;

                      // ждём, пока поток данных не затихнет на timeout (не дольше timeout*4 всего)
                      counCur=inStream.available();
                      // The quiet timer starts at the first byte and restarts whenever the
                      // available count changes.
                      clock=System.currentTimeMillis();
                          while(true)
                          {
                           // The cap is measured from clockStart, so the wait for the first byte
                           // counts against it.
                           if(System.currentTimeMillis()-clockStart>timeout*4)break;
                           int availableData=inStream.available();
                           if(availableData==counCur)
                             {if((System.currentTimeMillis()-clock)>timeout)break;}
                           else
                            {counCur=availableData;clock=System.currentTimeMillis();}
                          }
                      // The outer loop runs its body once after data appears; this exits it so the
                      // buffered bytes are read.
                      break;
                  }

                final int CanReadCountTotal =inStream.available();
                  if (CanReadCountTotal > 0)
                   {chunk = new byte[CanReadCountTotal];
                      inStream.read(chunk);
                      return chunk;
                   }
                   else
                  return chunk;// данных нет - возвращается null
                 }
                 catch (IOException e)
                 {
                         return null;
                  }


            }
            catch(Exception ex)
             {
               return null;
             }

          }
       }


    /**
     * Does not wait: returns the bytes available right now, or null if there are none or an
     * IOException occurs.
     */
    public byte[] read()
    {
     synchronized(ObjLock)
      {
            byte[] chunk = null;
            try
            {
            final int CanReadCountTotal = inStream.available();
             if (CanReadCountTotal > 0)
              {chunk = new byte[CanReadCountTotal];
               inStream.read(chunk);
              }
            }
           catch (IOException ioe)
            {
             return null;
            }
            return chunk;
       }
    }

     /**
      * Not locked, and unlike read it passes an IOException to the caller.
      */
     public int available()throws IOException
        {
         return inStream.available();
        }

    /**
     * Settings string layout: index 0 bits per char, 1 stop bits, 2 first letter of the parity, 3
     * auto CTS, 4 auto RTS. Any string containing "71n" is refused, and a string shorter than five
     * chars throws inside the try and yields false. Example: port 1, speed 5, "81n00" matches the
     * defaults and returns true without reopening.
     */
    public boolean Proverka_I_Pereinit_COM_PORTA(byte Nomer,byte Speed,String OtherPar,boolean EK_260)
     {
     char[] PAR;
      if(OtherPar.indexOf("71n")!=-1)return false;

      try
        {
       PAR=OtherPar.toCharArray();
       IS_EK260=EK_260;

     if((NOMER_PORTA==Nomer)&&
     (SKOROST_COM_PORTA==Speed)&&
     (BITS_PER_CHAR==PAR[0])&&
     (STOP_BITS==PAR[1])&&
     (PARITY.charAt(0)==PAR[2])&&
     (AUTO_CTS==PAR[3])&&
     (AUTO_RTS==PAR[4])
        )return true;// конфигурация com-порта не изменилась, переоткрывать не нужно


      NOMER_PORTA=Nomer;
      // Each setting is normalized: port 0 or 1, else 1; bits '7' or '8', else '8'; stops '1' or
      // '2', else '1'; parity 'e', 'n' or 'o', else "none"; CTS and RTS '0' or '1', else off.
      // Speed is stored as given, and SkorostToSpeed falls back to 9600.
      switch(NOMER_PORTA){case 0:NOMER_PORTA=0;break;case 1:NOMER_PORTA=1;break;default:NOMER_PORTA=1;}
      SKOROST_COM_PORTA=Speed;
      BITS_PER_CHAR=PAR[0];
      switch(BITS_PER_CHAR){case '7':BITS_PER_CHAR='7';break;case '8':BITS_PER_CHAR='8';break;default:BITS_PER_CHAR='8';}

      STOP_BITS = PAR[1];
      switch(STOP_BITS){case '1':STOP_BITS='1';break;case '2':STOP_BITS='2';break;default:STOP_BITS='1';}
      switch(PAR[2]){case 'e':PARITY="even";break;case 'n':PARITY="none";break;case 'o':PARITY="odd";break;default:PARITY="none";}
      AUTO_CTS=PAR[3];
      switch(AUTO_CTS){case '0':cts="off";break;case '1':cts="on";break;default:AUTO_CTS='0';cts="off";}
      AUTO_RTS=PAR[4];
     switch(AUTO_RTS){case '0':rts="off";break;case '1':rts="on";break;default:AUTO_RTS='0';rts="off";}

      strCOM = GetStrCom(); // строка com-порта,по которой открываем com-порт

       // With EK_260 set, RING is raised on the old connection before reopening; if that fails,
       // the method returns false and does not reopen. Both branches wait 2 s after reopening, and
       // a true result does not show that the open succeeded, because Init_AT_COM only logs its
       // failures.
       if(IS_EK260==true)
        {
         if(SetRing()==false) // поднимаем линию RING
         return false;
         Init_AT_COM();
         Thread.sleep(2000);
        }
       else
        {
         Init_AT_COM();
         Thread.sleep(2000);
        }
       }
     catch(Exception ex)
      {
         return false;
      }
    return true;
  }

    /**
     * Raises RING on the current connection, waits 50 ms, then succeeds only if DTR reads high; a
     * null connection or any exception gives false.
     */
    private boolean SetRing()
   {
     try{
         CommConnectionControlLines ccControlLines=(CommConnectionControlLines)commConn;
         ccControlLines.setRING(true);
         Thread.sleep(50);
         if(ccControlLines.getDTR()==false)return false;
        }
      catch(Exception ex)
        {return false;}
     return true;
   }

  /**
   * Clears RING on the current connection; only an IOException is turned into false.
   */
  public boolean DiscardRing()
  {
     try{
         CommConnectionControlLines ccControlLines=(CommConnectionControlLines)commConn;
         ccControlLines.setRING(false);
        }
      catch(IOException ex)
        {return false;}
     return true;
  }


  /**
   * Maps indices 0 to 9 to baud rates from 300 to 115200, for example 7 to "38400"; any other
   * value gives "9600".
   */
  private String SkorostToSpeed(int Skorost)
    {
      switch(Skorost)
       {
        case 0:return "300";
        case 1:return "600";
        case 2:return "1200";
        case 3:return "2400";
        case 4:return "4800";
        case 5:return "9600";
        case 6:return "19200";
        case 7:return "38400";
        case 8:return "57600";
        case 9:return "115200";
       }
      return "9600";
    }

  /**
   * With the default fields this builds
   * "comm:com1;baudrate=9600;bitsperchar=8;stopbits=1;parity=none;autocts=off;autorts=off;blocking=on".
   */
  private String GetStrCom()
   {
   return "comm:com"+NOMER_PORTA+";baudrate="+SkorostToSpeed(SKOROST_COM_PORTA)+";bitsperchar="+BITS_PER_CHAR+";stopbits="+
   STOP_BITS+";parity="+PARITY+";autocts="+cts+";autorts="+rts+";blocking=on";
   }

}
