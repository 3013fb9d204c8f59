/*
 * Sends AT commands to the modem as static helpers, each going through the shared
 * SynchronizedAtCommand instance and returning or parsing the raw reply text. They cover network
 * registration, sending, reading and deleting SMS, module setup and restart, firmware and
 * bootloader queries, and handling of an application suite named by file. Replies are parsed by
 * substring search, so the results depend on the exact reply text. init turns on autostart,
 * new-message indications and text mode; sendSms sends the text-mode form, message text ended by
 * Ctrl-Z.
 */
package com.renvotro.gsm;

import com.renvotro.Logger;
import com.renvotro.Utils;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;

import java.io.IOException;

/**
 * No state is held here; every call uses the single SynchronizedAtCommand instance, so calls from
 * several threads share one modem channel.
 */
public class GsmUtils {
	/**
	 * Send SMS
	 * @param receiver receiver number
	 * @param message message string
	 * @return modem response 
	 * 
	 */
public static String sendSms(String receiver, String message) throws IllegalStateException, 
																	  IllegalArgumentException, 
																	  ATCommandFailedException, 
																	  InterruptedException {
	// Sending blocks until the network registration check passes, with no time limit.
	if(!isDevGsmRegistered()) {
		waitForRegistration();
	}
	// In text mode, AT+CMGS takes the destination number in quotes; the modem then expects the
	// message body.
	SynchronizedAtCommand.getInstance().send("AT+CMGS=\"" + receiver + "\"\r");
	
	// Character 26 (Ctrl-Z) ends the body and submits the SMS; only the reply to this second send
	// is returned.
	return SynchronizedAtCommand.getInstance().send(message + (char)26);
}

public static boolean isDevGsmRegistered() throws IllegalStateException, 
                                                  IllegalArgumentException, 
                                                  ATCommandFailedException {
	Logger.debug("[REGISTRATION CHECK] ");
	String str = SynchronizedAtCommand.getInstance().send("AT+CREG?\r");
	Logger.debug("[REGISTRATION CHECK] done");
	// Per the AT+CREG standard, status 1 means registered on the home network and 5 means
	// registered while roaming; any ",1" or ",5" anywhere in the reply is taken as registered.
	if(str.indexOf(",1") > -1 || str.indexOf(",5") > -1) {
		return true;
	}
	return false;
}

public static void waitForRegistration() throws IllegalStateException, 
												IllegalArgumentException, 
												ATCommandFailedException, 
												InterruptedException {
	Logger.info("Waiting for the registration...", GsmUtils.class);
	// Polls once a second and returns only when registered, so the caller blocks for as long as
	// the network is unavailable.
	while(true) {
		if(isDevGsmRegistered()) {
			break;
		}
		Thread.sleep(1000);
	}
	Logger.info("Waiting for the registration: done", GsmUtils.class);
}

public static void switchToTextMode() throws IllegalStateException, 
                                             IllegalArgumentException, 
                                             ATCommandFailedException {
	SynchronizedAtCommand.getInstance().send("at+cmgf=1\r");
}

/**
 * Enable SMS (CMTI) URCs
 * @throws IllegalStateException
 * @throws IllegalArgumentException
 * @throws ATCommandFailedException
 */
public static void enableSmsUrcs() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	// Per the standard, AT+CNMI=2,1 stores an incoming SMS and reports its storage index in a
	// +CMTI indication; that index is the form readSms and deleteSms take.
	SynchronizedAtCommand.getInstance().send("at+cnmi=2,1\r");
}

/**
 * Order of the three setup commands: autostart, then message indications, then text mode.
 */
public static void init() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	enableMIDletAutostart();
	enableSmsUrcs();
	switchToTextMode();
}

private static void enableMIDletAutostart() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	Logger.info("Enable autostart", GsmUtils.class);
	SynchronizedAtCommand.getInstance().send("at^scfg=\"Userware/Autostart\",\"\",\"1\"\r");
	Logger.info("Enable autostart: done", GsmUtils.class);
}

public static void startFwUpdate() throws IllegalStateException, 
                                          IllegalArgumentException, 
                                          ATCommandFailedException {
	SynchronizedAtCommand.getInstance().send("AT^SFDL=2\r");
}

public static void restartModule() throws IllegalStateException, 
                                          IllegalArgumentException, 
                                          ATCommandFailedException {
	Logger.info("Module will restart with CFUN=1,1..", GsmUtils.class);
	// AT+CFUN=1,1 asks for a full module reset, so the reply may never arrive.
	SynchronizedAtCommand.getInstance().send("AT+CFUN=1,1\r");
}

public static String getIMEI() {
	String str = null;
	try{
		str = SynchronizedAtCommand.getInstance().send("AT+GSN\r");
	}catch (Exception e) {
		e.printStackTrace();
	}
	// When the command is echoed, the first 7 characters, "AT+GSN" and one following character,
	// are dropped before the number.
	if(str.indexOf("AT+GSN") > -1)str = str.substring(7).trim();
	// Keeps the first 16 characters, trimmed; a shorter reply throws
	// StringIndexOutOfBoundsException.
	str = str.substring(0, 16).trim();
	return str;
}

public static void releaseResources() throws IllegalStateException, IOException, ATCommandFailedException {
	SynchronizedAtCommand.getInstance().release();
}

public static String readSms(String index) throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	return SynchronizedAtCommand.getInstance().send("at+cmgr=" + index + "\r");
}

public static void deleteSms(String index) throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	SynchronizedAtCommand.getInstance().send("AT+CMGD=" + index + "\r");
}

public static void addUrcListener(ATCommandListener atCommandListener) throws IllegalStateException, ATCommandFailedException {
	SynchronizedAtCommand.getInstance().addListener(atCommandListener);
}

//get modem's firmware version
public static String getFwVersion() throws IllegalStateException, ATCommandFailedException, IOException {
	Logger.debug("Get FW version");
	String resp = SynchronizedAtCommand.getInstance().send("ATI1\r");
	// The version is the text from "REVISION" up to the "OK" line; if either marker is absent,
	// substring throws.
	int start = resp.indexOf("REVISION");
	int stop = resp.indexOf("OK");
	resp = resp.substring(start, stop).trim();
	Logger.debug(resp);
	Logger.debug("Get FW version: done");
	return resp;
}

public static String uninstallMIDlet(String defaultjrcffilename) throws IllegalStateException, 
                                                                        IllegalArgumentException, 
                                                                        ATCommandFailedException {
	return SynchronizedAtCommand.getInstance().send("at^sjam=3,\"a:/" + defaultjrcffilename + "\",\"\"\r");
}

public static String installMIDlet(String defaultjrcffilename) throws IllegalStateException, 
                                                                      IllegalArgumentException, 
                                                                      ATCommandFailedException {
	return SynchronizedAtCommand.getInstance().send("at^sjam=0,\"a:/" + defaultjrcffilename + "\",\"\"\r");
}

public static String stopMIDlet(String defaultjrcffilename) throws IllegalStateException, 
                                                                   IllegalArgumentException, 
                                                                   ATCommandFailedException {
	return SynchronizedAtCommand.getInstance().send("at^sjam=2,\"a:/" + defaultjrcffilename + "\",\"\"\r");
}

public static String startMIDlet(String defaultjrcffilename) throws IllegalStateException, 
                                                                    IllegalArgumentException, 
                                                                    ATCommandFailedException {
	return SynchronizedAtCommand.getInstance().send("at^sjam=1,\"a:/" + defaultjrcffilename  + "\",\"\"\r");
}

public static String getJrcVersion() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	Logger.debug("Get JRC version");
	String version = null;
	String resp = SynchronizedAtCommand.getInstance().send("AT^SJAM=5\r");
	// The reply is split into one entry per "SJAM" marker, and the entry naming the suite is
	// picked by its description text.
	String[] midletList = Utils.split(resp, "SJAM");
	if(midletList == null || midletList.length == 0) {
		return null;
	}
	for(int i = 0; i < midletList.length; i++) {
		if(midletList[i].indexOf("Java Remote Control MIDlet Suite") > -1) {
			String[] midlet_params = Utils.split(midletList[i], ",");
			// The version is the fourth comma-separated field with quotes removed; if several
			// entries match, the last one wins.
			version = Utils.replace(midlet_params[3], "\"", "").trim();
		}
	}
	Logger.debug(version);
	Logger.debug("Get JRC version: done");
	return version;
}

public static String getInstalledJrcName() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	Logger.debug("Get current JRC name");
	String name = null;
	String resp = SynchronizedAtCommand.getInstance().send("AT^SJAM=4\r");
	// The name is the first comma field of the matching entry, with quotes and the "a:/" prefix
	// stripped, so it matches the file name the install and start helpers take.
	String[] midletList = Utils.split(resp, "^SJAM:");
	if(midletList == null || midletList.length == 0) {
		return null; 
	}
	for(int i = 0; i < midletList.length; i++) {
		if(midletList[i].indexOf("Java Remote Control MIDlet Suite") > -1) {
			String[] midlet_params = Utils.split(midletList[i], ",");
			name = Utils.replace(midlet_params[0], "\"", "");
			name = Utils.replace(name, "a:/", "");
			name = name.trim();
		}
	}
	Logger.debug(name);
	Logger.debug("Get current JRC name");
	return name;
}

public static boolean isJrcRunning() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	Logger.debug("Check if JRC running");
	boolean status = false;
	String resp = SynchronizedAtCommand.getInstance().send("AT^SJAM=5\r");
	String[] midletList = Utils.split(resp, "^SJAM:");
	if(midletList == null || midletList.length == 0) {
		return false;
	}
	for(int i = 0; i < midletList.length; i++) {
		// Running means at least one entry in the AT^SJAM=5 listing names the suite.
		if(midletList[i].indexOf("Java Remote Control MIDlet Suite") > -1) {
			status = true;
		}
	}
	Logger.debug("Check if JRC running: done");
	return status;
}

public static String enableWatchDog() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	Logger.info("Enable Watchdog", GsmUtils.class);
	String response = SynchronizedAtCommand.getInstance().send("AT^SCFG=\"Userware/Watchdog\",\"1\"\r");
	Logger.info("Enable Watchdog: done", GsmUtils.class);
	return response;
}

public static String getBootloaderVersion() throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	String ret = SynchronizedAtCommand.getInstance().send("ATI51\r");
	String start_phrase = "Bootloader version name : ";
	String end_phrase = "Version                 :";
	// The version is the text between the two fixed phrases, trimmed; a missing start phrase still
	// gives an index past -1 and the wrong slice.
	int start_index = ret.indexOf(start_phrase) + start_phrase.length();
	int end_index = ret.indexOf(end_phrase);
	ret = ret.substring(start_index, end_index);
	return ret.trim();
}

public static void deleteJarFile(String localPath) throws IllegalStateException, IllegalArgumentException, ATCommandFailedException {
	Logger.debug("Delete local JAR: " + localPath);
	String response = SynchronizedAtCommand.getInstance().send("AT^SJDL=2\r");
	// Success is judged only by "OK" in the reply; a failure is logged, not thrown.
	if(response.indexOf("OK") > -1) {
		Logger.debug("Delete local JAR: " + localPath + " done");
	} else {
		Logger.error(new Exception("Error deleting local JAR file: " + localPath));
	}
}

}
