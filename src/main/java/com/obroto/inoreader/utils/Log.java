/*
 * Logging wrappers that forward to android.util.Log at the matching level only while
 * InoReaderApp.appDebuggable is true, and otherwise drop the message.
 */
package com.obroto.inoreader.utils;

import com.obroto.inoreader.InoReaderApp;

public class Log {
	
	/**
	 * The flag is read on every call, so changing it at runtime affects the next message.
	 */
	public static void i(String tag,String msg) {
        if (InoReaderApp.appDebuggable) {
            android.util.Log.i(tag,msg);
        }
	}
		 
 	public static void e(String tag,String msg) {
        if (InoReaderApp.appDebuggable) {
            android.util.Log.e(tag,msg);
        }
	}
	

 	public static void d(String tag,String msg) {
        if (InoReaderApp.appDebuggable) {
            android.util.Log.d(tag,msg);
        }
    }

 	public static void v(String tag,String msg) {
        if (InoReaderApp.appDebuggable) {
            android.util.Log.v(tag,msg);
        }
    }

 	public static void w(String tag,String msg) {
        if (InoReaderApp.appDebuggable) {
            android.util.Log.w(tag,msg);
        }
	}
}
