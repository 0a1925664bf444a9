/*
 * Part of the stand-in Salesforce org (a host that is not rebuilt here): turns the SOQL this
 * library sends into H2 SQL whose literal values are bound as parameters. Parent paths
 * <Relationship>.<Field> and child subqueries are served one level deep.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.force.Schema.FieldDef;
import standin.force.Schema.ObjectDef;

public class Soql {

	/**
	 * One column of the answer: its name in the records and its field type, the parent
	 * relationship it is read through, or the child subquery whose parent id it selects.
	 */
	public static class Column {
		public String name;
		public String type;
		public int scale;
		public String relationship;
		public String parentType;
		public Soql children;
		String sql;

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
	/** In a subquery: its child relationship, and its reference field, whose value is the first parameter. */
	public String relationship;
	private FieldDef link;

	private Schema schema;
	private List<String> tokens = new ArrayList<String>();
	private List<Integer> kinds = new ArrayList<Integer>();
	private Set<String> aliases = new HashSet<String>();
	private Map<String, String> joins = new LinkedHashMap<String, String>();

	/**
	 * Parses the SOQL; includeDeleted keeps the rows whose IsDeleted is true (queryAll).
	 * Throws IllegalArgumentException with the reason when the query can't be served.
	 */
	public Soql(String soql, Schema schema, boolean includeDeleted) {
		tokenize(soql);
		parse(schema, includeDeleted, null, soql);
	}

	/** The subquery in tokens [start, end) of the parent's select list. */
	private Soql(Soql parent, int start, int end) {
		tokens = parent.tokens.subList(start, end);
		kinds = parent.kinds.subList(start, end);
		parse(parent.schema, false, parent.object, String.join(" ", tokens));
	}

	private void parse(Schema schema, boolean includeDeleted, ObjectDef parent, String soql) {
		this.schema = schema;
		int from = indexOf("from", 0);
		if (tokens.isEmpty() || !tokens.get(0).equalsIgnoreCase("select") || from < 0 || from + 1 >= tokens.size()) {
			throw new IllegalArgumentException("unexpected token, expected SELECT ... FROM <object>: " + soql);
		}
		String name = tokens.get(from + 1);
		object = parent == null ? schema.object(name) : null;
		for (ObjectDef o : schema.objects()) {
			for (FieldDef f : o.fields.values()) {
				if (parent != null && parent.name.equals(f.referenceTo) && name.equalsIgnoreCase(f.childRelationship)) {
					object = o;
					link = f;
					relationship = f.childRelationship;
				}
			}
		}
		if (object == null) {
			throw new IllegalArgumentException(parent == null ? "sObject type '" + name + "' is not supported."
					: "Didn't understand relationship '" + name + "' in FROM part of query call.");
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
		String where = (includeDeleted ? "TRUE" : object.table() + ".\"ISDELETED\" = FALSE")
				+ (link != null ? " AND " + object.table() + "." + link.column() + " = ?" : "");
		if (whereEnd > rest) {
			where += " AND (" + translate(rest + 1, whereEnd) + ")";
		}
		String end = translate(whereEnd, tokens.size());
		sql = ("SELECT " + select + " FROM " + object.table() + String.join("", joins.values()) + " WHERE " + where + " " + end).trim();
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
			if (t.equals("(") && i + 1 < end && tokens.get(i + 1).equalsIgnoreCase("select")) {
				int close = i + 1;
				for (int depth = 1; depth > 0; close++) {
					depth += tokens.get(close).equals("(") ? 1 : tokens.get(close).equals(")") ? -1 : 0;
				}
				Column c = new Column(null, "id", 0);
				c.children = new Soql(this, i + 1, close - 1);
				c.name = c.children.relationship;
				c.sql = object.table() + ".\"ID\"";
				add(c, parts);
				i = close;
			} else if (i + 1 < end && tokens.get(i + 1).equals("(") && AGGREGATES.contains(t.toLowerCase())) {
				String fn = t.toLowerCase();
				if (fn.equals("count") && tokens.get(i + 2).equals(")")) {
					if (end - start != 3) {
						throw new IllegalArgumentException("COUNT() must be the only element in the SELECT list.");
					}
					countOnly = true;
					return "COUNT(*)";
				}
				Column f = column(tokens.get(i + 2));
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
				parts.add(fn.equals("count_distinct") ? "COUNT(DISTINCT " + f.sql + ")" : fn.toUpperCase() + "(" + f.sql + ")");
			} else {
				Column c = column(t);
				// a parent's fields follow its Id, which is selected once, where the parent is first named
				boolean nested = c.relationship != null && !aggregate;
				if (nested && columns.stream().noneMatch(x -> c.relationship.equals(x.relationship))) {
					add(column(c.relationship + ".Id"), parts);
				}
				if (!nested || !c.name.equals("Id")) {
					add(c, parts);
				}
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

	private void add(Column c, List<String> parts) {
		columns.add(c);
		parts.add(c.sql);
	}

	/** The column of a field of the object or of a parent path <Relationship>.<Field>, whose join it adds. */
	private Column column(String path) {
		int dot = path.indexOf('.');
		ObjectDef owner = object;
		String table = object.table();
		String relationship = null;
		if (dot >= 0) {
			// The relationship name is always the reference field's name without its trailing Id,
			// and only one dot is split. So custom relationships written with __r, and paths of
			// more than one parent level, fail here, though Salesforce serves both.
			FieldDef ref = object.field(path.substring(0, dot) + "Id");
			owner = ref == null ? null : schema.object(ref.referenceTo);
			if (owner == null) {
				throw new IllegalArgumentException("Didn't understand relationship '" + path.substring(0, dot) + "' in field path '" + path + "'.");
			}
			relationship = ref.name.substring(0, ref.name.length() - 2);
			table = "\"REL_" + relationship.toUpperCase() + "\"";
			joins.put(table, " LEFT JOIN " + owner.table() + " " + table + " ON " + table + ".\"ID\" = " + object.table() + "." + ref.column());
		}
		FieldDef f = owner.field(path.substring(dot + 1));
		if (f == null) {
			throw new IllegalArgumentException("No such column '" + path.substring(dot + 1) + "' on entity '" + owner.name + "'.");
		}
		Column c = new Column(f.name, f.type, f.scale);
		c.relationship = relationship;
		c.parentType = owner.name;
		c.sql = table + "." + f.column();
		return c;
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
					// These dates are taken in UTC and bound as a single day, while Salesforce
					// reads date literals in the user's time zone. It also matches a datetime
					// field against the whole day.
					params.add(LocalDate.now(ZoneOffset.UTC).plusDays(lower.equals("today") ? 0 : lower.equals("yesterday") ? -1 : 1));
				} else {
					// Any other name is taken as a field path, so WHERE semi-joins such as IN
					// (SELECT ...) are not served here, though Salesforce supports them. The same
					// goes for literals such as LAST_N_DAYS:n.
					b.append(column(t).sql).append(" ");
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
