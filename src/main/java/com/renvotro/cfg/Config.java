/*
 * Holds the device settings as public fields, stores them in a text file and applies text commands
 * to them. One format serves both directions: GetAllParam writes !!name=value!...!!!, and
 * Obrabotat_SMS_Config parses that framing, sending name=value entries to SetPar, ? queries to
 * GetPar and entries starting with at to the modem through SetParAT. The constructor calls
 * Load_Param, which either writes defaults to a new file or feeds the stored file back through the
 * parser without a password check. Because parsing ends in Save_Param, every load also rewrites
 * the file.
 */
package com.renvotro.cfg;

import com.renvotro.Logger;
import com.renvotro.Utils;
import com.renvotro.Watch_DOG;
import com.renvotro.gsm.SynchronizedAtCommand;
import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

 public final class Config
{
	 
	 /**
	  * Not assigned in this class; GetPar and SetPar call it for the wd parameter, so it must be
	  * set before that parameter is used.
	  */
	 public Watch_DOG WD;
	 
	 
		/**
		 * File path shared by Load_Param, Save_Param and Delete_File_Config.
		 */
		public String NameFileCfg = "file:///A:/Config_241125.txt";
		/**
		 * Compared with the value of the first pas entry of an incoming message. SetPar has no pas
		 * case, so messages cannot change it.
		 */
		public String Password = "CHANGE_ME";
		/**
		 * Readable and settable as tel but not listed by GetAllParam, so a change never reaches
		 * the file.
		 */
		public String tel = "89000000000";

	 	/**
	 	 * Not set in this class; while it is null, addParam leaves ver out of the saved text.
	 	 */
	 	public String PRODUCT_VERSION;
	 	public String Imey = "None";
		/**
		 * GetPar maps both keepalive and pngsrv to this field; SetPar also accepts pngsvr.
		 */
		public int TimePingServer=9;
		public int TimePingModem=5;
		
		public boolean Sleep = false;
		
		public long ip_1_time_cfg = 0; // время наличия коннекта до ip1
		public long ip_2_time_cfg = 1800; // время наличия коннекта до ip2
		public long time_3g_max = 1800; // время наличия коннекта 3g
		public boolean TWO_IP = true;
		public boolean ip2_3g = false; // используется ли ip2 для 3g
		public boolean csd = true; // использовать ли дозвон
		
		public boolean Input_GPIO = false;
		public boolean Invert_In_GPIO = false;
		
		/**
		 * Set true by SetPar for ip, ip2, ipcfg, ip2cfg, srvapn, sleep and srvmode; this class
		 * never clears it.
		 */
		public boolean reConnect = false; // переконнект при смене настроек
		public boolean reStart = false; // перезапуск при смене настроек
		public boolean otapOn = false; // выполнять ли обновление

			
		/**
		 * Connection state shown by con and stat: -1 no, 0 disconnected, 1 tcp, 3 ok. Any other
		 * value gives Er for con and nothing after Con= for stat.
		 */
		public int servConnected = -1;	    

		public int PortReq = 16;
		
	    public long StatConnectCount = 0;
	    public long StatConnectError = 0;
	    public long StatPingErrCount = 0;
	    public long PingModemCount = 0;
	    public long Time3g = 0;
	    public long Count3g = 0;
	    public long RegErr = 0;
	    public long SmsCount = 0;

	    // ceнсоры
	    public int[] GPIO_INPUT = {1,2,3,4,5,6}; 

	    public String IP1 = "203.0.113.1:9004";
	    public String IP2 = "203.0.113.2:9004";

		public String APN = "internet.beeline.ru";
		public String DNS = "217.118.66.243";
		public String UserName = "beeline";
		public String UserPassword = "beeline";

		public boolean serverMode = false;
		public String SrvAPN = "corp.apn.example";
			
	 public Config(){
			
			Load_Param();
	 }
	    
		/**
		 * Each present value adds name=value!, and the whole text is wrapped in !!...!!, so it
		 * ends in !!! and matches the parser's terminator. Example with only pas=P and ip=A:9
		 * present: !!pas=P!ip=A:9!!!. pas must stay first, because the parser treats the first
		 * entry as the password and applies only the entries after it.
		 */
		public String GetAllParam(){
			
			      
			StringBuffer sb = new StringBuffer();
		    
			sb.append(	"!!");
			addParam(sb,	"pas");
			addParam(sb,	"ip");
			addParam(sb,	"ip2");
			addParam(sb,	"ipcfg");
			addParam(sb,	"ip2cfg");
			addParam(sb,	"csd");
			
			addParam(sb,	"apn");
			addParam(sb,	"nu");
			addParam(sb,	"np");
			addParam(sb,	"dns");
			addParam(sb,	"srvapn");
			addParam(sb,	"di");
			addParam(sb,	"inputgpio");
			addParam(sb,	"invertingpio");

			addParam(sb,	"ver");
			addParam(sb,	"pngmdm");
			addParam(sb,	"pngsrv");
			addParam(sb,	"sleep");
			addParam(sb,	"srvmode");
			addParam(sb,	"portreq");
			
			// если добавлять - добавить объявление в начале и в SetPar
			
			sb.append(	"!!");
			
			return sb.toString();
		}
		/**
		 * Skips any parameter for which GetPar returns null, such as ver before PRODUCT_VERSION is
		 * set.
		 */
		private void addParam(StringBuffer sb, String paramName) {
			String value = GetPar(paramName, null);
			if (value != null) {
				sb.append(paramName).append("=").append(value).append("!");
			}
			
		}
		 public void Load_Param()
		 {
			 try {
		         // Any IOException is swallowed, leaving the field defaults in place.
		         FileConnection fileConnection = (FileConnection) Connector.open(NameFileCfg);
		          
		         if (!fileConnection.exists()){
			          
		             // First run: creates the file and fills it with the current defaults.
		             fileConnection.create();
		           
		             String config = GetAllParam(); // передать все параметры
		           
		             OutputStream outStream = fileConnection.openOutputStream();
			         
		             if (outStream != null){

		             outStream.write(config.getBytes());

		             outStream.flush();

					   outStream.close();
		             }		
			           
		             outStream = null;
			           
		         }else{
			          
		        	 InputStream inStream = fileConnection.openInputStream();
		        	 
		             if(inStream != null){
		            	 
			             // Sizes the buffer from available() and fills it with one read call.
			             byte[] data = new byte[inStream.available()];
			             
			             inStream.read(data);
			             
			             String config =  new String(data);
			             
			             // NoPassword=true skips the pas check. The parse ends in Save_Param,
			             // which rewrites the file just read.
			             Obrabotat_SMS_Config(config,true);
			             
			             inStream.close();
			              
			             inStream = null;
		             }
		         }
		          
		         fileConnection.close();
		          
		         fileConnection = null;
		          
		     } catch (IOException e) {
		          
		         
		     }
			    
		 }
		 
		 
		    public void Save_Param()
		    {
		          
		        try {
		            // Creates the file if it is missing, then writes the whole GetAllParam text;
		            // errors are logged and otherwise ignored.
		            FileConnection fileConnection = (FileConnection) Connector.open(NameFileCfg);
		          
		            if (!fileConnection.exists()){
		                fileConnection.create();
		            }
		              
		             String config = GetAllParam(); // передать все параметры
					   
		             
		             OutputStream outStream = fileConnection.openOutputStream();
			         
		             if (outStream != null){
		            
		             outStream.write(config.getBytes());

		             outStream.flush();

		             outStream.close();
		             }
			           
		             outStream = null;
		              
		            fileConnection.close();
		              
		            fileConnection = null;
		             
		        } catch (IOException e) {
		        	Logger.debugExept("Save_Param",e);
		              
		         
		        }
		    }

		   public String GetPar(String name,String def){
				// Only the name is trimmed, and it is matched case-insensitively. Unknown names
				// return def, which addParam passes as null.
				name = name.trim();
				
				if (name.equalsIgnoreCase("pas"))
					return Password;
			   
				if (name.equalsIgnoreCase("tel"))
					return tel;
			   
				if (name.equalsIgnoreCase("ver"))
					return PRODUCT_VERSION;
				if (name.equalsIgnoreCase("ipcfg") || (name.equalsIgnoreCase("ip1cfg"))) {
					return Long.toString(ip_1_time_cfg);
				}
				if (name.equalsIgnoreCase("ip2cfg"))
					return Long.toString(ip_2_time_cfg);
				
				if (name.equalsIgnoreCase("ip")||(name.equalsIgnoreCase("ip1")))
					return IP1;
				if (name.equalsIgnoreCase("ip2"))
					return IP2;
				
				if (name.equalsIgnoreCase("apn"))
					return APN;
				if (name.equalsIgnoreCase("nu"))
					return UserName;
				if (name.equalsIgnoreCase("np"))
					return UserPassword;
				if (name.equalsIgnoreCase("dns"))
					return DNS;
				
				if (name.equalsIgnoreCase("srvapn"))
					return SrvAPN;
				if (name.equalsIgnoreCase("imey"))
					return Imey;
				if (name.equalsIgnoreCase("keepalive"))
					return Integer.toString(TimePingServer);
				if (name.equalsIgnoreCase("pngmdm"))
					return Integer.toString(TimePingModem);
		   		if (name.equalsIgnoreCase("pngsrv"))
			   		return Integer.toString(TimePingServer);
		   		if (name.equalsIgnoreCase("portreq"))
			   		return Integer.toString(PortReq);
		   			   		
				if (name.equalsIgnoreCase("con")){
					switch (servConnected){
							case -1: return "no";
							case  0: return "discon"; 
							case  1: return "tcp";
							case  3: return "ok";  
					}
					return  "Er";
					
				}
				
				if (name.equalsIgnoreCase("twoip")){
					if (TWO_IP)
						return "on";
					else
						return "off";
				}
				if (name.equalsIgnoreCase("3gip2")){
					if (ip2_3g)
						return "on";
					else
						return "off";
				}
				if (name.equalsIgnoreCase("sleep")){
					if (Sleep)
						return "on";
					else
						return "off";
				}
				
				if (name.equalsIgnoreCase("srvmode")){
					if (serverMode)
						return "on";
					else
						return "off";
				}
				if (name.equalsIgnoreCase("inputgpio")){
					if (Input_GPIO)
						return "on";
					else
						return "off";
				}
				if (name.equalsIgnoreCase("invertingpio")){
					if (Invert_In_GPIO)
						return "on";
					else
						return "off";
				}
				// Joins the array with commas, for example {1,4,7} gives 1,4,7; an empty array
				// gives an empty string.
				if (name.equalsIgnoreCase("di")){
					StringBuffer sb	= new StringBuffer();
					for (int i=0;i<GPIO_INPUT.length;i++){
						if (i == 0)
							sb.append(GPIO_INPUT[i]);
						else{
							sb.append(",");
							sb.append(GPIO_INPUT[i]);
						}
					}
					return 	sb.toString();
				}
				
				if (name.equalsIgnoreCase("dozvon") || (name.equalsIgnoreCase("csd"))){
					if (csd)
						return "on";
					else
						return "off";					
				}
				if (name.equalsIgnoreCase("otap")){
					if (otapOn)
						return "on";
					else
						return "off";					
				}
				
			   // Free and total heap bytes from Runtime, for example f=120000 t=400000.
			   if (name.equalsIgnoreCase("mem")) { 
				   long fm = Runtime.getRuntime().freeMemory();
				   long tm = Runtime.getRuntime().totalMemory();
				   return  "f="+Long.toString(fm)+" t="+Long.toString(tm);
			   }
			   
			   if (name.equalsIgnoreCase("restart")) { 
					if (reStart)
						return "on";
					else
						return "off";

				}
			   
			   if (name.equalsIgnoreCase("wd")) { 
				  
				   return WD.Status();
			   }
			   
			   if (name.equalsIgnoreCase("stat")) { 
				   
			   // Prints the counters in a fixed order, then the connection state after the last
			   // Con=, using the same codes as con except that 0 is shown as dis.
			   String res =  "Con="+StatConnectCount+" Err="+StatConnectError+
						" Ping="+PingModemCount+" Err="+StatPingErrCount+
			   		   " 3gT="+Time3g+" 3gC="+Count3g+" RegErr="+RegErr+" Con=";
				switch (servConnected){
					case -1: res	+= "no";
							 break;
					case  0: res += "dis"; 
						     break;
					case  1: res	 += "tcp";
							 break;
					case  3: res += "ok";  
					 		 break;
				}
			
				return res;
			   }
			   if (name.equalsIgnoreCase("smsc")) {
				   
				   return ""+SmsCount;
				   }
			   
			 	return def;
		   }    
		    
		/**
		 * Matches names case-insensitively without trimming and returns true when the value was
		 * accepted. A numeric field keeps its old value and returns false when parsing fails. A
		 * boolean field becomes true when the lower-cased value contains on, so ON gives true and
		 * off gives false. ver, imey and unknown names return false.
		 */
		public boolean SetPar(String name,String value){

			if (name.equalsIgnoreCase("tel")) {
				tel = value;
				return true;
			}
			
			if (name.equalsIgnoreCase("ver")) {
				return false;
			}
			if (name.equalsIgnoreCase("ipcfg") || (name.equalsIgnoreCase("ip1cfg"))) {
				try {
					// reConnect is set before parsing, so it stays true even when the number is
					// rejected.
					this.reConnect = true;
					this.ip_1_time_cfg = Long.parseLong(value);
					return true;
				} catch (NumberFormatException e) {
		            Logger.debugExept("SetPar name="+name+" value="+value,e);
					return false;
				}
			}
			if (name.equalsIgnoreCase("ip2cfg")){
				try {
					this.reConnect = true;
					this.ip_2_time_cfg = Long.parseLong(value);
					return true;
				} catch (NumberFormatException e) {
		            Logger.debugExept("SetPar name="+name+" value="+value,e);
					return false;
				}
			}
							
			if (name.equalsIgnoreCase("ip")||(name.equalsIgnoreCase("ip1"))) {
				this.reConnect = true;
				IP1 = value;
				return true;
			}
			if (name.equalsIgnoreCase("ip2")) {
				this.reConnect = true;
				IP2 = value;
				return true;
			}
			if (name.equalsIgnoreCase("apn")) {
				APN = value;
				return true;
			}
			if (name.equalsIgnoreCase("nu")) {
				UserName = value;
				return true;
			}
			if (name.equalsIgnoreCase("np")) {
				UserPassword = value;
				return true;
			}
			if (name.equalsIgnoreCase("dns")) {
				DNS = value;
				return true;
			}			
			if (name.equalsIgnoreCase("srvapn")) {
				this.reConnect = true;
				SrvAPN = value;
				return true;
			}
			if (name.equalsIgnoreCase("imey")){
				return false;
			}
			
			if (name.equalsIgnoreCase("keepalive")) {
				try {
					TimePingServer = Integer.parseInt(value);
					return true;
				} catch (NumberFormatException e) {
		            Logger.debugExept("SetPar name="+name+" value="+value,e);
					return false;
				}
			}
			
			if (name.equalsIgnoreCase("pngsvr") || name.equalsIgnoreCase("pngsrv")) {
				try {
					TimePingServer = Integer.parseInt(value);
					return true;
				} catch (NumberFormatException e) {
		            Logger.debugExept("SetPar name="+name+" value="+value,e);
					return false;
				}
			}
			
			if (name.equalsIgnoreCase("pngmdm")) {
				try {
					TimePingModem = Integer.parseInt(value);
					return true;
				} catch (NumberFormatException e) {
		            Logger.debugExept("SetPar name="+name+" value="+value,e);
					return false;
				}
			}
			
			if (name.equalsIgnoreCase("portreq")) {
				try {
					PortReq = Integer.parseInt(value);
					return true;
				} catch (NumberFormatException e) {
		            Logger.debugExept("SetPar name="+name+" value="+value,e);
					return false;
				}
			}
			

			if (name.equalsIgnoreCase("twoip")) {
				TWO_IP = value.toLowerCase().indexOf("on") != -1;
				return true;
				
			}
			
			if (name.equalsIgnoreCase("3gip2")) {
				ip2_3g = value.toLowerCase().indexOf("on") != -1;
				return true;
				
			}
			
			if (name.equalsIgnoreCase("sleep")) {
				this.reConnect = true;
				Sleep = value.toLowerCase().indexOf("on") != -1;
				return true;
				
			}
			if (name.equalsIgnoreCase("srvmode")) {
				this.reConnect = true;
				serverMode = (value.toLowerCase().indexOf("on") != -1);
				return true;
				
			}
			if (name.equalsIgnoreCase("inputgpio")) {
				Input_GPIO = (value.toLowerCase().indexOf("on") != -1);
				return true;
				
			}
			
			// off and on are tested separately: off calls WD.stop and on calls WD.start. The
			// result is true whatever the watchdog replies.
			if (name.equalsIgnoreCase("wd")) {
				if (value.toLowerCase().indexOf("off") != -1) 
					WD.stop();
				if (value.toLowerCase().indexOf("on") != -1) 
					WD.start();
				
				return true;
				
			}
			
			if (name.equalsIgnoreCase("invertingpio")) {
				Invert_In_GPIO = (value.toLowerCase().indexOf("on") != -1);
				return true;
				
			}
			
			if (name.equalsIgnoreCase("di")) {
				Decode_DI(value);
				return true;
				
			}
			
			if (name.equalsIgnoreCase("dozvon") || (name.equalsIgnoreCase("csd"))) {
				csd = (value.toLowerCase().indexOf("on") != -1);
				return true;
				
			}
			if (name.equalsIgnoreCase("otap")) {
				otapOn = (value.toLowerCase().indexOf("on") != -1);
				return true;
				
			}
			
			if (name.equalsIgnoreCase("restart")) {
				// clear forces reStart true and deletes the file. Obrabotat_SMS_Config then skips
				// saving, so the next Load_Param starts from defaults.
				reStart = (value.toLowerCase().indexOf("on") != -1);
				
				if (value.toLowerCase().indexOf("clear") != -1) { // очистить файл настроек
					reStart = true;
					Delete_File_Config();
				}
				
				return true;
				
			}
				
			Logger.debug("Cfg SetPar no find parametr="+name);
		
			return false;
		}

		public void SetParAT(String name,StringBuffer otvet){
		try { 
			// Replaces the first occurrence of the literal text \1B\14 in the command with a caret
			// before sending.
			String FindS = "\\1B\\14";
			int replInd = name.indexOf(FindS);
			if (replInd > -1){
				name = name.substring(0,replInd)+"^"+name.substring(replInd + FindS.length(),name.length());
			}
			
			// Sends the command with a carriage return and skips the echo if the modem returns it.
			// Example: AT+CSQ answered with AT+CSQ\r\r\n+CSQ: 20,99\r\n\r\nOK gives start 7. The
			// text up to OK trims to +CSQ: 20,99, and the reply becomes ++CSQ: 20,99.
			String req = name+"\r";
			String resp = SynchronizedAtCommand.getInstance().send(req);
			int start=0;
		    if (resp.indexOf(req) > -1)
		    	start = req.length();
		    
		    int stop = resp.indexOf("OK");
		    if (stop > -1){
		    	resp = resp.substring(start, stop);
		    	resp = resp.trim();
		    	otvet.append("+");
		    }
		    else{
		    	// Without OK, the whole trimmed response is still returned after a plus sign.
		    	otvet.append("+");
		    	resp = resp.trim();
		    }
		   
		    otvet.append(resp);
				
		}catch (Exception e){
			e.printStackTrace();
			otvet.append("-");
			otvet.append(name);
			
		}	
	}
		
		/**
		 * Parses a comma list such as 2,5 into {2,5}; empty text or an empty split leaves the
		 * array unchanged. The new array is installed before parsing, so 2,x,5 is logged and
		 * leaves {2,0,0}.
		 */
		void Decode_DI(String value){
			try{
				if (value.length() == 0)
					return;
			
			
			Vector vdi = Utils.splitDelimiter(value, ',');
			
			if (vdi.size() <= 0)
				return;
			
			GPIO_INPUT = new int[vdi.size()];
			
			for (int i=0;i<vdi.size();i++)
				 GPIO_INPUT[i] = Integer.parseInt((String)vdi.elementAt(i));
			
			} catch (Exception e){
				Logger.debugExept("Decode_DI "+value,e);
			}
		}
		
	    public void Delete_File_Config(){

			try {
			    // Exceptions are printed and not passed to the caller.
			    FileConnection fconn = (FileConnection)Connector.open(NameFileCfg);
			    fconn.delete();
			    fconn = null;
			    
			  } catch (Exception ioe) {

			    ioe.printStackTrace();
			  }   	
	    	
	    }
	    
		    public String Obrabotat_SMS_Config(String SMS_ka, boolean NoPassword)
		    {
		        StringBuffer otvet = new StringBuffer();
		        
		        try{
				
        		if (SMS_ka.indexOf("!!") == -1)
		        	return "";
        		
        		if (SMS_ka.indexOf("!!!") == -1)
		        	return "";
				        		
        		// Keeps the text between the first !! and the first !!!, so !!a=1!!! yields a=1.
        		SMS_ka = SMS_ka.substring(SMS_ka.indexOf("!!")+2,SMS_ka.indexOf("!!!"));
				
				Vector smsPar = Utils.splitDelimiter(SMS_ka, '!');
				
		        // At least the password entry and one command are required.
		        if (smsPar.size()<=1)
		        	return "";
		        
		        Vector NameValue = Utils.splitDelimiter((String)smsPar.elementAt(0), '=');
	        	
	        	 // Unless NoPassword is set, the first entry must be pas=<Password>, with the name
	        	 // matched ignoring case and the value matched exactly.
	        	 if ((NoPassword == false) && ((NameValue.size() != 2)||((((String)NameValue.elementAt(0)).equalsIgnoreCase("pas") == false) || (((String)NameValue.elementAt(1)).equals(Password)) == false)))
			        	return "";
	        	 
			        for (int i = 1; i < smsPar.size(); i++)
			        {
			        	
			        	String pv = (String)smsPar.elementAt(i);
			        	
			        	// Entries that begin with at in any case go to the modem whole. An entry
			        	// shorter than two characters throws here, which ends processing in the
			        	// catch below without saving.
			        	String str = pv.substring(0, 2);
			        	
			        	if(str.equalsIgnoreCase("at")){
			        		
			        		SetParAT(pv, otvet);
			        		
			        		
			        	} else {
						        	NameValue = Utils.splitDelimiter(pv, '=');
						          
						        	// An entry that does not split into exactly one name and one
						        	// value gets the reply err.
						        	if (NameValue.size() != 2)
						            
						        	{
						              	 otvet.append("err");
						        	}else{ 
						              
						        		String Name = ((String)NameValue.elementAt(0)).toLowerCase();
						              
						        		String Value = (String)NameValue.elementAt(1);
						              
						              
						        		if (Value.equalsIgnoreCase("?")){
						        			 
						        			 String V = 	GetPar(Name,"err");
						        			 otvet.append(Name);
						        		
						        			 otvet.append("=");
						        			 
						        			 otvet.append(V);
											
						        		} else{ 
						        			
						        			// A set replies + or - followed by name=current value,
						        			// so a rejected value shows what is still stored;
						        			// unknown names show err.
						        			if(SetPar(Name, Value))				              
						        				otvet.append("+");
						        			else
						        				otvet.append("-");
						        			
						        			String V = 	GetPar(Name,"err");
						        			otvet.append(Name);
						        		
						        			 otvet.append("=");
						        			 otvet.append(V);
							              				
						        		}
						        	}
			        	}
			        	otvet.append("!");      
			        }
			       
			        
			        // Skipping the save here keeps a file deleted by restart=clear from being
			        // recreated by this call.
			        if (SMS_ka.toLowerCase().indexOf("restart=clear") == -1) // очищенный файл настроек не записываем
			        Save_Param();
				
		        } catch (Exception e) {
	                Logger.debugExept("Obrabotat_SMS_Config",e);
	                
	                
	        }  
		        return otvet.toString();
		}
	  
	    
}
