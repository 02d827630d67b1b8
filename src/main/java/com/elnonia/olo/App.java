/*
 * Holds process-wide state and helpers. onCreate installs a crash logger that writes into the web
 * cache and then defers to the earlier handler. It also stores the application context statically
 * and loads the Simplified and Traditional Chinese message sections. The static helpers read that
 * context, so they need onCreate to have run. encrypt yields AES-CBC ciphertext in a URL-style
 * Base64 form, and a synchronized static map plus an id counter give shared storage.
 */
package com.elnonia.olo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Base64;
import android.util.Log;

import app.platform.base.common.util.helper.CommonUtils;
import app.web.AppConfig;
import app.script.ScriptParser;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class App extends Application {
	//data
	@SuppressLint("StaticFieldLeak")
	public static Context context;
	/**
	 * The handler in place before this one; logCrash forwards to it after saving the log, so the
	 * platform's crash handling still follows.
	 */
	public Thread.UncaughtExceptionHandler previousHandler;
	public static boolean initialized = false;
	public static Map<String, Object> store = new HashMap<String, Object>();
	public static int idCounter = 0;
	
	public void onCreate() {
		super.onCreate();
		
		//Exception Handler
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaught(App.this, thread, e);
			}
			
		});
		
		context = getApplicationContext();
		
		// Clears any sections already in the static map, then loads each language file in its own
		// try, so a failure in one still lets the other load.
		ScriptParser.sections.clear();
		
		//Simplified Chinese
		try {
			ScriptParser.parseSections(CommonUtils.readAsset(this, "Language/zhcn_message.txt"), "zhcn", "M");
		}
		catch(Exception e) {
			Log.i("Application", e.getMessage());
		}
		
		//Traditional Chinese
		try {
			ScriptParser.parseSections(CommonUtils.readAsset(this, "Language/zhtw_message.txt"), "zhtw", "M");
		}
		catch(Exception e) {
			Log.i("Application", e.getMessage());
		}
	}
	
	//Handle Uncaught Exception
	public static void handleUncaught(App self, Thread thread, Throwable e) {
		self.logCrash(thread, e);
	}
	
	//Log Crash
	public final void logCrash(Thread thread, Throwable e) {
		String logText;
		
		e.printStackTrace();
		
		//Current DateTime
		logText = CommonUtils.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss");
		logText += "\n";
		
		//Exception Message
		logText += e.toString() + "\n";
		
		// Stack Trace
		for(StackTraceElement element: e.getStackTrace()) {
			logText += element.toString() + "\n";
		}
		
		//Append WebCache
		logText += "\n";
		// The new entry comes first and the earlier ErrorLog follows it, so cutting from the front
		// keeps the newest crash.
		logText += AppConfig.getWebCache("ErrorLog");
		
		//Limitation
		if (logText.length() > 5000) {
			// Over 5000 characters, only the first 2000 are kept; for example, a 6200-character
			// log is saved as its first 2000.
			logText = logText.substring(0, 2000);
		}
		
		//Write Error Log
		AppConfig.saveWebCache("ErrorLog", logText);
		
		previousHandler.uncaughtException(thread, e);
	}
	
	//Application Name
	static public String getAppName() {
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			
			return(context.getPackageManager().getApplicationLabel(applicationInfo).toString());
		}
		catch(Exception e) {
			throw(
				new RuntimeException("Can't get app label(" + e.getMessage() + ")")
			);
		}
	}
	
	//Application Version Code
	static public int getVersionCode() {
		try {
			return(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		}
		catch(Exception e) {
			throw(
				new RuntimeException("Can't get app version code(" + e.getMessage() + ")")
			);
		}
	}
	
	//Card Name
	static public String getCardName() {
		return("OCARD");
	}

	//Consumer Name
	static public String getConsumerName() {
		return("OLOConsumerAndroid");
	}
	
	//App Context
	static public Context getContext() {
		return(context);
	}
	
	//App Debug Mode
	static public boolean isDebugBuild() {
		return("DEBUG".equals(CommonUtils.getBuildProperty(context, "BUILD_TYPE")));
	}
	
	//Encrypt
	public static String encrypt(String plainText) {
		byte[] plainTextBytes = new byte[0], encodeBytes = new byte[0], keyBytes = new byte[0], ivBytes = new byte[0];
		String encodeText = "", key = "", iv = "";
		
		try {
			plainTextBytes = plainText.getBytes("UTF-8");
			
			// Key and IV both come from the same encrypt key string; below they are resized to 32
			// and 16 bytes.
			key = AppConfig.getEncryptKey();
			iv = AppConfig.getEncryptKey();
			
			// An empty input skips encryption and returns an empty string. A null input throws
			// from getBytes and is rethrown unchanged.
			if (plainTextBytes != null && plainTextBytes.length != 0) {
				//Key
				keyBytes = key.getBytes("US-ASCII");
				
				// AES-256 needs a 32-byte key. Shorter keys are filled with 0x03 bytes and longer
				// ones truncated; for example, a 20-byte key gets bytes 20 to 31 set to 0x03.
				if (keyBytes.length != 32) {
					byte[] tmp;
					tmp = new byte[32];
					
					if (keyBytes.length < 32) {
						System.arraycopy(keyBytes, 0, tmp, 0, keyBytes.length);
						for(int ix = keyBytes.length; ix < 32; ix++) {
							tmp[ix] = 0x03;
						}
					}
					else {
						System.arraycopy(keyBytes, 0, tmp, 0, 32);
					}
					
					keyBytes = tmp;
				}
				
				//iv
				ivBytes = iv.getBytes("US-ASCII");
				
				// The IV must be one 16-byte AES block, filled or truncated the same way.
				if (ivBytes.length != 16) {
					byte[] tmp;
					tmp = new byte[16];
					
					if (ivBytes.length < 16) {
						System.arraycopy(ivBytes, 0, tmp, 0, ivBytes.length);
						for(int ix = ivBytes.length; ix < 16; ix++) {
							tmp[ix] = 0x03;
						}
					}
					else {
						System.arraycopy(ivBytes, 0, tmp, 0, 16);
					}
					
					ivBytes = tmp;
				}
				
				//Encrypt
				Security.addProvider(new BouncyCastleProvider());
				
				SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
				
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(ivBytes));
				encodeBytes = cipher.doFinal(plainTextBytes);
			}
			
			encodeText = "";
			
			if (encodeBytes != null && encodeBytes.length != 0) {
				encodeText = Base64.encodeToString(encodeBytes, Base64.NO_WRAP);
				// Swapping + and / for - and _ lets the text sit in URLs.
				encodeText = encodeText.replace("+", "-").replace("/", "_");
				
				int ix = encodeText.indexOf("=");
				
				//Replace the padding with its length
				if (ix >= 0) {
					encodeText = encodeText.substring(0, ix) + (encodeText.length()-ix);
				}
				else {
					encodeText += "0"; //No padding
				}
			}
		}
		catch(Throwable e) {
			// Any Throwable, checked ones included, is rethrown as is. The cast inside sneakyThrow
			// is erased at runtime, and this outer throw only satisfies the compiler.
			throw(App.<RuntimeException>sneakyThrow(e));
		}
		
		return(encodeText);
	}
	
	//Rethrow without wrapping
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw((T)e);
	}
	
	//nextId
	public static synchronized int nextId() {
		// Starts from 0, so the first id is 1. Synchronization gives concurrent callers distinct
		// values.
		idCounter++;
		return(idCounter);
	}
	
	//putValue
	public static synchronized void putValue(String key, Object value) {
		store.put(key, value);
	}
	
	//keysWithPrefix
	public static synchronized List<String> keysWithPrefix(String prefix) {
		List<String> result = new ArrayList<String>();
		
		for(String key: store.keySet()) {
			if (key.startsWith(prefix)) {
				result.add(key);
			}
		}
		
		return(result);
	}
	
	//getValue
	public static synchronized Object getValue(String key) {
		// Returns null both for a missing key and for a key stored with null.
		if (store.containsKey(key)) {
			return(store.get(key));
		}else {
			return(null);
		}
	}

	//removeValue
	public static synchronized void removeValue(String key) {
		if (store.containsKey(key)) {
			store.remove(key);
		}
	}
}
