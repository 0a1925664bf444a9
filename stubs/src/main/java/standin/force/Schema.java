/*
 * Part of the stand-in Salesforce org (a host that is not rebuilt here): the objects and fields
 * it serves, read from the classpath file standin/schema.txt.
 */
package standin.force;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Schema {

	public static class FieldDef {
		public String name;
		public String type;
		public int scale;
		public boolean required, externalId, autoNumber, system;
		public String referenceTo;
		public String childRelationship;
		public String calc;

		FieldDef(String name, String type) {
			this.name = name;
			this.type = type;
		}

		/** The quoted H2 column of this field. */
		public String column() {
			return "\"" + name.toUpperCase() + "\"";
		}

		public boolean isCreateable() {
			return !system && calc == null && !autoNumber;
		}

		public boolean isUpdateable() {
			// Updateable here is the same as createable. In Salesforce a field can be createable
			// but not updateable, such as a master-detail reference that doesn't allow
			// reparenting.
			return isCreateable();
		}
	}

	public static class ObjectDef {
		public String name;
		public String prefix;
		public Map<String, FieldDef> fields = new LinkedHashMap<String, FieldDef>();

		ObjectDef(String name, String prefix) {
			this.name = name;
			this.prefix = prefix;
		}

		/** The field of that name, ignoring case, or null. */
		public FieldDef field(String name) {
			return fields.get(name.toLowerCase());
		}

		public String table() {
			return "\"" + name.toUpperCase() + "\"";
		}

		void add(FieldDef f) {
			fields.put(f.name.toLowerCase(), f);
		}
	}

	private Map<String, ObjectDef> objects = new LinkedHashMap<String, ObjectDef>();

	public Schema(String resource) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Schema.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			ObjectDef current = null;
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] words = line.split("\\s+");
				if (words[0].equals("object")) {
					current = new ObjectDef(words[1], words[2]);
					objects.put(current.name.toLowerCase(), current);
					// Only these five system fields are added to each object, while Salesforce
					// objects also carry audit references such as CreatedById and
					// LastModifiedById.
					addSystemField(current, "Id", "id");
					addSystemField(current, "IsDeleted", "boolean");
					addSystemField(current, "CreatedDate", "datetime");
					addSystemField(current, "LastModifiedDate", "datetime");
					addSystemField(current, "SystemModstamp", "datetime");
					continue;
				}
				FieldDef f = new FieldDef(words[0], words[1]);
				for (int i = 2; i < words.length; i++) {
					String w = words[i];
					if (w.equals("required")) f.required = true;
					else if (w.equals("externalId")) f.externalId = true;
					else if (w.equals("autoNumber")) f.autoNumber = true;
					else if (w.startsWith("scale=")) f.scale = Integer.parseInt(w.substring(6));
					else if (w.startsWith("ref=")) f.referenceTo = w.substring(4);
					else if (w.startsWith("child=")) f.childRelationship = w.substring(6);
					else if (w.startsWith("calc=")) {
						f.calc = line.substring(line.indexOf("calc=") + 5);
						break;
					}
				}
				current.add(f);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the stand-in schema " + resource, e);
		}
	}

	private static void addSystemField(ObjectDef o, String name, String type) {
		FieldDef f = new FieldDef(name, type);
		f.system = true;
		o.add(f);
	}

	/** The object of that name, ignoring case, or null. */
	public ObjectDef object(String name) {
		return name == null ? null : objects.get(name.toLowerCase());
	}

	public ObjectDef objectByPrefix(String id) {
		for (ObjectDef o : objects.values()) {
			if (id != null && id.startsWith(o.prefix)) {
				return o;
			}
		}
		return null;
	}

	public List<ObjectDef> objects() {
		return new ArrayList<ObjectDef>(objects.values());
	}

	/** The H2 type of a field's column. */
	static String sqlType(FieldDef f) {
		switch (f.type) {
		case "int": return "INTEGER";
		case "double": case "currency": case "percent": return "DECIMAL(18," + f.scale + ")";
		case "boolean": return "BOOLEAN";
		case "date": return "DATE";
		case "datetime": return "TIMESTAMP";
		case "textarea": return "VARCHAR(32000)";
		default: return "VARCHAR(255)";
		}
	}
}
