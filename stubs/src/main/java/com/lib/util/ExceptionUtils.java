// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	private ExceptionUtils() {
	}

	/**
	 * Full stack trace text, causes included; "" for null.
	 */
	public static String getStackTrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * One line: "SimpleClassName: message", followed by " (cause: ...)" for each cause.
	 */
	public static String getFriendlyExceptionString(Exception e) {
		if (e == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(describe(e));
		Throwable cause = e.getCause();
		while (cause != null && cause != e) {
			sb.append(" (cause: ").append(describe(cause)).append(")");
			if (cause.getCause() == cause) {
				break;
			}
			cause = cause.getCause();
		}
		return sb.toString().replace('\n', ' ').replace('\r', ' ');
	}

	private static String describe(Throwable t) {
		String msg = t.getMessage();
		return t.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
	}
}
