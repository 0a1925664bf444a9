/*
 * Part of the stand-in Salesforce org (a host that is not rebuilt here): turns the SOQL this
 * library sends into H2 SQL whose literal values are bound as parameters.
 */
package standin.force;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.force.Schema.FieldDef;
import standin.force.Schema.ObjectDef;

public class Soql {

	/** One column of the answer: its name in the records and its field type. */
	public static class Column {
		public String name;
		public String type;
		public int scale;

		Column(String name, String type, int scale) {
			this.name = name;
			this.type = type;
			this.scale = scale;
		}
	}

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("and", "or", "not", "in",
			"like", "asc", "desc", "nulls", "first", "last", "group", "by", "order", "limit", "offset", "having",
			"true", "false", "null"));
	private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList("count", "count_distinct",
			"sum", "avg", "min", "max"));
	private static final Set<String> CLAUSE_ENDS = new HashSet<String>(Arrays.asList("group", "order", "limit",
			"offset", "having"));
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:"
			+ "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:[zZ]|[+-]\\d{2}:?\\d{2}))" // datetime
			+ "|(\\d{4}-\\d{2}-\\d{2})(?![\\w:])" // date
			+ "|('(?:\\\\.|[^'\\\\])*')" // string
			+ "|(-?\\d+(?:\\.\\d+)?)" // number
			+ "|([A-Za-z_][\\w.]*)" // name
			+ "|(!=|<>|<=|>=|[=<>(),])" // operator
			+ ")");

	public ObjectDef object;
	public String sql;
	public List<Object> params = new ArrayList<Object>();
	public List<Column> columns = new ArrayList<Column>();
	public boolean countOnly;
	public boolean aggregate;

	private List<String> tokens = new ArrayList<String>();
	private List<Integer> kinds = new ArrayList<Integer>();
	private Set<String> aliases = new HashSet<String>();

	/**
	 * Parses the SOQL; includeDeleted keeps the rows whose IsDeleted is true (queryAll).
	 * Throws IllegalArgumentException with the reason when the query can't be served.
	 */
	public Soql(String soql, Schema schema, boolean includeDeleted) {
		tokenize(soql);
		int from = indexOf("from", 0);
		if (tokens.isEmpty() || !tokens.get(0).equalsIgnoreCase("select") || from < 0 || from + 1 >= tokens.size()) {
			throw new IllegalArgumentException("unexpected token, expected SELECT ... FROM <object>: " + soql);
		}
		object = schema.object(tokens.get(from + 1));
		if (object == null) {
			throw new IllegalArgumentException("sObject type '" + tokens.get(from + 1) + "' is not supported.");
		}
		int rest = from + 2;
		int whereEnd = rest;
		if (rest < tokens.size() && tokens.get(rest).equalsIgnoreCase("where")) {
			whereEnd = rest + 1;
			while (whereEnd < tokens.size() && !CLAUSE_ENDS.contains(tokens.get(whereEnd).toLowerCase())) {
				whereEnd++;
			}
		}
		aggregate = indexOf("group", rest) >= 0;
		String select = selectList(1, from);
		StringBuilder b = new StringBuilder("SELECT ").append(select).append(" FROM ").append(object.table())
				.append(" WHERE ").append(includeDeleted ? "TRUE" : "\"ISDELETED\" = FALSE");
		if (whereEnd > rest) {
			b.append(" AND (").append(translate(rest + 1, whereEnd)).append(")");
		}
		b.append(" ").append(translate(whereEnd, tokens.size()));
		sql = b.toString().trim();
	}

	private void tokenize(String soql) {
		String text = soql.trim();
		Matcher m = TOKEN.matcher(text);
		int pos = 0;
		while (pos < text.length()) {
			if (!m.find(pos) || m.start() != pos) {
				throw new IllegalArgumentException("unexpected token at '" + text.substring(pos) + "'");
			}
			for (int g = 1; g <= 6; g++) {
				if (m.group(g) != null) {
					tokens.add(m.group(g));
					kinds.add(g);
				}
			}
			pos = m.end();
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}

	private int indexOf(String word, int start) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (t.equals("(")) depth++;
			else if (t.equals(")")) depth--;
			else if (depth == 0 && kinds.get(i) == 5 && t.equalsIgnoreCase(word)) return i;
		}
		return -1;
	}

	/** The SQL of the select list, filling columns as it goes. */
	private String selectList(int start, int end) {
		List<String> parts = new ArrayList<String>();
		int expr = 0;
		int i = start;
		while (i < end) {
			String t = tokens.get(i);
			if (i + 1 < end && tokens.get(i + 1).equals("(") && AGGREGATES.contains(t.toLowerCase())) {
				String fn = t.toLowerCase();
				if (fn.equals("count") && tokens.get(i + 2).equals(")")) {
					if (end - start != 3) {
						throw new IllegalArgumentException("COUNT() must be the only element in the SELECT list.");
					}
					countOnly = true;
					return "COUNT(*)";
				}
				FieldDef f = field(tokens.get(i + 2));
				if (!tokens.get(i + 3).equals(")")) {
					throw new IllegalArgumentException("unexpected token: " + tokens.get(i + 3));
				}
				i += 4;
				String name = "expr" + expr;
				if (i < end && !tokens.get(i).equals(",")) {
					name = tokens.get(i++);
					aliases.add(name.toLowerCase());
				} else {
					expr++;
				}
				aggregate = true;
				boolean counting = fn.startsWith("count");
				columns.add(new Column(name, counting ? "int" : fn.equals("sum") || fn.equals("avg") ? "double" : f.type, f.scale));
				parts.add(fn.equals("count_distinct") ? "COUNT(DISTINCT " + f.column() + ")" : fn.toUpperCase() + "(" + f.column() + ")");
			} else {
				FieldDef f = field(t);
				columns.add(new Column(f.name, f.type, f.scale));
				parts.add(f.column());
				i++;
			}
			if (i < end && !tokens.get(i++).equals(",")) {
				throw new IllegalArgumentException("unexpected token: " + tokens.get(i - 1));
			}
		}
		if (parts.isEmpty()) {
			throw new IllegalArgumentException("unexpected token: FROM");
		}
		return String.join(", ", parts);
	}

	private FieldDef field(String name) {
		FieldDef f = object.field(name);
		if (f == null) {
			throw new IllegalArgumentException("No such column '" + name + "' on entity '" + object.name + "'.");
		}
		return f;
	}

	/** The SQL of tokens [start, end) of a where, group by, order by or limit clause. */
	private String translate(int start, int end) {
		StringBuilder b = new StringBuilder();
		for (int i = start; i < end; i++) {
			String t = tokens.get(i);
			String lower = t.toLowerCase();
			String next = i + 1 < end ? tokens.get(i + 1).toLowerCase() : "";
			switch (kinds.get(i)) {
			case 1:
				b.append("? ");
				params.add(OffsetDateTime.parse(t.toUpperCase().replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2"))
						.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
				break;
			case 2:
				b.append("? ");
				params.add(LocalDate.parse(t));
				break;
			case 3:
				b.append("? ");
				params.add(t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1"));
				break;
			case 4:
				b.append("? ");
				params.add(new BigDecimal(t));
				break;
			case 5:
				if (KEYWORDS.contains(lower) || aliases.contains(lower)
						|| (AGGREGATES.contains(lower) && next.equals("("))) {
					b.append(t.toUpperCase()).append(" ");
				} else if (lower.equals("today") || lower.equals("yesterday") || lower.equals("tomorrow")) {
					b.append("? ");
					params.add(LocalDate.now(ZoneOffset.UTC).plusDays(lower.equals("today") ? 0 : lower.equals("yesterday") ? -1 : 1));
				} else {
					b.append(field(t).column()).append(" ");
				}
				break;
			default:
				if ((t.equals("=") || t.equals("!=") || t.equals("<>")) && next.equals("null")) {
					b.append(t.equals("=") ? "IS NULL " : "IS NOT NULL ");
					i++;
				} else {
					b.append(t.equals("!=") ? "<>" : t).append(" ");
				}
			}
		}
		return b.toString().trim();
	}
}
