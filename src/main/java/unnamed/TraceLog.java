/*
 * Marks code sections in the Android system trace through beginTrace and endTrace, both controlled
 * by the shared static enabled flag. Each beginTrace needs a matching endTrace on the same thread,
 * because Trace sections nest.
 */
package unnamed;

import android.os.Build;
import android.os.Trace;

/**
 * Trace类，用于检测运行效率
 * 
 */
public class TraceLog {

	/**
	 * Public and mutable, so any caller can switch tracing on or off for the whole process.
	 */
	public static boolean enabled = true;

	public static void log(String tag, String msg) {
		if (enabled) {
			msg = tag + "-"+ msg;
		}
	}

	public static void logInfo(String tag, String msg) {
		if (enabled) {
			msg = tag + "-"+ msg;
		}
	}

	public static void logError(String tag, String msg, Exception ex) {
		if (enabled) {
			msg = tag + "-"+ msg;
		}
	}

	public static void beginTrace(String tag, String msg) {
		if (enabled) {
			// Trace.beginSection exists only from API 18, so older devices skip the section.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Trace.beginSection(tag + "-" + msg);
			}
		}
		
		log(tag, msg);
	}

	public static void endTrace() {
		if (enabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Trace.endSection();
			}
		}
	}
}
