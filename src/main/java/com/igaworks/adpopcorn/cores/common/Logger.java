package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * SDK log. Levels: 0 error, 1 warning, 2 info, 3 debug.
 */
public class Logger {

	public static void log(Context context, String tag, String msg, int level) {
		switch (level) {
		case 0:
			Log.e(tag, msg);
			break;
		case 1:
			Log.w(tag, msg);
			break;
		case 2:
			Log.i(tag, msg);
			break;
		default:
			Log.d(tag, msg);
			break;
		}
	}

	/**
	 * Logs the message prefixed with the caller taken from trace[1] (trace[0] is the method that
	 * built the trace).
	 */
	public static void logWithTrace(Context context, String tag, StackTraceElement[] trace, String msg, int level) {
		String caller = "";
		if (trace != null && trace.length > 1)
			caller = trace[1].getClassName() + "." + trace[1].getMethodName() + ":" + trace[1].getLineNumber() + " ";
		log(context, tag, caller + msg, level);
	}

	/**
	 * Shows a setup error to the developer: an error log and a long toast.
	 */
	public static void logAlert(String msg, Context context) {
		Log.e("IGAW_QA", msg);
		try {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}
}
