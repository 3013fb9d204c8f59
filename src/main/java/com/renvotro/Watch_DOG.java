/*
 * Drives an external watchdog over the I2C bus. Each operation writes a short ASCII command, then
 * polls the input stream until bytes arrive or a per-call timeout passes, reads up to 5 bytes, and
 * succeeds only if the reply contains {A+}. The constructor opens the bus once; start uses those
 * streams and closes them, while kick and stop each open their own connection through openBus and
 * release it with closeBus. If the constructor cannot open the bus, the flag below goes false and
 * every operation returns false without touching the bus.
 */
package com.renvotro;

import com.siemens.icm.io.I2cBusConnection;
import com.siemens.icm.misc.Watchdog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public class Watch_DOG{

	
	Watchdog WD;
	
	/**
	 * Set false by the constructor when the bus cannot be opened; start, kick, stop and Status all
	 * check it first.
	 */
	public boolean WatchDogTC65SmartOn = true;
	//-----------------------------------------------------------//
	// работа с TC65-Smart WatchDog по шине I2C                  //
	//-----------------------------------------------------------//
	private I2cBusConnection i2cBus;
	private InputStream inStrm;
    private OutputStream outStrm;
    /**
     * Counts stop calls answered with {A+}. kickOk and kickErr count kicks that got a reply with
     * and without {A+}; a kick that times out or throws changes neither counter.
     */
    private int StopCount = 0;
    private int kickOk = 0;
    private int kickErr = 0;
    
	  private final String turn_on_timer="<AFE13FE>";  //  на включение WatchDog
	  private final String turn_off_timer="<AFE13FF>"; //  на выключение WatchDog
	  private final String kick_timer="<AFE14>";       //  на ресет WatchDog


	public Watch_DOG() {
		    try {
		    	// Opens I2C bus 0 with the baud rate and read/write delays given in the connection
		    	// string. Any failure here or while opening either stream disables the whole
		    	// class.
		    	i2cBus = (I2cBusConnection)Connector.open("i2c:0;baudrate=100;writeDelay=4000;readDelay=4000");
		    	inStrm = i2cBus.openInputStream();
				outStrm = i2cBus.openOutputStream();
			} catch (Exception e) {
				WatchDogTC65SmartOn=false;
			}
		     
	}
	//-----------------------------------------------------------//
    private boolean openBus()
    {
    	// Opens the same bus as the constructor and overwrites the three connection fields, so
    	// closeBus should run before the next openBus. Returns false on any exception.
    	try {
	    	i2cBus = (I2cBusConnection)Connector.open("i2c:0;baudrate=100;writeDelay=4000;readDelay=4000");
	    	inStrm = i2cBus.openInputStream();
			outStrm = i2cBus.openOutputStream();
    	}
    	catch (Exception e){
   			return false;
   		}	    	
    	return true;
    }	     

    //-----------------------------------------------------------//
    private boolean closeBus() {
	    // Closes the input, then flushes and closes the output, then closes the bus; returns false
	    // at the first exception.
	    try {
	    	inStrm.close();
			outStrm.flush();
			outStrm.close();
			i2cBus.close();
    	}
    	catch (Exception e){
   			return false;
    	}
    	return true;
		}
	//-----------------------------------------------------------//
    public boolean start()
	{
    	if (WatchDogTC65SmartOn){
	    	// start uses the streams opened in the constructor rather than openBus, and closes
	    	// them on every exit path.
	    	byte[] response = new byte[5];
	
	    	try {
	     			outStrm.write(this.turn_on_timer.getBytes());
	    			outStrm.flush();
	    			
	    			// ожидание ответа 
		           	long StartTime = System.currentTimeMillis();            
					// Busy-waits up to 1000 ms for any reply byte; on timeout it closes everything
					// and returns false. kick waits 2000 ms and stop 4000 ms in the same way.
					while (true){
			                if ((System.currentTimeMillis() - StartTime) >= 1000){
				    			inStrm.close();
				        		outStrm.close();
				        		i2cBus.close();
			                	return false;
							}
						 if(0 != inStrm.available())
			                break;
		                }
		            
		                // Reads whatever is available into the 5-byte buffer. Unfilled slots stay
		                // zero, so the 4-byte reply {A+} still matches, while a longer reply is
		                // checked only on its first 5 bytes.
		                inStrm.read(response);
		
		     			String str = new String(response,"UTF-8");
	    			
	    			if (str.indexOf("{A+}") != -1 ){
			    		inStrm.close();
			    		outStrm.close();
			    		i2cBus.close();
						return true;
	    			}
				    	inStrm.close();
				    	outStrm.close();
				 		i2cBus.close();
	    				return false;
	     	       			 
	    	}
	    	catch (IOException e){
	    		// An I/O error on write, poll or read closes the bus and falls through to return
	    		// false.
	    		closeBus();
    		}
	    	
	    		return false;
    	} else
	        return false;
		}
	//-----------------------------------------------------------//
    public boolean kick()
	{
    	if(WatchDogTC65SmartOn){
    		// Each kick opens and closes its own connection, so repeated calls do not depend on
    		// the constructor's streams.
    		if (openBus()){
		    	try {
						outStrm.write(this.kick_timer.getBytes());
						outStrm.flush();
						
			        	byte[] response = new byte[5];
			    		
			           	long StartTime = System.currentTimeMillis();            
					  
						while (true){
				                if ((System.currentTimeMillis() - StartTime) >= 2000){
				                	closeBus();
				    				return false;
								}
							 if(0 != inStrm.available())
				                break;
				            
			                }
			                inStrm.read(response);
	
			     			String str = new String(response,"UTF-8");
						if (str.indexOf("{A+}") != -1 ){
							closeBus();
							this.kickOk++;
	    	    				return true;
						} else {
							closeBus();
							this.kickErr++;
	        					return false;
						}
						
					}
		    	catch (IOException e){
		    		closeBus();
	    			}
		    	
	    		return false;
    		} else
    			return false;
	  } else
		    return false;
	}
	//-----------------------------------------------------------//
	public boolean stop(){
    	if(WatchDogTC65SmartOn){
    		if (openBus()){
		    	try {
			    	outStrm.write(this.turn_off_timer.getBytes());
					outStrm.flush();
					
		           	byte[] response = new byte[5];
		
		           	long StartTime = System.currentTimeMillis();            
					  
					while (true){
			                // stop gets the longest wait of the three commands, 4000 ms.
			                if ((System.currentTimeMillis() - StartTime) >= 4000){
			                	closeBus();
								return false;
							}
						 if(0 != inStrm.available())
			                break;
			            
		                }
		                inStrm.read(response);

					String str = new String(response,"UTF-8");
					if (str.indexOf("{A+}") != -1 ){
						closeBus();
						this.StopCount++;
						return true;
					} 
					else {
		                closeBus();
		                return false;
		           }
		    	}
		    	catch (IOException e){
		    		closeBus();
		    	}
		    	
		    	return false;
	      } else
	        return false;
		} else
			return false;
	}
	//-----------------------------------------------------------//
	public String Status(){
		if (WatchDogTC65SmartOn){
			// Example after two acknowledged stops, ten good kicks and one bad one: SmOn stop=2
			// kOk=10 kErr=1.
			return "SmOn stop="+this.StopCount+" kOk="+this.kickOk+" kErr="+this.kickErr;
		}
		return "off";
	}
}
