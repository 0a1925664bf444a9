// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DateUtils {
	private static Logger logger = Logger.getLogger(DateUtils.class.getName());

	/** date, optional time (H:m[:s[.S]]), optional zone text */
	private static final Pattern DATE_TIME = Pattern.compile(
			"^\\s*(\\d{4}-\\d{1,2}-\\d{1,2})(?:[ T]+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d+))?)?)?\\s*(.*?)\\s*$");

	private DateUtils() {
	}

	/**
	 * Parses Salesforce date text ("2012-08-08", read as local midnight) or datetime text
	 * ("2012-08-08T20:02:04.000Z" or "2012-08-08T20:02:04Z", read as UTC; an explicit offset
	 * such as "+05:30" is honoured). Null or blank gives null; anything else fails unchecked.
	 */
	public static Date convertStringToDateForSalesforce(String str) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		String s = str.trim();
		try {
			if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				df.setLenient(false);
				return df.parse(s);
			}
			Matcher m = DATE_TIME.matcher(s);
			if (!m.matches() || m.group(2) == null) {
				throw new UnCheckedException("Unparseable Salesforce date: " + str);
			}
			String millis = m.group(5) == null ? "0" : (m.group(5) + "00").substring(0, 3);
			String zone = m.group(6);
			TimeZone tz;
			if (zone.length() == 0 || zone.equalsIgnoreCase("Z")) {
				tz = TimeZone.getTimeZone("UTC");
			} else if (zone.matches("[+-]\\d{4}")) {
				tz = TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + zone.substring(3));
			} else if (zone.matches("[+-]\\d{1,2}(:\\d{2})?")) {
				tz = TimeZone.getTimeZone("GMT" + zone);
			} else {
				tz = TimeZone.getTimeZone(zone);
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:s.SSS");
			df.setLenient(false);
			df.setTimeZone(tz);
			return df.parse(m.group(1) + " " + m.group(2) + ":" + m.group(3) + ":"
					+ (m.group(4) == null ? "0" : m.group(4)) + "." + millis);
		} catch (ParseException e) {
			logger.error("Unparseable Salesforce date: " + str, e);
			throw new UnCheckedException("Unparseable Salesforce date: " + str, e);
		}
	}

	/**
	 * Completes dateStr so that new SimpleDateFormat(format).parse accepts it: a missing time
	 * becomes " 0:0:0.0" (or the parts of it the format has), missing seconds ":0", missing
	 * millis ".0", and a missing zone " GMT" when the format has a zone letter (z/Z/X). Text
	 * that doesn't start with a yyyy-MM-dd date is returned trimmed but otherwise unchanged.
	 * For example, with "yyyy-MM-dd H:m:s.S z": "2012-08-08 GMT" gives
	 * "2012-08-08 0:0:0.0 GMT", "2012-08-08 20:02:04 GMT" gives "2012-08-08 20:02:04.0 GMT".
	 */
	public static String baselineDate(String dateStr, String format) {
		if (dateStr == null) {
			return null;
		}
		Matcher m = DATE_TIME.matcher(dateStr);
		if (!m.matches() || format == null) {
			return dateStr.trim();
		}
		boolean fmtHour = format.indexOf('H') >= 0 || format.indexOf('h') >= 0
				|| format.indexOf('k') >= 0 || format.indexOf('K') >= 0;
		boolean fmtMinute = format.indexOf('m') >= 0;
		boolean fmtSecond = format.indexOf('s') >= 0;
		boolean fmtMillis = format.indexOf('S') >= 0;
		boolean fmtZone = format.indexOf('z') >= 0 || format.indexOf('Z') >= 0 || format.indexOf('X') >= 0;

		StringBuilder sb = new StringBuilder(m.group(1));
		if (fmtHour) {
			sb.append(' ').append(m.group(2) == null ? "0" : m.group(2));
			if (fmtMinute) {
				sb.append(':').append(m.group(3) == null ? "0" : m.group(3));
				if (fmtSecond) {
					sb.append(':').append(m.group(4) == null ? "0" : m.group(4));
					if (fmtMillis) {
						sb.append('.').append(m.group(5) == null ? "0" : m.group(5));
					}
				}
			}
		}
		String zone = m.group(6);
		if (fmtZone) {
			sb.append(' ').append(zone.length() == 0 ? "GMT" : zone);
		}
		return sb.toString();
	}
}
