// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import org.apache.log4j.Logger;

public class GenericUtils {
	private static Logger logger = Logger.getLogger(GenericUtils.class.getName());

	private GenericUtils() {
	}

	/**
	 * Sleeps the given number of seconds; 0 or less returns at once. An interrupt ends the wait
	 * early and keeps the thread's interrupt flag set.
	 */
	public static void wait(int seconds, String who) {
		if (seconds <= 0) {
			return;
		}
		logger.info(who + " waiting " + seconds + " second(s)");
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
