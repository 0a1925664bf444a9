// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtils {

	private StringUtils() {
	}

	/** True for null or "" (whitespace is not empty). */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNonEmpty(String s) {
		return !isEmpty(s);
	}

	/** True only for "true", ignoring case and surrounding spaces; null is false. */
	public static boolean isTrue(String s) {
		return s != null && "true".equalsIgnoreCase(s.trim());
	}

	/**
	 * Splits str on the literal delimiter. trim trims each token; keepEmpty keeps tokens that are
	 * empty (after trimming), otherwise they are dropped. Null str gives an empty list.
	 */
	public static List<String> getList(String str, String delimiter, boolean trim, boolean keepEmpty) {
		List<String> result = new ArrayList<String>();
		if (str == null) {
			return result;
		}
		int start = 0;
		while (true) {
			int end = delimiter == null || delimiter.length() == 0 ? -1 : str.indexOf(delimiter, start);
			String token = end == -1 ? str.substring(start) : str.substring(start, end);
			if (trim) {
				token = token.trim();
			}
			if (keepEmpty || token.length() > 0) {
				result.add(token);
			}
			if (end == -1) {
				break;
			}
			start = end + delimiter.length();
		}
		return result;
	}

	/** A new mutable list holding the array's elements; null gives an empty list. */
	public static List<String> getListFromStringArray(String[] arr) {
		List<String> result = new ArrayList<String>();
		if (arr != null) {
			result.addAll(Arrays.asList(arr));
		}
		return result;
	}

	/** The list as an array; null gives null. */
	public static String[] getStringArrayFromList(List<String> list) {
		if (list == null) {
			return null;
		}
		return list.toArray(new String[list.size()]);
	}

	/** Elements joined with separator; null gives null. */
	public static String getConcatenatedString(String[] arr, String separator) {
		if (arr == null) {
			return null;
		}
		return getConcatenatedString(Arrays.asList(arr), separator);
	}

	/** Elements joined with separator; null gives null. */
	public static String getConcatenatedString(Collection<?> values, String separator) {
		if (values == null) {
			return null;
		}
		String sep = separator == null ? "" : separator;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object v : values) {
			if (!first) {
				sb.append(sep);
			}
			first = false;
			sb.append(v);
		}
		return sb.toString();
	}

	/** Elements joined with ","; null gives null. */
	public static String getCommaSeparatedString(Collection<?> values) {
		return getConcatenatedString(values, ",");
	}

	/**
	 * Replaces search with replacement in s: only the first occurrence when firstOnly is true,
	 * every occurrence otherwise. Literal text, not a regex.
	 */
	public static String replace(String s, String search, String replacement, boolean firstOnly) {
		if (s == null || search == null || search.length() == 0) {
			return s;
		}
		String rep = replacement == null ? "" : replacement;
		if (!firstOnly) {
			return s.replace(search, rep);
		}
		int i = s.indexOf(search);
		if (i == -1) {
			return s;
		}
		return s.substring(0, i) + rep + s.substring(i + search.length());
	}

	/**
	 * Drops characters not allowed in XML 1.0 (control characters other than tab, LF and CR,
	 * lone surrogates, U+FFFE and U+FFFF). Null gives null.
	 */
	public static String removeInvalidXMLChars(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			boolean valid = cp == 0x9 || cp == 0xA || cp == 0xD
					|| (cp >= 0x20 && cp <= 0xD7FF)
					|| (cp >= 0xE000 && cp <= 0xFFFD)
					|| (cp >= 0x10000 && cp <= 0x10FFFF);
			if (valid) {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	/** One line: "ClassName[field=value, ...]" over the non-static fields of the class chain. */
	public static String getToString(Object o) {
		if (o == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append("[");
		boolean first = true;
		for (Field f : getFields(o.getClass())) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(f.getName()).append("=").append(readField(f, o));
		}
		return sb.append("]").toString();
	}

	/** Multi-line dump: the class name, then one "  field: value" line per non-static field. */
	public static String getPrintableObject(Object o) {
		if (o == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(o.getClass().getName()).append(" {\n");
		for (Field f : getFields(o.getClass())) {
			sb.append("  ").append(f.getName()).append(": ").append(readField(f, o)).append("\n");
		}
		return sb.append("}").toString();
	}

	private static List<Field> getFields(Class<?> c) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : k.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
					own.add(f);
				}
			}
			fields.addAll(0, own);
		}
		return fields;
	}

	private static String readField(Field f, Object o) {
		try {
			f.setAccessible(true);
			Object v = f.get(o);
			if (v != null && v.getClass().isArray()) {
				if (v instanceof Object[]) {
					return Arrays.deepToString((Object[]) v);
				}
				return v.getClass().getComponentType().getName() + "[" + java.lang.reflect.Array.getLength(v) + "]";
			}
			return String.valueOf(v);
		} catch (Exception e) {
			return "?";
		}
	}
}
