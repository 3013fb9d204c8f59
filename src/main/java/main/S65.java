/*
 * Runs the modem application: startApp builds the configuration, watchdog, settings SMS timer, COM
 * port, AT command channel and dial-up bridge, then starts run on its own thread. run keeps one
 * TCP channel to the dispatch server. It pings the module with AT every TimePingModem minutes,
 * connects when no socket is open (as a client to IP1 and then IP2, or through a listener in
 * server mode), and otherwise services the open socket. Each connection gets a reader thread that
 * answers server requests 0x80, 0x82 and 0x84 through the COM port, while run sends the queued
 * input changes. Both write through Otpravit, which locks Izmeneniya so their frames never
 * interleave.
 */
package main;

import ComPort.Com_Port;

import Opros_Po_Dozvonu.OPD;

import RalteBex.AT_Comanda;

import VALNENOR.AT_List;

import com.renvotro.Logger;
import com.renvotro.Utils;
import com.renvotro.Watch_DOG;
import com.renvotro.cfg.Config;
import com.renvotro.command.CommandM4;
import com.renvotro.command.CommandPort;
import com.renvotro.gsm.GsmUtils;
import com.renvotro.sms.SmsConfig;
import com.renvotro.sms.SmsReceiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.midlet.MIDlet;

// главный класс модема: запуск, канал TCP до сервера опроса, передача изменений входов GPIO

public class S65 extends MIDlet implements Runnable
{
 public Config Cfg;
 public Com_Port CPort;
 public AT_Comanda ATC;
 public AT_List ATL;
 /**
  * Public and volatile, so a read on another thread sees the value Nachat or Zakryt last set.
  */
 public volatile boolean Ch_TCP=false;// есть ли канал TCP до сервера

 private Timer SmsTimer;
 /**
  * Created on the first Podkluchit in server mode; from then on Podkluchit only polls it for a
  * pending client.
  */
 private TcpListener Listener=null;// сервер в режиме srvmode
 private SocketConnection Soed=null;// текущее соединение с сервером
 private InputStream Vhod;// поток запросов сервера
 private OutputStream Vyhod;
 private Thread Chtenie;// поток чтения запросов сервера
 private long Nachalo;// время начала соединения
 /**
  * Obmen compares it, times 1000, with elapsed milliseconds; e.g. 1800 closes the channel after 30
  * minutes.
  */
 private long Predel;// предельное время соединения в секундах (0 - без предела)
 private volatile boolean Stop=false;
 /**
  * Filled by ADD_Change_Input and drained head first by Obmen; it is also the lock for every write
  * to Vyhod.
  */
 private final Vector Izmeneniya=new Vector();// очередь изменений входов

  protected void startApp()
    {
     Logger.LogOutEnable();
     Cfg=new Config();

     Cfg.WD=new Watch_DOG();
     Cfg.WD.start();

     Cfg.PRODUCT_VERSION=getAppProperty("MIDlet-Version");
     Cfg.Imey=GsmUtils.getIMEI();
     // A failing init is only logged, and startup goes on.
     try{GsmUtils.init();}catch(Exception ex){Logger.debugExept("GsmUtils.init",ex);}

     SmsTimer=new Timer();
     SmsTimer.schedule(new SmsConfig(Cfg),60000,60000);// SMS с настройками: проверка раз в минуту
     new SmsReceiver(Cfg).ReadOffLineSms();

     CPort=new Com_Port();
     ATC=new AT_Comanda(Cfg.csd);
     ATL=new AT_List(CPort,ATC.GetATCommand(),this);
     ATC.addListener(ATL);

     if(Cfg.Input_GPIO)Init_GPIO();

     ATL.OprD=new OPD(CPort,ATC,Cfg);
     ATL.OprD.start();

     // The TCP channel loop runs on its own thread, so startApp returns.
     new Thread(this).start();
    }

  protected void pauseApp()
    {
    }

  protected void destroyApp(boolean unconditional)
    {
     // Stop ends run's loop at its next pass.
     Stop=true;
     if(SmsTimer!=null)SmsTimer.cancel();
     if(Listener!=null)Listener.stopListen();
     Zakryt();
     if(CPort!=null)CPort.Close();
     if(ATC!=null)ATC.Close();
    }

  private void Init_GPIO()// входы GPIO: порт из пинов GPIO_INPUT с уведомлением об изменениях
    {
     ATC.SendAtLog("AT^SPIO=1\r");
     StringBuffer Piny=new StringBuffer();
     for(int i=0;i<Cfg.GPIO_INPUT.length;i++)
      {
       // The command gets each configured number minus one, e.g. input 3 is sent as 2, while the
       // port list below names it GPIO3.
       ATC.SendAtLog("AT^SCPIN=1,"+(Cfg.GPIO_INPUT[i]-1)+",0\r");
       if(i>0)Piny.append(",");
       Piny.append("GPIO").append(Cfg.GPIO_INPUT[i]);
      }
     // For inputs 1,2,3 the list is GPIO1,GPIO2,GPIO3, so the port groups the pins in that order.
     String Otvet=ATC.send("AT^SCPORT=\""+Piny+"\"\r");
     int pos=Otvet.indexOf("^SCPORT:");
     // Without the ^SCPORT: prefix in the reply, no port id is known and polling is never switched
     // on.
     if(pos==-1)return;
     // The id is the text between the 8-character prefix and the next CRLF; e.g. a reply of
     // ^SCPORT: 0 gives 0.
     int Port_Id=Integer.parseInt(Otvet.substring(pos+8,Otvet.indexOf("\r\n",pos)).trim());
     ATL.Changed_Port(Port_Id);
     ATC.SendAtLog("AT^SCPOL=1,"+Port_Id+"\r");
    }

  public void ADD_Change_Input(String Value)// изменение входов: в очередь на отправку серверу
    {
     int Znach=Integer.parseInt(Value.trim());
     // XOR with one bit per input flips exactly those bits; with three inputs the mask is 7, so a
     // raw 5 becomes 2.
     if(Cfg.Invert_In_GPIO)Znach^=(1<<Cfg.GPIO_INPUT.length)-1;
     // Kept as decimal text, which Obmen sends as di=<value>!.
     Izmeneniya.addElement(Integer.toString(Znach));
    }

  public void run()// поток канала TCP
    {
     // Ping starts at now, so the first module ping comes a full TimePingModem minutes after the
     // thread starts.
     long Ping=System.currentTimeMillis();
     while(!Stop)
      {
       // The watchdog is kicked on every pass, including passes spent waiting to reconnect.
       Cfg.WD.kick();
       try
        {
         // reStart is set by a restart settings item; the module restarts and the MIDlet reports
         // itself destroyed, which ends this thread.
         if(Cfg.reStart)
          {
           GsmUtils.restartModule();
           notifyDestroyed();
           return;
          }
         // TimePingModem is in minutes, e.g. 5 gives a ping every 300000 ms. A reply without OK
         // only counts an error and leaves the channel as it is.
         if(System.currentTimeMillis()-Ping>=Cfg.TimePingModem*60000L)
          {
           Ping=System.currentTimeMillis();
           Cfg.PingModemCount++;
           if(ATC.send("AT\r").indexOf("OK")==-1)Cfg.StatPingErrCount++;
          }
         // With an open socket each pass services it; otherwise a failed connect attempt waits 10
         // s before the next one.
         if(Soed!=null)Obmen();
         else if(!Podkluchit())Thread.sleep(10000);
        }
       catch(Exception ex)
        {
         // Any exception from a pass closes the current connection, so the next pass reconnects.
         Logger.debugExept("Kanal TCP",ex);
         Zakryt();
        }
      }
    }

  private boolean Podkluchit() throws Exception// подключение к серверу: false - подождать и повторить
    {
     // Once the listener exists in server mode, each pass waits 500 ms and accepts at most one
     // pending client; returning true skips the 10 s wait.
     if(Cfg.serverMode&&Listener!=null)
      {
       Thread.sleep(500);
       if(Listener.Pending())Nachat(Listener.AcceptClient(),Cfg.ip_1_time_cfg);
       return true;
      }
     // Without network registration nothing is tried, and RegErr counts these passes.
     if(!GsmUtils.isDevGsmRegistered())
      {
       Cfg.RegErr++;
       return false;
      }
     // Clearing reConnect here means a reconnect asked for before this point is served by this
     // attempt.
     Cfg.reConnect=false;
     // Server mode uses its own APN; the user, password and DNS are shared with client mode.
     ATC.SendAtLog("AT^SJNET=\"GPRS\",\""+(Cfg.serverMode?Cfg.SrvAPN:Cfg.APN)+"\",\""+Cfg.UserName+"\",\""+Cfg.UserPassword+"\",\""+Cfg.DNS+"\",0\r");
     if(Cfg.serverMode)
      {
       Listener=new TcpListener("socket://:"+Cfg.IP1.substring(Cfg.IP1.lastIndexOf(':')+1));
       Listener.start();
       return true;
      }
     if(Soedinit(Cfg.IP1,Cfg.ip_1_time_cfg))return true;
     // IP2 is tried only when IP1 fails and TWO_IP is set; each address has its own time limit.
     return Cfg.TWO_IP&&Soedinit(Cfg.IP2,Cfg.ip_2_time_cfg);
    }

  private boolean Soedinit(String IP,long Limit)
    {
     try
      {
       // A failure is only counted and logged; Podkluchit decides whether IP2 is tried.
       Nachat((SocketConnection)Connector.open("socket://"+IP),Limit);
       Cfg.StatConnectCount++;
       return true;
      }
     catch(Exception ex)
      {
       Cfg.StatConnectError++;
       Logger.debugExept("Connect "+IP,ex);
       return false;
      }
    }

  private void Nachat(SocketConnection sc,long Limit) throws IOException// начало обмена по соединению
    {
     // The final local keeps the reader thread on this connection's stream even after a later
     // connection replaces the Vhod field.
     final InputStream Vhod=sc.openInputStream();
     this.Vhod=Vhod;
     Vyhod=sc.openOutputStream();
     Soed=sc;
     Nachalo=System.currentTimeMillis();
     Predel=Limit;
     Ch_TCP=true;
     Cfg.servConnected=1;
     Logger.debug("TCP connected");
     Chtenie=new Thread()
      {
       public void run()
        {
         Zaprosy(Vhod);
        }
      };
     // Obmen watches this thread, and the connection is closed once it ends.
     Chtenie.start();
    }

  private void Zaprosy(InputStream Vhod)// запросы сервера, пока он не закроет соединение
    {
     byte[] Bufer=new byte[2506];// ответ 0x83: до 2500 байт и заголовок
     DataInputStream Zapros=new DataInputStream(Vhod);// запрос читается целиком: заголовок, затем его длина
     try
      {
       // Each request starts with a one-byte code; end of stream ends the loop and the thread.
       while(Zapros.read(Bufer,0,1)>0)
        {
         int Dlina=0;
         switch(Bufer[0])
          {
           // The body length comes from header bytes 6 and 7; e.g. the request 80 01 05 01 00 64
           // 00 02 11 22 has 00 02 there and a two-byte body.
           case (byte)0x80:Zapros.readFully(Bufer,1,7);Zapros.readFully(Bufer,8,Utils.ByteToInt(Bufer[6],Bufer[7]));Dlina=CommandPort.Commanda_80(Bufer,CPort);break;
           case (byte)0x82:Zapros.readFully(Bufer,1,8);Zapros.readFully(Bufer,9,Utils.ByteToInt(Bufer[7],Bufer[8]));Dlina=CommandPort.Commanda_82(Bufer,CPort,Cfg.PortReq);break;
           case (byte)0x84:Zapros.readFully(Bufer,1,6);Zapros.readFully(Bufer,7,Utils.ByteToInt(Bufer[6],Bufer[5])+2);Dlina=CommandM4.Comanda_84(Bufer,CPort);break;
          }
         // A zero length, from an unknown first byte or a command returning 0, sends nothing, and
         // the next byte is read as a new request.
         if(Dlina>0)Otpravit(Bufer,Dlina);
        }
      }
     catch(Exception ex)
      {
       Logger.debugExept("Zaprosy",ex);
      }
    }

  private void Otpravit(byte[] Dannye,int Dlina) throws IOException
    {
     // Replies from the reader thread and di= frames from run take the same lock, so they reach
     // the stream whole.
     synchronized(Izmeneniya)
      {
       Vyhod.write(Dannye,0,Dlina);
       Vyhod.flush();
      }
    }

  private void Obmen() throws Exception// обслуживание открытого соединения
    {
     // This pause sets how often queued changes are sent and the limits are checked.
     Thread.sleep(200);
     while(Izmeneniya.size()>0)
      {
       // The head is removed only after it is sent, so if sending throws the change stays queued
       // for the next connection.
       byte[] di=("di="+Izmeneniya.elementAt(0)+"!").getBytes();
       Otpravit(di,di.length);
       Izmeneniya.removeElementAt(0);
      }
     // The channel closes when the reader thread has ended, when reConnect is set, or after Predel
     // seconds; the next run pass reconnects.
     if(!Chtenie.isAlive()||Cfg.reConnect||(Predel>0&&System.currentTimeMillis()-Nachalo>=Predel*1000))
      {
       Cfg.reConnect=false;
       Zakryt();
      }
    }

  private void Zakryt()// закрыть соединение с сервером
    {
     // Each close is tried on its own, so one failure does not skip the others.
     try{if(Vhod!=null)Vhod.close();}catch(Exception ex){};
     try{if(Vyhod!=null)Vyhod.close();}catch(Exception ex){};
     try{if(Soed!=null)Soed.close();}catch(Exception ex){};
     // Logged only when a socket was open, so repeated calls stay quiet.
     if(Soed!=null)Logger.debug("TCP disconnected");
     Soed=null;
     Ch_TCP=false;
     // Cfg is null when destroyApp runs before startApp.
     if(Cfg!=null)Cfg.servConnected=0;
    }
}
