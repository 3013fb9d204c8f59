package com.renvotro;

import com.renvotro.gsm.GsmUtils;
import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Sometimes needed methods
 */
public class Utils {

	/**
	 * Read specified file to string
	 * 
	 * @return String with content of the file
	 * @throws IOException
	 */
	public static String readFile(String file_name) throws IOException {
		FileConnection fconn = null;
		InputStream is = null;
		StringBuffer sb = new StringBuffer();
		byte[] buffer = new byte[1024];
		int read_bytes = 0;
		
		try {
			fconn = (FileConnection) Connector
					.open("file:///a:/" + file_name);

			// A missing file is not an error; the result is then an empty string.
			if (fconn.exists()) {
				is = fconn.openInputStream();

				while (true) {
					read_bytes = is.read(buffer);

					if (read_bytes == -1) {
						break;
					}

					sb.append(new String(buffer, 0, read_bytes));
				}
			}
			
		} finally {
			if (is != null) {
				is.close();
			}
			if (fconn != null) {
				fconn.close();
			}
		}
		return sb.toString();
	}

	/**
	 * Finds last occurence of specified string in the target string
	 * 
	 * @return -1 if nothing found, >= 0 otherwise
	 */
	public static int lastIndexOf(String str, String substr) {
		int last_found = -1;
		int current_index = 0;

		while (true) {
			// Searching from one past the last hit also finds overlapping matches:
			// lastIndexOf("aaa", "aa") gives 1.
			current_index = str.indexOf(substr, last_found + 1);
			if (current_index == -1) {
				break;
			}
			last_found = current_index;
		}

		return last_found;
	}

	/**
	 * Replaces occurrences of given substring with new string
	 */
	public static String replace(String source, String phrase, String replacement) {
		StringBuffer sb = new StringBuffer();

		// Parts are kept untrimmed so spacing around the phrase survives, e.g. replace("a, b",
		// ",", ";") gives "a; b".
		String[] parts = split(source, phrase, false);

		for (int i = 0; i < parts.length; i++) {
			sb.append(parts[i]);

			if (i != parts.length - 1) {
				sb.append(replacement);
			}
		}

		return sb.toString();
	}

	/**
	 * Splits string at splitter occurrence and puts items into string array (all
	 * items are trimmed)
	 * 
	 * @param strSource
	 *            - string to be split
	 * @param splitter
	 *            - string to split at
	 * @return splitted string array
	 */
	public static String[] split(String strSource, String splitter) {
		return split(strSource, splitter, true);
	}

	/**
	 * Splits string at splitter occurrence; trim - trim the items
	 */
	private static String[] split(String strSource, String splitter, boolean trim) {
		Vector nodes = new Vector();

		for (int i = strSource.indexOf(splitter); i >= 0; i = strSource
				.indexOf(splitter)) {
			nodes.addElement(strSource.substring(0, i));
			strSource = strSource.substring(i + splitter.length());
		}

		// The text after the final splitter is always added, so the result has at least one item:
		// split(" a , b ,", ",") gives {"a", "b", ""}.
		nodes.addElement(strSource);
		String[] result = new String[nodes.size()];

		if (nodes.size() > 0) {
			for (int loop = 0; loop < nodes.size(); loop++) {
				result[loop] = (String) nodes.elementAt(loop);
				if (trim)
					result[loop] = result[loop].trim();
			}
		}
		return result;
	}

	/**
	 * Delete file
	 * 
	 * @throws IOException
	 */
	public static void deleteFile(String file_name) throws IOException {
		// Failures are only logged, so this method does not throw, even when the file is absent.
		try {
			FileConnection fconn = (FileConnection) Connector.open(
					"file:///a:/" + file_name,
					Connector.WRITE);
			fconn.delete();
			fconn.close();
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}

	/**
	 * Get file list from the root directory
	 * 
	 * @return Enumeration object with file list
	 * @throws IOException
	 */
	public static Enumeration getRootFileList() throws IOException {
		FileConnection fconn = (FileConnection) Connector
				.open("file:///a:/");
		return fconn.list();
	}

	/**
	 * Get file system free size
	 * 
	 * @return free size
	 * @throws IOException
	 */
	public static long getFfsAvailableSize() throws IOException {
		long available_size = -1;
		FileConnection fconn = null;
		try {
			fconn = (FileConnection) Connector.open("file:///a:/");
			available_size = fconn.availableSize();
		} finally {
			if (fconn != null) {
				fconn.close();
			}
		}
		Logger.debug("Available size: " + available_size);
		return available_size;
	}

	/**
	 * Check if bootloader version is compatible with the FOTA support
	 * 
	 * @throws Exception
	 */
	public static void checkBootloaderVersion() throws Exception {
		boolean fota_support_available = false;
		String bootloader_version = null;

		try {
			bootloader_version = GsmUtils.getBootloaderVersion();
			Logger.debug("Bootloader version: " + bootloader_version);

			// Expects digits at positions 0-3 and 5-8: "1000.0012" gives 1000 and 12, which
			// passes, and "1000.0009" fails. Any other main version passes. A short or non-numeric
			// string ends in the generic "Unable to check" exception.
			int main_version = Integer
					.parseInt(bootloader_version.substring(0, 4));
			int sub_version = Integer.parseInt(bootloader_version.substring(5,
					9));

			Logger.debug("Bootloader revision: " + main_version);
			Logger.debug("Bootloader subversion: " + sub_version);

			if (main_version == 1000) {
				if (sub_version >= 10) {
					fota_support_available = true;
				}
			} else {
				fota_support_available = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Unable to check the bootloader version");
		}

		// This check sits outside the try, so its message keeps the version text.
		if (!fota_support_available) {
			throw new Exception("Fota not supported for the bootloader: "+ bootloader_version);
		}
	}

	/**
	 * Byte to hex string
	 */
	private static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int tmp = 0; tmp < b.length; tmp++) {
			int v = b[tmp] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}
	
    /**
     * Byte to hex string
     */
    public static String byteArrayToHexStringLen(byte[] b, int len) {
        // len is clamped to the array length. Each byte is followed by a space, so {0x0A, 0xFF}
        // with len 5 gives "0A FF ".
        if(len > b.length) len = b.length;
        StringBuffer sb = new StringBuffer(len * 3);
        for (int tmp = 0; tmp < len; tmp++) {
            int v = b[tmp] & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v)); 
            sb.append(' ');
        }
        return sb.toString().toUpperCase();
    }    

	/**
	 * Переименовывает файл
	 * 
	 * @param old_name
	 *            - старое имя
	 * @param new_name
	 *            - новое имя
	 */
	public static void renameFile(String old_name, String new_name) throws IOException {
		FileConnection fconn = (FileConnection) Connector.open("file:///a:/" + old_name);
		
		try {
			fconn.rename(new_name);
		}finally{
			if(fconn != null){
				fconn.close();
			}
		}

	}

	/**
	 * CRC16 Modbus
	 */
	public static int CRC16_Modbus(char[] dataBuffer, int length) {
		// Reflected polynomial 0xA001 with start value 0xFFFF; for the ASCII text "123456789" the
		// result is 0x4B37. An index past the array ends the loop early and the partial sum is
		// returned.
		long Sum = 0xFFFF;

		try {
			for (int i = 0; i < length; i++) {
				Sum ^= dataBuffer[i];
				for (int j = 0; j < 8; j++)
					if ((Sum & 0x0001) == 0x0001)
						Sum = ((Sum >> 1) ^ 0xA001);
					else
						Sum = Sum >> 1;
			}
		} catch (Exception ex) {
		}

		return (int) Sum;
	}

	/**
	 * Реализация алгоритма класса CRC16 ASU TP
	 */
	public static int CRC16(byte[] msg, int length, int Nachalo_1) {
		int Sum = 0;
		int part = 0;
		try {
			for (int i = 0; i < length; i++) {
				// A negative byte becomes its unsigned value: (129 - |b|) + 127 = b + 256, so -1
				// gives 255. Bytes are read from index Nachalo_1 onward, and an out-of-range index
				// returns the partial sum.
				if (msg[i + Nachalo_1] < 0) {
					part = ((Byte2_VTORIY - Math.abs(msg[i + Nachalo_1])) + Byte2_PERVIY) << 8;
				} else {
					part = msg[i + Nachalo_1] << 8;
				}

				Sum ^= part;

				// Sum is not masked to 16 bits, so bits shifted above bit 15 stay in the returned
				// int.
				for (int j = 0; j < 8; j++) {
					if ((Sum & 0x8000) != 0) {
						part = (Sum << 1);
						Sum = part ^ 0x1021;
					} else {
						Sum <<= 1;
					}
				}
			}
		} catch (Exception ex) {
		}
		return Sum;
	}

	/**
	 * Делим на части разделенные определенным символом
	 */
	public static Vector splitDelimiter(String split, char delimiter) {
		// A null input returns null. Otherwise a trailing item is always added, so "a;;b;" split
		// on ';' gives "a", "", "b", "".
		Vector splittedString = null;

		String text = "";

		if (split != null) {
			splittedString = new Vector();

			for (int i = 0; i < split.length(); i++) {
				if (split.charAt(i) == delimiter) {
					splittedString.addElement(text);

					text = "";
				} else {
					text = text + split.charAt(i);
				}
			}

			splittedString.addElement(text);
		}

		return splittedString;
	}
	
	private static final int Byte2_PERVIY = 127;
	private static final int Byte2_VTORIY = 129;
	
	/**
	 * Преобразование двух знаковых байт в беззнаковый int
	 */
	public static int ByteToInt(byte StB, byte MLB) {
		int ST = 0, ML = 0;

		// Если отрицательное число
		if (StB < 0) {
			ST = (Byte2_VTORIY - Math.abs(StB)) + Byte2_PERVIY;
		} else {
			ST = StB;
		}

		// Если отрицательное число
		if (MLB < 0) {
			ML = (Byte2_VTORIY - Math.abs(MLB)) + Byte2_PERVIY;
		} else {
			ML = MLB;
		}

		// Big-endian, range 0 to 65535: StB -1 and MLB 0x10 give 0xFF10 = 65296.
		return (ST << 8) + ML;
	}

	/**
	 * Преобразование четырёх знаковых байт в Long
	 */
	public static long ByteToLong1(byte[] bytes) {
		// The cast to long before the shift keeps values from 0x8000 upward from turning negative;
		// four 0xFF bytes give 4294967295. bytes needs at least four elements.
		return ( ((long) ByteToInt(bytes[0], bytes[1]) << 16) + ByteToInt(bytes[2],bytes[3]));
	}
	
	/**
	 * Преобразование четырёх знаковых байт в Long
	 */
	public static long ByteToLong2(byte S4B, byte S3B, byte S2B ,byte S1B) {
		return ( ((long) ByteToInt(S4B, S3B) << 16) + ByteToInt(S2B, S1B) );
	}
	
}
