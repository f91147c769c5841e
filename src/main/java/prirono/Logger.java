/*
 * Static logging facade over one backend created when the class loads; the logging methods feed
 * one of the backend's two log overloads, differing only in which arguments they fill, null or
 * repeat. Methods taking the message as a String set bit 0x200 in total, while those taking an
 * Object pass total unchanged. The rest forward listener and task registration, name, time, level
 * and cancellation to the same backend.
 */
package prirono;

public final
class Logger implements MarkerOne {
	public static void attach(LogConfig $) {
		backend.addListener($);
	}
	
	public static String describe() {
		return backend.getName();
	}
	
	public static long getTime() {
		return backend.now();
	}
	
	private static final TaskContext backend = new NormalLogInstance();
	
	/**
	 * Errors use level 5; without a backend they print to standard error instead.
	 */
	public static void logError(Object params, String supplier, String rest) {
		if (backend != null) {
			backend.log(params, supplier, 5, rest);
		} else {
			System.err.println("ERROR during init: " + supplier);
			System.err.println(params);
		}
	}
	
	public static void flush() {
		backend.cancel();
	}
	
	public static void setLevel(int state) {
		backend.setState(state);
	}
	
	public static void logWithSource(Object params, String source, int total,
			String supplier) {
		// params goes in twice, as the message and as the final argument.
		logDetailed(params, source, total, supplier, params);
	}
	
	public static void logEvent(HostResolver2 $) {
		backend.addTask($);
	}
	
	public static void logDetailed(Object params, String source,
			int total, String supplier, Object rest) {
		backend.log(params, source, total, supplier, rest);
	}
	
	public static void logFull(Object params, String supplier, int total,
			String rest) {
		backend.log(params, supplier, total, rest);
	}
	
	public static void logAt(Object params, int total, String rest) {
		// rest fills the supplier slot and params the final one, with no source.
		logDetailed(params, null, total, rest, params);
	}
	
	public static void logLevel(Object params, int total, String rest) {
		backend.log(params, null, total, rest);
	}
	
	public static void logText(String text, int total, String rest) {
		backend.log(text, null, total | 0x200, rest);
	}
	
	public static void logObject(Object params, int total, String supplier,
			Object rest) {
		backend.log(params, null, total, supplier, rest);
	}
	
	public static void logNamed(String supplier, String source,
			int total, String rest) {
		backend.log(supplier, source, total | 0x200, rest);
	}
	
	public static void logMessage(String text, int total) {
		backend.log(text, null, total | 0x200, null);
	}

	/**
	 * From here on each method forwards to one above; only logKeyed changes an argument, setting
	 * bit 0x200.
	 */
	public static void log(Object params, int total, String rest) {
		logLevel(params, total, rest);
	}
	
	public static void log(String text, int total, String rest) {
		logText(text, total, rest);
	}
	
	public static void log(String text, int total) {
		logMessage(text, total);
	}
	
	public static void log(Object params, String supplier, int total, String rest) {
		logFull(params, supplier, total, rest);
	}
	
	public static void logWith(Object params, String source, int total, String supplier) {
		logWithSource(params, source, total, supplier);
	}
	
	public static void logObject(Object params, int total, String rest) {
		logLevel(params, total, rest);
	}
	
	public static void logKeyed(String text, int total, String supplier, Object rest) {
		// rest is the spam-filter key.
		logObject(text, total | 0x200, supplier, rest);
	}
	
	public static void logSummary(String text, int total, String supplier, Object rest) {
		logKeyed(text, total, supplier, rest);
	}
	
	public static void logEvent(String text, int total, String rest) {
		logText(text, total, rest);
	}
	
	public static void warn(String text, int total, String rest) {
		logText(text, total, rest);
	}
	
	public static void logTagged(String supplier, String source, int total, String rest) {
		logNamed(supplier, source, total, rest);
	}
	
	public static void logDebug(String supplier, String source, int total, String rest) {
		logNamed(supplier, source, total, rest);
	}
	
	/**
	 * Registers the object with the backend as a task, the same way logEvent(HostResolver2) does.
	 */
	public static void setSystem(HostResolver2 $) {
		logEvent($);
	}
}
