// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Base for classes that read settings from a java.util.Properties file.
 */
public abstract class CustomProperties {
	private static Logger logger = Logger.getLogger(CustomProperties.class.getName());

	private Properties properties = new Properties();

	protected abstract String getFileName();

	/**
	 * Loads the properties from fileName: a file system path first, then a classpath resource
	 * of that name. Throws UnCheckedException when neither exists or the file can't be read.
	 */
	protected void init(String fileName) {
		if (fileName == null) {
			throw new UnCheckedException("No properties file name given");
		}
		Properties props = new Properties();
		try {
			File f = new File(fileName);
			InputStream in;
			if (f.isFile()) {
				in = new FileInputStream(f);
			} else {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				in = cl != null ? cl.getResourceAsStream(fileName) : null;
				if (in == null) {
					in = CustomProperties.class.getClassLoader().getResourceAsStream(fileName);
				}
			}
			if (in == null) {
				throw new UnCheckedException("Properties file not found on disk or in classpath: " + fileName);
			}
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.error("Couldn't load properties file: " + fileName, e);
			throw new UnCheckedException("Couldn't load properties file: " + fileName, e);
		}
		this.properties = props;
		logger.info("Loaded " + props.size() + " properties from " + fileName);
	}

	/** The value for key as stored in the file; null when absent. */
	public String getString(String key) {
		return properties.getProperty(key);
	}
}
