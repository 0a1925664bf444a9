// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

	private RegexUtils() {
	}

	/**
	 * Every match of regex in text, one entry per match (the whole matched text). Null text gives
	 * an empty list.
	 */
	public static List<String> match(String regex, String text) {
		List<String> result = new ArrayList<String>();
		if (text == null) {
			return result;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			result.add(m.group());
		}
		return result;
	}

	/**
	 * One entry per match: the groups of that match, group 0 (the whole match) first.
	 */
	public static List<String[]> matchGroups(String regex, String text) {
		List<String[]> result = new ArrayList<String[]>();
		if (text == null) {
			return result;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			String[] groups = new String[m.groupCount() + 1];
			for (int i = 0; i <= m.groupCount(); i++) {
				groups[i] = m.group(i);
			}
			result.add(groups);
		}
		return result;
	}
}
