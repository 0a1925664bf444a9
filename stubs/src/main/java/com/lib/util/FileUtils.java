// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Logger;

public class FileUtils {
	private static Logger logger = Logger.getLogger(FileUtils.class.getName());

	private FileUtils() {
	}

	/**
	 * Reads the whole file as UTF-8. keepLineBreaks true returns the text exactly as stored;
	 * false joins the lines with no separator.
	 */
	public static String readFile(File f, boolean keepLineBreaks) {
		try {
			if (keepLineBreaks) {
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			return String.join("", lines);
		} catch (IOException e) {
			logger.error("Couldn't read file: " + f, e);
			throw new UnCheckedException("Couldn't read file: " + f, e);
		}
	}

	/** Writes data as UTF-8, creating or overwriting the file. */
	public static void createFile(File f, String data) {
		try {
			Files.write(f.toPath(), (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("Couldn't write file: " + f, e);
			throw new UnCheckedException("Couldn't write file: " + f, e);
		}
	}
}
