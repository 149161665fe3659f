/*
 * Boots the pinball MIDlet, loads its settings and persists a small user record between runs. The
 * constructor shows and repaints a throwaway canvas, then starts a worker thread. That thread
 * reads JAD properties and stored user data, trims the main menu to match the enabled features,
 * and drives the game canvas until the shared running flag goes false. User data is written as
 * length-prefixed strings plus a long and an int. It is encrypted in 8-byte blocks and kept as the
 * only record of its store, then decrypted and read back in the same field order.
 */
package z.playw.pinball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.game.PinballCanvas;

public class PMIDlet extends MIDlet implements Runnable {
	
    public static Display display;
    
    public Thread thread;
    
    public static PMIDlet instance;
   
    public static String version;
            
    public static PinballCanvas canvas;
    
    /**
     * Polled by run; once false, the loop ends after the current canvas.run() returns and the
     * MIDlet shuts down.
     */
    public static boolean running = true;
    
    public static String zedId = "";

    public static String account = "";

    public static String pendingName = "";
    
    public static String userTag = "";
    
    public static String miextUrl;

    public static String gwUrl;
    
    /**
     * Set to the current time only when no readable user record exists, then persisted with the
     * rest of the user data.
     */
    public static long timestamp = 0;
    
    public static String partnerCode;
    
    public static String pgUrl;
    
    public static boolean scoresEnabled = false;
    
    public static boolean webPageEnabled = false;
    
    public static boolean musicOn = false;
    
    public static short[] languageMenu = new short[]{0, 1, 2, 3, 4};
    public static final String [] languageKeys = {
    	/*0*/"LANGUAGE", 
    	/*1*/"LANGUE", 
    	/*2*/"SPRACHE",
    	/*3*/"LINGUA",
    	/*4*/"IDIOMA"};
	
    public static final String[] languageNames = {
    	/*0*/"ENGLISH",
    	/*1*/"FRANÇAIS",
    	/*2*/"DEUTSCH",
    	/*3*/"ITALIANO",
    	/*4*/"ESPAÑOL"};
	
    /**
     * The countryIndex values assigned by detectCountryIndex follow this order, so 2 for a "049"
     * prefix lines up with "de".
     */
    public static String[] languageCodes = {
		/*0*/"en",
    	/*1*/"fr",
    	/*2*/"de",
    	/*3*/"it",
    	/*4*/"es"};
	
    /**
     * Stays -1 until a stored record or detectCountryIndex supplies a value.
     */
    public static int countryIndex = -1;
	
    public static int[] xteaKey = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};
	
	public PMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
		// This canvas is a local variable, not the static canvas field, so run builds a separate
		// canvas for the game loop.
		Canvas canvas = new PinballCanvas();
		
		PinballCanvas.running = false;
		display.setCurrent(canvas);
		canvas.repaint();
		
		display.setCurrent(null);
		
		// The worker thread is started last, after the display has been cleared.
		thread = new Thread(this);
		thread.start();
	}
	
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public final void shutdown() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException err) {
			err.printStackTrace();
		}
	}

	public void pauseApp() {
		if (canvas != null) {
			// Forwards the pause to the game canvas, if run has already created one.
			canvas.hideNotify();
		}
	}
	
	public void startApp() {
	}
	
    public void run() {
    	// Read Properties
    	readAppProperties(this);
		
        // canvas.run() is expected to return only when the game yields; the canvas is created once
        // and reused on every pass.
        while(running)
		{
			if(canvas == null) {
				canvas = new PinballCanvas();
				display.setCurrent(canvas);
			}
			
			canvas.run();
		}
		
		shutdown();
	}
    
    public static void saveUserData() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			
			// Field order here must match loadUserData: account, userTag, timestamp, then
			// countryIndex.
			dos.write(encodeString(account));
			dos.write(encodeString(PMIDlet.userTag));
			
			dos.writeLong(timestamp);
			dos.writeInt(countryIndex);
            
			writeRecordStore("hmuserdata", out);
			
			dos.close();
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    public static void loadUserData() {
		try {
			// Null when the store is missing or holds no readable record, which is treated like a
			// first run.
			DataInputStream dis = openRecordStoreInput("hmuserdata");
			
			if(dis != null) {
				account = readString(dis);
				userTag = readString(dis);
				
				timestamp = dis.readLong();
				countryIndex = dis.readInt();
				
			} else {
				// A missing or unreadable record is replaced by a fresh one stamped with the
				// current time, so the next load finds data.
				zedId = "";
				account = "";
				userTag = "";
				
				timestamp = System.currentTimeMillis();
				saveUserData();
			}
		} catch(Exception e) {
			zedId = "";
			account = "";
			userTag = "";
			
			timestamp = System.currentTimeMillis();
			saveUserData();
		}
	}
    
    public static void readAppProperties(MIDlet m) {
		// Read AppVersion
    	version = m.getAppProperty("MIDlet-Version");
    	
    	// Must run before detectCountryIndex below, because a restored countryIndex other than -1
    	// skips detection.
    	loadUserData();
		
		// Read Additional Information
		zedId = m.getAppProperty("zedid");
		pgUrl = m.getAppProperty("pg_url");
		partnerCode = m.getAppProperty("pw_cu");
		if(partnerCode == null) partnerCode = "NONE";
		
		// Without both zedid and pg_url the menu is left unfiltered, both feature flags stay false
		// and no URLs are built.
		if(zedId != null && pgUrl != null) {
			String flagsetting = m.getAppProperty("sflags");
			
			if(zedId != null && pgUrl != null) {
				scoresEnabled = true;
			}
			
			if(flagsetting != null) {
				if(scoresEnabled) {
					// Only the first sflags character can clear scoresEnabled, and it is applied
					// only when scoresEnabled is already set. A one-character sflags leaves
					// webPageEnabled off.
					scoresEnabled = flagsetting.charAt(0) == '1';
				}
				
				// For example sflags "10" keeps scores on and web page off, while "01" turns
				// scores off and web page on.
				webPageEnabled = flagsetting.length() > 1 && flagsetting.charAt(1) == '1';
			}
			
			filterMainMenu();
			
			miextUrl = buildUrl(0);
			gwUrl = buildUrl(1);
	    	
	    	// Detection runs only when no country is stored, and the record is rewritten only if a
	    	// prefix matched.
	    	if(countryIndex == -1) {
				if(detectCountryIndex() != -1) {
					// Save Userdata
					saveUserData();
				}
			}
		}
	}
    
    public static String buildUrl(int type) {
		StringBuffer buf = new StringBuffer("http://");
		buf.append(pgUrl);
		buf.append("/pg/");
		switch(type) {
		case 0: { // MIExt
			buf.append("miext");
			break;
		}
			
		case 1: { // gw
			buf.append("gw");
			break;
		}
			
		default: break;
		}
		
		return buf.toString();
	}
    
    /**
     * The first three characters of zedId must parse as an int, so "049..." gives 49. A shorter or
     * non-numeric zedId matches no prefix.
     */
    public static int detectCountryIndex() {
    	if(zedId == null) return -1;
    	
    	int prefix = -1;
    	try {
    		prefix = Integer.parseInt(zedId.substring(0, 3));
    	} catch(Exception e) { }
		// An unmatched prefix leaves countryIndex untouched, so the return value is whatever was
		// already set, often -1.
		switch(prefix) {
			case 49: { // DE
				// DE
				countryIndex = 2;
				break;
			}
			case 39: { // IT
				// IT
				countryIndex = 3;
				break;
			}
			case 34: { // ES
				countryIndex = 4;
				break;
			}
			// "001..." parses to 1, and 353 needs all three characters to match.
			case 1:
			case 44: 
			case 353:
			case 27: {
				// IE, UK, US, ZA 
				countryIndex = 0;
				break;
			}
			case 33: { // FR
				countryIndex = 1;
				break;
			}
			
			default: break;
		}
		
		return countryIndex;
	}
    
    public static void clearRecordStore(String recordname) {
		try {
			// The store is created if absent; its records are deleted but the store itself is
			// kept.
			RecordStore rs = RecordStore.openRecordStore(recordname, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			// Remove Existing Record(s)
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}

			// Close RecordStore
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public static void writeRecordStore(String recordname, ByteArrayOutputStream out) {
		// Closing the buffer after saving lets callers hand over the stream and skip the close.
		saveRecord(recordname, out.toByteArray());

		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    public static void saveRecord(String recordname, byte[] record) {
		try {
			// After a successful save the store holds exactly one encrypted record, which
			// openRecordStoreInput reads back.
			RecordStore rs = RecordStore.openRecordStore(recordname, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			// Remove Existing Record(s)
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}

			// Add the new Record
			byte[] recorddata = encryptData(record);

			rs.addRecord(recorddata, 0, recorddata.length);

			// Close RecordStore
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public static DataInputStream openRecordStoreInput(String recordname) {
		DataInputStream dis = null;
		RecordStore rs = null;

		try {
			// Opening with create set to false throws when the store does not exist, and that path
			// returns null.
			rs = RecordStore.openRecordStore(recordname, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first enumerated record is read. Decryption leaves any zero padding at the
			// end, and readers ignore it because they stop after their last field.
			ByteArrayInputStream bais = new ByteArrayInputStream(decryptData(re.nextRecord()));
			
			// The stream wraps an in-memory copy, so closing the store before returning does not
			// affect it.
			dis = new DataInputStream(bais);

			// Close RecordStore
			rs.closeRecordStore();
		} catch(Exception e) {
			dis = null;
			// An empty store throws in nextRecord, after the open
			try {
				if(rs != null) rs.closeRecordStore();
			} catch(Exception e2) { }
		}

		return dis;
	}

    public static String readStringFromStream(ByteArrayInputStream in) {
		String ret = null;

		try {
			DataInputStream dis = new DataInputStream(in);

			ret = readString(dis);

			dis.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
    
    public static String readString(DataInputStream dis) {
    	try {
    		int len, i;
    		byte[] byteStr;
    		
    		// The length is one signed byte. A zero length, or any read failure, yields the empty
    		// string.
    		len = dis.readByte();
    		
    		if(len > 0) {
	    		byteStr = new byte[len];
	    		for(i = 0; i < len; i++) {
	    			byteStr[i] = dis.readByte();
	    		}
	    		
	    		return new String(byteStr);
    		}
    	} catch(Exception e) { }
		
		return "";
    }
    
    /**
     * Byte 0 holds the byte count, and the bytes follow in the platform default encoding.
     * readString expects this exact layout.
     */
    public static byte[] encodeString(String str) {
		byte[] bytes = str.getBytes();
    	byte[] data = new byte[bytes.length + 1];

		data[0] = (byte) bytes.length;
		
		for(int i = 0; i < bytes.length; i++) {
			data[i+1] = bytes[i];
		}
		
		return data;
    }
    
	/*
	 *  XTEA-style block cipher over 8-byte blocks, input zero-padded
	 */
	public static final byte[] encryptData(byte[] byteArr) {
		// 13 input bytes give count 2, so 16 output bytes, with the last 3 plain bytes being zero
		// padding.
		int count = byteArr.length / 8;
		int rest = byteArr.length % 8;
		if(rest > 0)
			count++;
		
		byte[] padded = new byte[count * 8];
		byte[] retByte = new byte[padded.length];
		
		// Copy ByteArray
		System.arraycopy(byteArr, 0, padded, 0, byteArr.length);
		
		for (int i = 0; i < count; i++) {

			byte[] data = cipherBlock(padded, i * 8, false);
			
			// Copy ByteArray
			System.arraycopy(data, 0, retByte, i * 8, 8);
		}

		return retByte;
	}

	public final static byte[] cipherBlock(byte[] data, int start, boolean decipher) {
		// Eight bytes from start are read as two little-endian ints; the caller must leave at
		// least 8 bytes from start.
		int v0 = ((data[start++] & 0xff)) | ((data[start++] & 0xff) << 8) | ((data[start++] & 0xff) << 16) | ((data[start++] << 24));
		int v1 = ((data[start++] & 0xff)) | ((data[start++] & 0xff) << 8) | ((data[start++] & 0xff) << 16) | ((data[start++] << 24));
		int sum = 0x00000000;
		int loops = 32;

		if (!decipher) {
			final int DELTA = 0x61C88647;

			while (loops-- > 0) {
				// Each round mixes one half with the other, choosing a key word from sum's low two
				// bits or from bits 11 and 12.
				v0 += ((v1 << 4 ^ v1 >> 5) + v1 ^ (sum + xteaKey[sum & 3]));
				sum -= DELTA;
				v1 += ((v0 << 4 ^ v0 >> 5) + v0 ^ (sum + xteaKey[(sum >> 11) & 3]));
			}
		} else {
			final int DELTA = 0x61C88647;
			// Deciphering starts from the sum that 32 enciphering rounds end on. It then undoes
			// the rounds in reverse, subtracting in the opposite half order.
			sum = 0xC6EF3720;
			while (loops-- > 0) {
				v1 -= ((v0 << 4 ^ v0 >> 5) + v0 ^ (sum + xteaKey[(sum >> 11) & 3]));
				sum += DELTA;
				v0 -= ((v1 << 4 ^ v1 >> 5) + v1 ^ (sum + xteaKey[sum & 3]));
			}
		}

		byte[] out = new byte[8];
		// The result is written back in the same little-endian layout the input was read in.
		out[0] = (byte) v0;
		out[1] = (byte) (v0 >>> 0x08);
		out[2] = (byte) (v0 >>> 0x10);
		out[3] = (byte) (v0 >>> 0x18);

		out[4] = (byte) v1;
		out[5] = (byte) (v1 >>> 0x08);
		out[6] = (byte) (v1 >>> 0x10);
		out[7] = (byte) (v1 >>> 0x18);

		return out;
	}

	public static byte[] decryptData(byte[] encrypted) {
		byte[] retByte = new byte[encrypted.length];
		// Only whole 8-byte blocks are deciphered; a trailing partial block would stay zero in the
		// output.
		int count = encrypted.length / 8;

		for (int i = 0; i < count; i++) {

			byte[] data = cipherBlock(encrypted, i * 8, true);

			// Copy ByteArray
			System.arraycopy(data, 0, retByte, i * 8, 8);
		}

		return retByte;
	}

	public static final String toHex(byte[] buf, boolean space)
    {
        // For {0x0A, 0xFF} with space set this yields "0A FF ", including the trailing space.
        StringBuffer s = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
        	int k = buf[i] & 0xFF;
            if (k < 0x10)
            	s.append('0');
        	
            s.append(Integer.toHexString(k));
            if (space)
            	s.append(' ');
        }
        
        return s.toString().toUpperCase();
    }
    
	public static void filterMainMenu() {
		// Removes entry 9 when scores are off and entry 10 when the web page is off. The new array
		// size assumes each of them appears once in the layout.
		int count = PinballCanvas.menuLayouts[0].length;
		short[] indexes;
		
		if(!scoresEnabled) count--;
		if(!webPageEnabled) count--;
		
		indexes = new short[count];
		
		count = 0;
		for(int i = 0; i < PinballCanvas.menuLayouts[0].length; i++) {
			if(!scoresEnabled 
					&& PinballCanvas.menuLayouts[0][i] == 9) continue;
			
			if(!webPageEnabled 
					&& PinballCanvas.menuLayouts[0][i] == 10) continue;
			
			indexes[count] = PinballCanvas.menuLayouts[0][i];
			count++;
		}
		
		// For example layout {1, 9, 10, 2} with scores on and web page off becomes {1, 9, 2}.
		PinballCanvas.menuLayouts[0] = indexes;
	}
	
	
}
