package com.renvotro;

import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;

/**
 * Class for logging events
 */
public class Logger {
    /** Флаг автоматического вывода логгера в консоль */
    private static boolean LogOutEnable = false; 
    
    /**
     * Установить автоматический вывод лога в консоль
     */
    public static void LogOutEnable(){
    	// Only the debug variants check this flag; info always prints, and error prints the stack
    	// trace only when it is set.
    	LogOutEnable = true;
    }
	
	private static final String ERROR_FILE = "S65_Errors.log";
	
    /** Объект для синхронизации */
    private static final Object ObjLock = new Object();
    /** Буфер лога */
    private static StringBuffer logBuffer = new StringBuffer();
    /** Буфер старых данных */
    private static String oldLogBuffer = "";

    /**
     * Дополнить буфер; при переполнении текущий буфер уходит в старый
     */
    private static void AppendBufer(String message){
        synchronized(ObjLock) { 
            // Past 1024 characters the whole current buffer becomes the old one and the previous
            // old text is dropped, so at most two generations are kept. Entries are joined with no
            // separator.
            if(logBuffer.length() > 1024) {
                oldLogBuffer = logBuffer.toString();
                logBuffer = new StringBuffer(message);
            } else {
                logBuffer.append(message);
            }
        }
    }
    
    /**
     * Забрать лог
     */
    public static byte[] GetBufer(){
        synchronized(ObjLock) {
            // Current text comes before the older generation, so after a rollover the result is
            // not in time order. This call empties both buffers.
            String ret = logBuffer.toString() + oldLogBuffer;
            oldLogBuffer = "";
            logBuffer = new StringBuffer();
            return ret.getBytes();
        }
    }
    
	/**
	 * Logs an info message to console
	 */
	public static void info(String message, Class cls) {
		System.out.println("[" + cls.getName() + "] "+message);
	}

	/**
	 * Отладка пакета данных
	 */
	public static void debug(String msg, byte[] bin,int len){
		Date dt = new Date();
		String buff = "["+dt.toString()+"]  " + msg + "  "+Utils.byteArrayToHexStringLen(bin,len);
        if(LogOutEnable) System.out.println(buff);
        // Закинем в буфер
        AppendBufer(buff);
	}
	
	/**
	 * Logs a debug message to console
	 */
	public static void debug(String message) {
		Date dt = new Date();
		String buff = "["+dt.toString()+"]  " + message;
		if(LogOutEnable) System.out.println(buff);
		// Закинем в буфер
		AppendBufer(buff);
	}

    /**
     * Пишет лог в файл
     */
    public static void debugFile(String msg) {
        Date dt = new Date();
        String buff = "["+dt.toString()+"]  " + msg;
        if(LogOutEnable) System.out.println(buff);
        // Закинем в буфер
        AppendBufer(buff);
        // Пишем в файл
        try {
            toFile(ERROR_FILE, buff);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Выведем исключение
	 */
	public static void debugExept(String msg, Exception ex){
		Date dt = new Date();
		String buff = "["+dt.toString()+"]  "  + msg + " Exception="+ex.getMessage();
        if(LogOutEnable) System.out.println(buff);
        // Закинем в буфер
        AppendBufer(buff);
	}
	
	/**
	 * Отправляет информацию в файл 
	 * @throws IOException
	 */
	public static void toFile(String file_name, String data) throws IOException{
		// Every file write is also copied to the in-memory buffer, and to the console when output
		// is enabled.
		Logger.debug("[" + file_name + "] " + data);
		
		FileConnection fconn = null;
		OutputStream os = null;
		
		try {
			fconn = (FileConnection)Connector.open("file:///a:/" + file_name);
			
		    if(!fconn.exists()){
		    	fconn.create();
		    }else{
		    	long file_size = fconn.fileSize();
		    	// Файл не должен превышать 65000 байт
		    	if(file_size>65000){
		    		fconn.delete();
		    		fconn.create();
		    	}
		    }

		    // Свободное место в файловой системе
			long available_size = fconn.availableSize();
			// Откроем поток на запись с этого смещения
			os = fconn.openOutputStream(available_size);
			// Транслируем строку
			os.write(data.getBytes());
			// Завершаем строку
			os.write("\r\n".getBytes());
		    
		}finally{
			if(os!=null){
				os.close();
			}
			if(fconn!=null){
				fconn.close();
			}
		}
	}
	
	/**
	 * Log the error to Logger. 
	 */
	public static void error(Exception ex) {
		try {
			// String.valueOf writes "null" when the exception has no message.
			toFile(ERROR_FILE, String.valueOf(ex.getMessage()));
			info("[ERROR] "+ex.getMessage(), Logger.class); 
			if(LogOutEnable) ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
}
