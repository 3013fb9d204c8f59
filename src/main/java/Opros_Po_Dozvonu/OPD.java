package Opros_Po_Dozvonu;

import ComPort.Com_Port;

import RalteBex.AT_Comanda;

import com.renvotro.Logger;
import com.renvotro.cfg.Config;

import java.io.InputStream;
import java.io.OutputStream;

// опрос по дозвону: входящий вызов CSD соединяется с COM-портом счётчика

public class OPD extends Thread
{
 private Com_Port CPort;
 private AT_Comanda ATC;
 private Config Cfg;
 private volatile boolean Svyaz=false;// есть ли соединение по дозвону

  public OPD(Com_Port CPort,AT_Comanda ATC,Config Cfg)
    {
     this.CPort=CPort;
     this.ATC=ATC;
     this.Cfg=Cfg;
    }

  public void run()
    {
     while(true)
      {
       try
        {
         if(Cfg.csd&&ATC.getRING())Dozvon();
         Thread.sleep(500);
        }
       catch(Exception ex)
        {
         Logger.debugExept("OPD",ex);
        }
      }
    }

  private void Dozvon()// ответ на вызов: COM-порт по DOZVON_SETTINGS, ATA, обмен, ATH
    {
     String S=CPort.DOZVON_SETTINGS;
     boolean EK_260=S.charAt(7)=='1';// корректор EK260: поднимаем ему RING
     if(!CPort.Proverka_I_Pereinit_COM_PORTA((byte)(S.charAt(0)-'0'),(byte)(S.charAt(1)-'0'),S.substring(2,7),EK_260))
      {
       Logger.debug("OPD COM-port not ready "+S);
       return;
      }
     String Otvet=ATC.send("ATA\r");
     if(Otvet.indexOf("CONNECT")!=-1)Most();
     ATC.breakConnection();
     ATC.send("ATH\r");
     if(EK_260)CPort.DiscardRing();
    }

  private void Most()// обмен данными вызова с COM-портом, пока вызывающий не положит трубку
    {
     final InputStream Vhod=ATC.getDataInputStream();
     OutputStream Vyhod=ATC.getDataOutputStream();
     Svyaz=true;
     new Thread()
      {
       public void run()
        {
         byte[] Bufer=new byte[256];
         try
          {
           int n;
           while((n=Vhod.read(Bufer))>0)CPort.write(Bufer,0,n);
          }
         catch(Exception ex){}
         Svyaz=false;
        }
      }.start();
     try
      {
       while(Svyaz)
        {
         byte[] Dannye=CPort.read();
         if(Dannye!=null)Vyhod.write(Dannye);
         else Thread.sleep(20);
        }
      }
     catch(Exception ex)
      {
       Logger.debugExept("OPD Most",ex);
      }
     Svyaz=false;
    }

  public void Razryv()// DCD/CONN пропали: вызывающий положил трубку
    {
     Svyaz=false;
    }
}
