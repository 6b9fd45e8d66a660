package com.ibm.osg.util;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the platform's log tracker: logs to the registered
 * LogService, or to the given stream while there is none.
 */
public class LogTracker extends ServiceTracker {
	public static final int LOG_ERROR = LogService.LOG_ERROR;
	public static final int LOG_WARNING = LogService.LOG_WARNING;
	public static final int LOG_INFO = LogService.LOG_INFO;

	private PrintStream out;

	public LogTracker(BundleContext context, PrintStream out) {
		super(context, LogService.class.getName(), null);
		this.out = out;
		open();
	}

	public void log(int level, String message) {
		log(level, message, null);
	}

	public void log(int level, String message, Throwable cause) {
		LogService service = (LogService)getService();
		if (service != null) {
			service.log(level, message, cause);
			return;
		}
		out.println("[" + level + "] " + message);
		if (cause != null) {
			cause.printStackTrace(out);
		}
	}
}
