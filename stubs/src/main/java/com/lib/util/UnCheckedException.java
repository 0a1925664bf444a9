// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import org.apache.log4j.Logger;

/**
 * Unchecked wrapper used for every failure in the project.
 */
public class UnCheckedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(UnCheckedException.class.getName());

	public UnCheckedException(String message) {
		super(message);
	}

	public UnCheckedException(Throwable cause) {
		super(cause);
	}

	public UnCheckedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * When logError is true the message is also logged as an error where it is raised.
	 */
	public UnCheckedException(String message, boolean logError) {
		super(message);
		if (logError) {
			logger.error(message);
		}
	}
}
