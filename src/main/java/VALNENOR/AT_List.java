/*
 * Receives modem events from ATCommand. A "^SCPOL: " report for the pin set by Changed_Port is
 * forwarded to S65 when its Ch_TCP flag is set. A DCD or connection signal going low calls Razryv
 * on the attached OPD, if there is one. RING and DSR changes are ignored.
 */
package VALNENOR;

import ComPort.Com_Port;

import Opros_Po_Dozvonu.OPD;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandListener;

import main.S65;

public class AT_List implements ATCommandListener
{
 public Com_Port CPort;
 int Skorost;
 public ATCommand AAT;
 /**
  * Stays -1 until Changed_Port is called, so events are matched against "^SCPOL: -1" until then.
  */
 public int Port_Pin=-1;
 public boolean POP=false;
 private boolean CreatePotok=false;
 public OPD OprD=null;
 private S65 S_65;

  public AT_List(Com_Port CPort,ATCommand AAT,S65 S_65)
    {
     this.CPort=CPort;
     this.AAT=AAT;
     this.S_65=S_65;
    }

  public void ATEvent(String Event)
    {
      if(Event.indexOf("^SCPOL: "+Port_Pin)!=-1)
       {
       try
        {
        if(S_65.Ch_TCP)
         {
          // Forwards the text between the first comma and the first CRLF at or after index 4:
          // "^SCPOL: 3,1\r\n" gives "1". Any parsing exception is ignored.
          int pos=Event.indexOf(",");pos++;
          S_65.ADD_Change_Input(Event.substring(pos,Event.indexOf("\r\n",4)));
         }
        }
       catch(Exception ex){}
       }
    }

  public void RINGChanged(boolean SignalState)
    {
     return;
    }

  public void DCDChanged(boolean SignalState)
    {
     if(!SignalState&&OprD!=null)OprD.Razryv();
    }

  public void Changed_Port(int Port_Pin)
    {
      this.Port_Pin=Port_Pin;
    }
  
  public void DSRChanged(boolean SignalState)
    {
     return;
    }

  public void CONNChanged(boolean SignalState)
    {
     if(!SignalState&&OprD!=null)OprD.Razryv();
    }

}
