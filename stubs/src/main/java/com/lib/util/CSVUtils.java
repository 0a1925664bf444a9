// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CSVUtils {
	private static Logger logger = Logger.getLogger(CSVUtils.class.getName());

	private CSVUtils() {
	}

	/**
	 * Writes each row, already in CSV form, as one line of the file (created or overwritten).
	 */
	public static void createFile(List<String> rows, String fileName) {
		try (BufferedWriter w = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8)) {
			if (rows != null) {
				for (String row : rows) {
					w.write(row == null ? "" : row);
					w.newLine();
				}
			}
		} catch (IOException e) {
			logger.error("Couldn't write file: " + fileName, e);
			throw new UnCheckedException("Couldn't write file: " + fileName, e);
		}
	}

	/**
	 * Reads a CSV file into one String[] per record. Fields may be double-quoted; inside quotes
	 * commas and line breaks are kept and "" stands for one quote. skipHeader drops the first
	 * record. Blank lines are skipped.
	 */
	public static List<String[]> readFile(String path, boolean skipHeader) {
		List<String[]> records = new ArrayList<String[]>();
		try (BufferedReader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			List<String> fields = new ArrayList<String>();
			StringBuilder field = new StringBuilder();
			boolean inQuotes = false;
			boolean headerSkipped = !skipHeader;
			String line;
			while ((line = r.readLine()) != null) {
				if (!inQuotes && line.length() == 0) {
					continue;
				}
				for (int i = 0; i < line.length(); i++) {
					char c = line.charAt(i);
					if (inQuotes) {
						if (c == '"') {
							if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
								field.append('"');
								i++;
							} else {
								inQuotes = false;
							}
						} else {
							field.append(c);
						}
					} else if (c == '"') {
						inQuotes = true;
					} else if (c == ',') {
						fields.add(field.toString());
						field.setLength(0);
					} else {
						field.append(c);
					}
				}
				if (inQuotes) {
					// quoted field continues on the next line
					field.append('\n');
					continue;
				}
				fields.add(field.toString());
				field.setLength(0);
				if (headerSkipped) {
					records.add(fields.toArray(new String[fields.size()]));
				} else {
					headerSkipped = true;
				}
				fields.clear();
			}
			if (inQuotes) {
				logger.warn("Unterminated quoted field at end of file: " + path);
				fields.add(field.toString());
				if (headerSkipped) {
					records.add(fields.toArray(new String[fields.size()]));
				}
			}
		} catch (IOException e) {
			logger.error("Couldn't read file: " + path, e);
			throw new UnCheckedException("Couldn't read file: " + path, e);
		}
		return records;
	}
}
