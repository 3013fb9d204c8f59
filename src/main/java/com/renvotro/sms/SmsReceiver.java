/*
 * Handles incoming SMS on its own AT_Comanda channel by reacting to new-message indications rather
 * than polling. The constructor registers a listener and switches the modem to text mode with
 * new-message indications. Each "+CMTI" event reads and deletes the named message through
 * getSmsContent. decodeSmsContent then extracts the "!!...!!!" block, runs it through
 * Cfg.Obrabotat_SMS_Config and replies to Cfg.tel with SendSms. ReadOffLineSms handles a message
 * that is already stored, and SendSmsPdu sends a prepared PDU before restoring text mode. Failures
 * are logged and end in false or an early return.
 */
package com.renvotro.sms;

import RalteBex.AT_Comanda;

import com.renvotro.Logger;
import com.renvotro.cfg.Config;
import com.siemens.icm.io.ATCommandListener;

public class SmsReceiver {
    
    private final Config Cfg;
    private AT_Comanda atc;
    public SmsReceiver(Config Cfg)
    { 
        Logger.debug("SmsReceiver statr");
        this.Cfg=Cfg;
        
       
        try {
            atc = new AT_Comanda(false);
            
            
            ATCommandListener listener = new ATCommandListener(){
             public void RINGChanged(boolean SignalState){ Logger.debug("Listener RINGChanged state="+SignalState);}
             public void DSRChanged(boolean SignalState){}
             public void DCDChanged(boolean SignalState){}
             public void CONNChanged(boolean SignalState){ Logger.debug("Listener CONNChanged state="+SignalState);}
                                     
             public void ATEvent(String Event) {
                             Logger.debug("Listener ATEvent Event="+Event);
                             // Only events containing "+CMTI" trigger a read; the other callbacks
                             // just log or ignore the signal state.
                             if(Event.indexOf("+CMTI")>=0){
                             String content = getSmsContent(Event, true);
                             if (content != null) {
                             Logger.debug("Sms content: " + content);
                             decodeSmsContent(content);
                             }
                             else {
                             Logger.debug("Sms content: null");
                             }
                             }
                   }
            };
            atc.addListener(listener);
            Logger.debug("sms cfg start");
            atc.SendAtRespLog("at+cmgf=1\r");
            // With at+cnmi=2,1 the modem stores each new message and announces its slot in an
            // unsolicited +CMTI line, which reaches ATEvent above.
            atc.SendAtRespLog("at+cnmi=2,1\r");           
            Logger.debug("sms cfg end");    
        } catch(Exception ex) {
            Logger.debugExept("SmsConfig Exception=", ex);
        }
    }
    /**
     * Takes everything after the first comma as the slot index, so an event like +CMTI: "MT",5
     * yields "5" for both the read and the delete. Returns the raw read response, or null if the
     * read throws.
     */
    private String getSmsContent(String event, boolean deleteSms) {
          // Text mode is set again before every read so the message comes back as text.
          atc.send("AT+CMGF=1\r");

          int idx = event.indexOf(",");
          String sms_positionInMemory = event.substring( (idx+1));
          Logger.debug("getSmsContent: smsPos " + sms_positionInMemory);

          String contentOfSms=null;
          try {
          String response = atc.send("AT+CMGR="+sms_positionInMemory+"\r");
          Logger.debug("getSmsContent: "+ response);
          contentOfSms=response;
          // With deleteSms true, the slot is freed right after reading, whatever the message
          // holds.
          if (deleteSms) {
          response = atc.send("AT+CMGD="+sms_positionInMemory+"\r");
          Logger.debug("deleteSms: "+ response);
          }
          } catch (Exception e)
          {Logger.debugExept("getSmsContent", e) ;      }
          return contentOfSms;
          }
    private void decodeSmsContent(String cont) {
             int Pos = cont.indexOf("!!");
            int Pos2 = cont.indexOf("!!!",Pos+2);
            // Cfg.SmsCount grows by 1 for a message without a command block and by 100 for one
            // with it, so both kinds add to the same number.
            if(Pos==-1 || Pos2==-1)  { Logger.debug("Sms READ No CMD"); 
                Cfg.SmsCount+=1;    return;
            }
            Cfg.SmsCount+=100;            
            String res = cont.substring(Pos-1,Pos2+3);
            
            
            res = Cfg.Obrabotat_SMS_Config(res,false);
            res = res.trim();
            if(res.length()<=4) return; // обработка SMS
            // Here the reply number must be longer than ten characters, a stricter limit than the
            // six used in ReadOffLineSms.
            if(Cfg.tel.length()<=10) return; //  слишкрм короткий для SMS  
            SendSms(res,Cfg.tel);
          }
    /**
     * The first command names the recipient and the second sends the text ended by character 26
     * (Ctrl-Z); returns true only when the final reply contains OK.
     */
    public boolean SendSms(String message,  String receiver ) {

        try {
            
        String response = atc.send("AT+CMGS=\"" + receiver + "\"\r");
        Logger.debug("Sms Send 1 "+response);
        response = atc.send(message +(char)26);
        Logger.debug("Sms Send 2 " +response);
        if (response.indexOf("OK")!= -1) {
        return true; }
        Logger.debug("Sms Send Error");
        return false;
        } catch (Exception ex) {
        Logger.debugExept("Sms Send Error", ex);
        return false; }

    }
     /**
      * lenSend goes unchanged into the CMGS length argument, and message is sent as given. The
      * finally block restores text mode after success, failure or exception, so later text-mode
      * sends keep working.
      */
     public boolean SendSmsPdu( String lenSend,  String message) {

        String response = "";
        try {
        response = atc.send("AT+CMGF=0\r");
        Logger.debug("SendSmsPdu  CMGF=0 "+response);            
        response = atc.send("AT+CMGS=" + lenSend + "\r");
        Logger.debug("SendSmsPdu  CMGS "+response);
        response = atc.send(message +(char)26);
        Logger.debug("SendSmsPdu  messasge="+response);
        if (response.indexOf("OK")!= -1) {
        return true; }
        Logger.debug("SendSmsPdu Error");
        return false; 
        }catch (Exception ex) { Logger.debugExept("SendSmsPdu Error", ex); return false; }
        finally { response = atc.send("AT+CMGF=1\r");  Logger.debug("SendSmsPdu  CMGF=1 "+response);   }
     
    }
    public void ReadOffLineSms()
    { 
        String res ="";
         try { 
            // Lists all stored messages but acts only on the first +CMGL entry; Pos+=7 skips
            // "+CMGL: ", so a listing starting "+CMGL: 3," gives slot 3.
            res = atc.SendAtRespLog("at+cmgl=\"ALL\"\r");  
            if(res.indexOf("OK")<0) return;
            int Pos = res.indexOf("+CMGL:");
            if (Pos<0) return;
            Pos+=7;
            int Pos2 = res.indexOf(",",Pos);
            
            int Nomer_SM  = Integer.parseInt(res.substring(Pos,Pos2));
            
            
            Cfg.tel="";
                 
                res = atc.SendAtRespLog("at+CMGR="+Nomer_SM+"\r");
                 // The message is deleted before its reply is checked, so an unreadable or
                 // command-less message is still removed.
                 atc.SendAtRespLog("at+CMGD="+Nomer_SM+"\r");
                Logger.debug("Sms READ "+res);
                if(res.indexOf("OK")<0) {Logger.debug("Sms READ no ansver  at+CMGR="+Nomer_SM); return;}
                if(res.indexOf("+CMGR: 0",0)>-1)  { Logger.debug("Sms READ error +CMGR: 0,,0  "); return;}
                Pos = res.indexOf("\",\"");
                Pos2 = res.indexOf("\",,\"");
                if(Pos==-1 || Pos2==-1) { Logger.debug("Sms READ parse 1 ");  return;}
                // разбираем текст SMSки на блоки
                Pos = res.indexOf("!!");
                Pos2 = res.indexOf("!!!",Pos+2);
                if(Pos==-1 || Pos2==-1) { Logger.debug("Sms READ No CMD");    return;}

            
            res = res.substring(Pos-1,Pos2+3);
            
            
            res = Cfg.Obrabotat_SMS_Config(res,false);
            res = res.trim();
            if(res.length()<=4) return; // обработка SMS
            if(Cfg.tel.length()<6) return; // короткий для SMS  
            SendSms(res,Cfg.tel);
           
             
         }
            catch(Exception e){Logger.debugExept("ReadSMS ", e );}
    }
}
