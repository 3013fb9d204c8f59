/*
 * Configures the modem's SMS handling once at construction and, when scheduled as a TimerTask,
 * polls message storage for command messages and answers them. Init sends a fixed sequence of
 * setup commands through the shared SynchronizedAtCommand and stops at the first reply lacking OK.
 * Each run reads the storage counts, then walks the slots, reading and deleting each message. It
 * extracts the text from "!!" to "!!!", passes it to Cfg.Obrabotat_SMS_Config, and sends a long
 * enough result to Cfg.tel through SendSMS. Errors are logged or swallowed and never propagated.
 */
package com.renvotro.sms;

import com.renvotro.Logger;
import com.renvotro.cfg.Config;
import com.renvotro.gsm.SynchronizedAtCommand;
import com.siemens.icm.io.ATCommandFailedException;

import java.util.TimerTask;

public class SmsConfig  extends TimerTask {
    
    private final Config Cfg;
    private SynchronizedAtCommand ATC =null;
    /**
     * If getInstance throws, ATC stays null and Init is skipped; later runs then fail on ATC and
     * are silently caught.
     */
    public SmsConfig(Config Cfg)
    { 
        this.Cfg=Cfg;
        try {
            ATC = SynchronizedAtCommand.getInstance();
            Init();
            
        } catch(IllegalStateException ex) {
            Logger.debugExept("SmsConfig", ex);
        }
        catch (ATCommandFailedException ex) {
            Logger.debugExept("SmsConfig",  ex);
        }
    }
    /**
     * Returns 1 when all eight commands answer OK, otherwise 0 with the failing command and its
     * reply logged; an empty reply from SendAtRespLog also counts as a failure.
     */
    public int Init()
    {
        try{
        String cmd = "at+cnmi=2,0,0,0,1\r";
        String res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;}        
        cmd = "at^smgo=1\r";
        res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;}                
        cmd = "AT+CPMS=\"MT\",\"MT\",\"MT\"\r";
        res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;} 
        cmd = "at^ssmss=1\r";
        res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;} 

        cmd = "at^sm20=1,0\r";
        res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;} 
        
        cmd = "at+cmgf=1\r";
        res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;} 
        
        cmd = "at+csdh=0\r";
        res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;} 
        
        cmd = "at+csmp=49,167,0,0\r";
        res = ATC.SendAtRespLog(cmd);
        if(res.indexOf("OK")<0) {  Logger.debug("InitSMS Error At="+cmd+" Res"+res); return 0;} 
             
           Logger.debug( "InitSMS Ok");
            return 1;
        
        }catch(Exception ee){    return 0; }
     
    }    
    boolean SendSMS(String SmS,String Num_Dispetchera )
    { 
            try{
                // The ">" prompt means the modem is waiting for the message text; without it
                // nothing more is sent and false is returned.
                String ResulTAT = ATC.SendAtRespLog("at+CMGS=\"" + Num_Dispetchera + "\"\r");
                if(ResulTAT.indexOf(">")!=-1)
                {
                     // Character 26 is Ctrl-Z, which ends the text and tells the modem to send it.
                     char Conec_SMS=26;
                      ResulTAT = ATC.SendAtRespLog(SmS +Conec_SMS);
                     if(ResulTAT.indexOf("OK")!=-1)
                     {
                         return true;
                     }
                }
                Logger.debug("Sms Send Ok "+Num_Dispetchera+"  "+SmS);
            }catch(Exception ex){Logger.debugExept("Sms Send Error",  ex);}
        return false;
     }
     public void run()  
    { 
        String res ="";
         try { 
             res = ATC.SendAtRespLog("at^SLMS\r");  
            if(res.indexOf("OK")<0) return;
            int Pos = res.indexOf("MT");
            if (Pos<0) return;
            // Skips "MT" plus the two characters after it; for a reply containing MT",25,3
            // followed by CRLF, MAX_SM parses as 25 and USED_SM as 3.
            Pos+=4;
            int Pos2 = res.indexOf(",",Pos);
            
            int MAX_SM  = Integer.parseInt(res.substring(Pos,Pos2));
            int Pos3 = res.indexOf("\r\n",Pos);
            
            int USED_SM  = Integer.parseInt(res.substring(Pos2+1,Pos3));
            
            // Cfg.tel is cleared so a reply goes out only when it holds at least six characters
            // after processing.
            Pos3 = 0; Cfg.tel="";
            while(Pos3<MAX_SM+1) 
            { Pos3++;
                // The walk stops early once USED_SM reaches zero, and only slots that held a
                // command block lower it.
                if(USED_SM==0) return;
                res = ATC.SendAtRespLog("at+CMGR="+String.valueOf(Pos3)+"\r");
                // Each slot is deleted right after being read, before any check, so messages
                // without a command block are discarded too.
                ATC.SendAtRespLog("at+CMGD="+String.valueOf(Pos3)+"\r");
                if(res.indexOf("OK")<0) continue;
                if(res.indexOf("+CMGR: 0",0)>-1)continue;

                Pos = res.indexOf("\",\"");
                Pos2 = res.indexOf("\",,\"");
                if(Pos==-1 || Pos2==-1) continue;
                // разбираем текст SMSки на блоки
                Pos = res.indexOf("!!");
                Pos2 = res.indexOf("!!!",Pos+2);
                if(Pos==-1 || Pos2==-1) continue;
            Logger.debug("Получена SMS " +res);
            USED_SM--;
            // Keeps one character before "!!" through the end of "!!!"; for "x!!abc!!!", Pos is 1
            // and Pos2 is 6, giving substring(0,9), the whole nine characters.
            res = res.substring(Pos-1,Pos2+3);
            res = Cfg.Obrabotat_SMS_Config(res,false);
            res = res.trim();
            // Results of four characters or fewer get no reply.
            if(res.length()<=4) continue;
             if(Cfg.tel.length()<6) continue;
            SendSMS(res,Cfg.tel);
            }           
           
             
         }catch(Exception e){}
    }
}
