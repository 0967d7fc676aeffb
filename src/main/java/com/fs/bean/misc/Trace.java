/*
 * Static, synchronized methods share one PrintStream: while it is null, debug and error write to
 * the console without a time, and after traceOn each entry starts with a timing tag. The lock also
 * guards the shared SimpleDateFormat, which is not thread-safe.
 */
package com.fs.bean.misc;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * trace of a service: to the console, or after traceOn(file) appended to that file.
 */
public class Trace {
	private static PrintStream ps = null;
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Trace() {
	}

	public static synchronized void traceOn(String file) throws Exception {
		if (ps != null) ps.close();
		// Append mode keeps earlier traces, and autoflush writes each line at once.
		ps = new PrintStream(new FileOutputStream(file, true), true);
	}

	private static String timing() {
		return "<timing>" + format.format(new Date(System.currentTimeMillis())) + "</timing>";
	}

	public static synchronized void debug(Object msg) {
		if (ps == null) {
			System.out.println(msg);
		} else {
			ps.println(timing() + msg);
		}
	}

	public static synchronized void error(Throwable ex) {
		if (ps == null) {
			ex.printStackTrace();
		} else {
			ps.print(timing());
			ex.printStackTrace(ps);
		}
	}
}
