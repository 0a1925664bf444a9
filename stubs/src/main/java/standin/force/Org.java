/*
 * The stand-in Salesforce org. Salesforce itself is a host and is not rebuilt here: this plain
 * stand-in answers the partner API calls of SoapBindingStub in the same JVM. It keeps one org per
 * username, made at its first login, in an in-memory H2 database whose tables come from
 * standin/schema.txt, and does the work on the data it is given.
 */
package standin.force;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Email;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.ExceptionCode;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.MergeRequest;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SendEmailResult;
import com.sforce.soap.partner.SingleEmailMessage;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;

import standin.force.Schema.FieldDef;
import standin.force.Schema.ObjectDef;

/**
 * Runs each org on its own in-memory H2 database, held open by this object, so its data lasts only
 * as long as the JVM. Salesforce's triggers, validation rules, sharing and limits have no
 * counterpart here; only the checks in this class apply.
 */
public class Org {

	static final Schema SCHEMA = new Schema("standin/schema.txt");
	private static final Map<String, Org> ORGS = new HashMap<String, Org>();
	private static final Map<String, Org> SESSIONS = new HashMap<String, Org>();
	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static Logger logger = Logger.getLogger(Org.class.getName());

	private final Connection db;
	private final String orgId;
	final String userId;
	private long lastId;
	private int lastCursor;
	private final Map<String, List<SObject>> cursors = new HashMap<String, List<SObject>>();
	private final List<Email> sentEmails = new ArrayList<Email>();

	private Org(String username) throws Exception {
		orgId = String.format("00D%015d", ORGS.size() + 1);
		db = DriverManager.getConnection("jdbc:h2:mem:" + orgId);
		for (ObjectDef o : SCHEMA.objects()) {
			List<String> columns = new ArrayList<String>();
			for (FieldDef f : o.fields.values()) {
				columns.add(f.column() + " " + Schema.sqlType(f) + (f.calc != null ? " GENERATED ALWAYS AS (" + f.calc + ")" : ""));
			}
			db.createStatement().execute("CREATE TABLE " + o.table() + " (" + String.join(", ", columns) + ", PRIMARY KEY (\"ID\"))");
		}
		db.setAutoCommit(false);
		SObject user = new SObject();
		user.setType("User");
		user.set_any(new MessageElement[] { new MessageElement(new QName("Username"), username),
				new MessageElement(new QName("Name"), username) });
		userId = insert(user);
		db.commit();
		logger.info("stand-in org " + orgId + " made for " + username);
	}

	static UnexpectedErrorFault fault(String code, String message) {
		return new UnexpectedErrorFault(new ExceptionCode(code), message);
	}

	/**
	 * Logs in to the username's org, making it at the first login. The URLs are on Endpoint's port
	 * and carry the API version that ends the login endpoint.
	 */
	public static synchronized LoginResult login(String username, String password, String endpoint) throws UnexpectedErrorFault {
		// Any non-empty password is accepted, and an unknown username gets a new org, whereas
		// Salesforce answers INVALID_LOGIN for a wrong password or an unknown user.
		if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
			throw fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
		}
		Org org = ORGS.get(username.toLowerCase());
		if (org == null) {
			try {
				org = new Org(username);
			} catch (Exception e) {
				throw fault("UNKNOWN_EXCEPTION", e.toString());
			}
			ORGS.put(username.toLowerCase(), org);
		}
		// A session stays valid until logout removes it, whereas Salesforce sessions also expire
		// after a period without activity.
		String sessionId = org.orgId + "!" + UUID.randomUUID().toString().replace("-", "");
		SESSIONS.put(sessionId, org);
		String version = endpoint.substring(endpoint.lastIndexOf('/') + 1);
		String base = "http://localhost:" + Endpoint.port() + "/services/Soap/";
		return new LoginResult(sessionId, base + "u/" + version + "/" + org.orgId, base + "m/" + version + "/" + org.orgId);
	}

	public static synchronized Org forSession(String sessionId) throws UnexpectedErrorFault {
		Org org = SESSIONS.get(sessionId);
		if (org == null) {
			throw fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
		}
		return org;
	}

	public static synchronized void logout(String sessionId) throws UnexpectedErrorFault {
		forSession(sessionId);
		SESSIONS.remove(sessionId);
	}

	/** The org of that username, or null before its first login. */
	public static synchronized Org forUser(String username) {
		return ORGS.get(username.toLowerCase());
	}

	public synchronized List<Email> getSentEmails() {
		return sentEmails;
	}

	public synchronized QueryResult query(String soql, boolean includeDeleted, int batchSize) throws UnexpectedErrorFault {
		Soql q;
		try {
			q = new Soql(soql, SCHEMA, includeDeleted);
		} catch (RuntimeException e) {
			throw fault("MALFORMED_QUERY", e.getMessage());
		}
		try {
			if (q.countOnly) {
				try (ResultSet rs = run(q, null)) {
					rs.next();
					return new QueryResult(true, null, new SObject[0], rs.getInt(1));
				}
			}
			List<SObject> rows = records(q, null);
			db.commit();
			return page(rows, 0, batchSize);
		} catch (SQLException e) {
			throw fault("MALFORMED_QUERY", e.getMessage());
		}
	}

	/** The result of a query; a subquery's first parameter is its parent's id. */
	private ResultSet run(Soql q, String parentId) throws SQLException {
		PreparedStatement ps = db.prepareStatement(q.sql);
		ps.closeOnCompletion();
		List<Object> params = new ArrayList<Object>(q.params);
		if (q.relationship != null) {
			params.add(0, parentId);
		}
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps.executeQuery();
	}

	/**
	 * The records of a query. A parent is one element of its relationship's name holding an
	 * SObject, or a nil element when the reference is empty; a subquery is one element holding the
	 * QueryResult of the parent's children.
	 */
	private List<SObject> records(Soql q, String parentId) throws SQLException {
		List<SObject> rows = new ArrayList<SObject>();
		try (ResultSet rs = run(q, parentId)) {
			while (rs.next()) {
				SObject record = new SObject();
				record.setType(q.aggregate ? "AggregateResult" : q.object.name);
				List<MessageElement> fields = new ArrayList<MessageElement>();
				Map<String, SObject> parents = new HashMap<String, SObject>();
				for (int i = 0; i < q.columns.size(); i++) {
					Soql.Column c = q.columns.get(i);
					Object value = toValue(rs.getObject(i + 1), c.type);
					MessageElement e = value != null ? new MessageElement(new QName(c.name), value) : nil(c.name);
					if (c.children != null) {
						SObject[] children = records(c.children, (String) value).toArray(new SObject[0]);
						fields.add(typed(c.name, "QueryResult", new QueryResult(true, null, children, children.length)));
					} else if (c.relationship != null && !q.aggregate) {
						SObject parent = parents.get(c.relationship);
						if (parent == null) {
							// its Id column comes first
							parent = new SObject();
							parent.setType(c.parentType);
							parent.setId((String) value);
							parent.set_any(new MessageElement[0]);
							parents.put(c.relationship, parent);
							fields.add(value == null ? nil(c.relationship) : typed(c.relationship, "sObject", parent));
						}
						MessageElement[] any = Arrays.copyOf(parent.get_any(), parent.get_any().length + 1);
						any[any.length - 1] = e;
						parent.set_any(any);
					} else {
						fields.add(e);
						if (!q.aggregate && c.name.equals("Id")) {
							record.setId((String) value);
						}
					}
				}
				record.set_any(fields.toArray(new MessageElement[0]));
				rows.add(record);
			}
		}
		return rows;
	}

	/** A field element holding an SObject or QueryResult, which getValueAsType gives back as the deserializer does. */
	private static MessageElement typed(String name, String type, Object value) {
		MessageElement e = new MessageElement(new QName(name), value) {
			@Override
			public Object getValueAsType(QName type) {
				return getObjectValue();
			}
		};
		e.setType(new QName(type));
		return e;
	}

	/** A field element without a value: as one read from a response, its typed value is null. */
	private static MessageElement nil(String name) {
		return new MessageElement(new QName(name), null) {
			@Override
			public Object getObjectValue(Class cls) {
				return null;
			}
		};
	}

	public synchronized QueryResult queryMore(String locator, int batchSize) throws UnexpectedErrorFault {
		List<SObject> rows = cursors.remove(locator);
		if (rows == null) {
			throw fault("INVALID_QUERY_LOCATOR", "invalid query locator");
		}
		return page(rows, Integer.parseInt(locator.substring(locator.lastIndexOf('-') + 1)), batchSize);
	}

	/**
	 * The batch size is taken as given, whereas Salesforce keeps it between 200 and 2000. Here a
	 * batch size of 50 over 120 rows gives pages of 50, 50 and 20.
	 */
	private QueryResult page(List<SObject> rows, int start, int batchSize) {
		int end = Math.min(rows.size(), start + batchSize);
		String locator = null;
		if (end < rows.size()) {
			locator = orgId + "-" + (++lastCursor) + "-" + end;
			cursors.put(locator, rows);
		}
		return new QueryResult(locator == null, locator, rows.subList(start, end).toArray(new SObject[0]), rows.size());
	}

	/** A record-level failure: it becomes that record's error, not a fault. */
	private static class RecordException extends Exception {
		RecordException(String message) {
			super(message);
		}
	}

	private interface RecordWork {
		String run(int i) throws Exception;
	}

	/** Runs the work for each record in a transaction of its own; the messages of failures. */
	private String[] each(int count, String[] ids, RecordWork work) {
		String[] errors = new String[count];
		for (int i = 0; i < count; i++) {
			try {
				ids[i] = work.run(i);
				db.commit();
			} catch (Exception e) {
				errors[i] = e instanceof RecordException ? e.getMessage() : e.toString();
				try {
					db.rollback();
				} catch (SQLException ignored) {
				}
			}
		}
		return errors;
	}

	private static Error[] errors(String message) {
		return message == null ? null : new Error[] { new Error(message) };
	}

	public synchronized SaveResult[] create(SObject[] records) {
		String[] ids = new String[records.length];
		String[] errors = each(records.length, ids, i -> insert(records[i]));
		SaveResult[] result = new SaveResult[records.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new SaveResult(ids[i], errors[i] == null, errors(errors[i]));
		}
		return result;
	}

	public synchronized SaveResult[] update(SObject[] records) {
		String[] ids = new String[records.length];
		String[] errors = each(records.length, ids, i -> {
			ObjectDef o = live(records[i].getId());
			return update(o, records[i].getId(), records[i]);
		});
		SaveResult[] result = new SaveResult[records.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new SaveResult(ids[i] != null ? ids[i] : records[i].getId(), errors[i] == null, errors(errors[i]));
		}
		return result;
	}

	public synchronized UpsertResult[] upsert(String externalIdFieldName, SObject[] records) {
		String[] ids = new String[records.length];
		boolean[] created = new boolean[records.length];
		String[] errors = each(records.length, ids, i -> {
			SObject r = records[i];
			ObjectDef o = object(r.getType());
			FieldDef key = o.field(externalIdFieldName);
			if (key == null || !(key.externalId || key.name.equals("Id"))) {
				throw new RecordException("Field " + externalIdFieldName + " is not an External ID or Id field of " + o.name);
			}
			Object value = key.name.equals("Id") ? r.getId() : null;
			for (int j = 0; r.get_any() != null && j < r.get_any().length; j++) {
				if (key.name.equalsIgnoreCase(r.get_any()[j].getName())) {
					value = toColumn(key, r.get_any()[j]);
				}
			}
			List<String> matches = select("SELECT \"ID\" FROM " + o.table() + " WHERE " + key.column() + " = ? AND \"ISDELETED\" = FALSE", value);
			if (matches.size() > 1) {
				throw new RecordException("Duplicate external id specified: " + value);
			}
			created[i] = matches.isEmpty();
			return created[i] ? insert(r) : update(o, matches.get(0), r);
		});
		UpsertResult[] result = new UpsertResult[records.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new UpsertResult(ids[i], errors[i] == null, created[i] && errors[i] == null, errors(errors[i]));
		}
		return result;
	}

	public synchronized DeleteResult[] delete(String[] ids) {
		// Only the named record is flagged as deleted. Salesforce also deletes its master-detail
		// children, which stay live here.
		String[] errors = each(ids.length, new String[ids.length], i -> setDeleted(live(ids[i]), ids[i], true));
		DeleteResult[] result = new DeleteResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = new DeleteResult(ids[i], errors[i] == null, errors(errors[i]));
		}
		return result;
	}

	public synchronized UndeleteResult[] undelete(String[] ids) {
		String[] errors = each(ids.length, new String[ids.length], i -> setDeleted(deleted(ids[i], "undelete"), ids[i], false));
		UndeleteResult[] result = new UndeleteResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = new UndeleteResult(ids[i], errors[i] == null, errors(errors[i]));
		}
		return result;
	}

	public synchronized EmptyRecycleBinResult[] emptyRecycleBin(String[] ids) {
		String[] errors = each(ids.length, new String[ids.length], i -> {
			ObjectDef o = deleted(ids[i], "emptyRecycleBin");
			execute("DELETE FROM " + o.table() + " WHERE \"ID\" = ?", ids[i]);
			return ids[i];
		});
		EmptyRecycleBinResult[] result = new EmptyRecycleBinResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = new EmptyRecycleBinResult(ids[i], errors[i] == null, errors(errors[i]));
		}
		return result;
	}

	/**
	 * Updates each master with the fields it carries, points the references to the merged records
	 * at the master and deletes the merged records.
	 */
	public synchronized MergeResult[] merge(MergeRequest[] requests) {
		String[] ids = new String[requests.length];
		String[] errors = each(requests.length, ids, i -> {
			SObject master = requests[i].getMasterRecord();
			ObjectDef o = live(master.getId());
			update(o, master.getId(), master);
			for (String mergedId : requests[i].getRecordToMergeIds()) {
				if (live(mergedId) != o || mergedId.equals(master.getId())) {
					throw new RecordException("Merge requires records of one type other than the master: " + mergedId);
				}
				for (ObjectDef child : SCHEMA.objects()) {
					for (FieldDef f : child.fields.values()) {
						if (o.name.equals(f.referenceTo)) {
							execute("UPDATE " + child.table() + " SET " + f.column() + " = ? WHERE " + f.column() + " = ?", master.getId(), mergedId);
						}
					}
				}
				setDeleted(o, mergedId, true);
			}
			return master.getId();
		});
		MergeResult[] result = new MergeResult[requests.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new MergeResult(ids[i], errors[i] == null, errors(errors[i]));
		}
		return result;
	}

	public DescribeSObjectResult describeSObject(String name) throws UnexpectedErrorFault {
		ObjectDef o = SCHEMA.object(name);
		if (o == null) {
			throw fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
		}
		List<Field> fields = new ArrayList<Field>();
		for (FieldDef f : o.fields.values()) {
			fields.add(new Field(f.name, new FieldType(f.type), f.scale, f.isCreateable(), f.isUpdateable(),
					f.calc != null, f.autoNumber, f.referenceTo == null ? null : new String[] { f.referenceTo }));
		}
		return new DescribeSObjectResult(o.name, fields.toArray(new Field[0]));
	}

	public DescribeGlobalResult describeGlobal() {
		List<DescribeGlobalSObjectResult> result = new ArrayList<DescribeGlobalSObjectResult>();
		for (ObjectDef o : SCHEMA.objects()) {
			result.add(new DescribeGlobalSObjectResult(o.name));
		}
		return new DescribeGlobalResult(result.toArray(new DescribeGlobalSObjectResult[0]));
	}

	/**
	 * This is the JVM's own clock in GMT.
	 */
	public Calendar getServerTimestamp() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}

	/** Keeps each message whose to-addresses all hold an @. */
	public synchronized SendEmailResult[] sendEmail(Email[] messages) {
		SendEmailResult[] result = new SendEmailResult[messages.length];
		for (int i = 0; i < messages.length; i++) {
			String bad = null;
			String[] to = ((SingleEmailMessage) messages[i]).getToAddresses();
			for (int j = 0; to != null && j < to.length; j++) {
				if (to[j] == null || !to[j].contains("@")) {
					bad = "INVALID_EMAIL_ADDRESS: " + to[j];
				}
			}
			if (to == null || to.length == 0) {
				bad = "REQUIRED_FIELD_MISSING: toAddresses";
			}
			if (bad == null) {
				// No mail is sent, whereas Salesforce delivers it; an accepted message is only
				// appended to sentEmails, which getSentEmails returns.
				sentEmails.add(messages[i]);
			}
			result[i] = new SendEmailResult(bad == null, errors(bad));
		}
		return result;
	}

	private ObjectDef object(String type) throws RecordException {
		ObjectDef o = SCHEMA.object(type);
		if (o == null) {
			throw new RecordException("sObject type '" + type + "' is not supported.");
		}
		return o;
	}

	/** The object of a record that exists and is not deleted. */
	private ObjectDef live(String id) throws Exception {
		return inState(id, false, "entity is deleted: ");
	}

	/** The object of a record that is in the recycle bin. */
	private ObjectDef deleted(String id, String call) throws Exception {
		return inState(id, true, call + " requires a deleted record: ");
	}

	private ObjectDef inState(String id, boolean deleted, String wrongState) throws Exception {
		ObjectDef o = SCHEMA.objectByPrefix(id);
		List<String> state = o == null ? new ArrayList<String>() : select("SELECT \"ISDELETED\" FROM " + o.table() + " WHERE \"ID\" = ?", id);
		if (state.isEmpty()) {
			throw new RecordException("invalid cross reference id: " + id);
		}
		if (Boolean.parseBoolean(state.get(0)) != deleted) {
			throw new RecordException(wrongState + id);
		}
		return o;
	}

	/**
	 * A deleted record stays in the recycle bin here until emptyRecycleBin removes it, whereas
	 * Salesforce also purges the bin on its own after fifteen days.
	 */
	private String setDeleted(ObjectDef o, String id, boolean deleted) throws SQLException {
		execute("UPDATE " + o.table() + " SET \"ISDELETED\" = ?, \"SYSTEMMODSTAMP\" = ? WHERE \"ID\" = ?", deleted, now(), id);
		return id;
	}

	private String insert(SObject r) throws Exception {
		ObjectDef o = object(r.getType());
		Map<FieldDef, Object> values = values(o, r, true);
		List<String> missing = new ArrayList<String>();
		for (FieldDef f : o.fields.values()) {
			if (f.required && values.get(f) == null) {
				missing.add(f.name);
			}
		}
		if (!missing.isEmpty()) {
			throw new RecordException("Required fields are missing: " + missing);
		}
		if (o.field("OwnerId") != null && values.get(o.field("OwnerId")) == null) {
			values.put(o.field("OwnerId"), userId);
		}
		// Ids are the object's prefix and a 15-digit counter shared by every object of the org.
		// That makes 18 characters without the case-safe checksum that ends an 18-character
		// Salesforce id. With prefix 001, the seventh record of any type made in the org gets
		// 001000000000000007.
		String id = o.prefix + String.format("%015d", ++lastId);
		values.put(o.field("Id"), id);
		values.put(o.field("IsDeleted"), false);
		values.put(o.field("CreatedDate"), now());
		values.put(o.field("LastModifiedDate"), now());
		values.put(o.field("SystemModstamp"), now());
		List<String> columns = new ArrayList<String>();
		List<String> marks = new ArrayList<String>();
		for (FieldDef f : values.keySet()) {
			columns.add(f.column());
			marks.add("?");
		}
		execute("INSERT INTO " + o.table() + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", marks) + ")", values.values().toArray());
		return id;
	}

	private String update(ObjectDef o, String id, SObject r) throws Exception {
		if (r.getType() != null && SCHEMA.object(r.getType()) != o) {
			throw new RecordException("The id " + id + " is not of type " + r.getType());
		}
		Map<FieldDef, Object> values = values(o, r, false);
		values.put(o.field("LastModifiedDate"), now());
		values.put(o.field("SystemModstamp"), now());
		List<String> sets = new ArrayList<String>();
		for (FieldDef f : values.keySet()) {
			sets.add(f.column() + " = ?");
		}
		List<Object> params = new ArrayList<Object>(values.values());
		params.add(id);
		execute("UPDATE " + o.table() + " SET " + String.join(", ", sets) + " WHERE \"ID\" = ?", params.toArray());
		return id;
	}

	/** The column values a create or update sets: its fields, then its fieldsToNull. */
	private Map<FieldDef, Object> values(ObjectDef o, SObject r, boolean create) throws Exception {
		Map<FieldDef, Object> values = new LinkedHashMap<FieldDef, Object>();
		for (int i = 0; r.get_any() != null && i < r.get_any().length; i++) {
			MessageElement e = r.get_any()[i];
			if (e != null && !"Id".equalsIgnoreCase(e.getName())) {
				FieldDef f = settable(o, e.getName(), create);
				values.put(f, toColumn(f, e));
			}
		}
		for (int i = 0; r.getFieldsToNull() != null && i < r.getFieldsToNull().length; i++) {
			FieldDef f = settable(o, r.getFieldsToNull()[i], create);
			if (f.required) {
				throw new RecordException("Required fields are missing: [" + f.name + "]");
			}
			values.put(f, null);
		}
		for (Map.Entry<FieldDef, Object> v : values.entrySet()) {
			ObjectDef target = SCHEMA.object(v.getKey().referenceTo);
			if (target != null && v.getValue() != null && live(v.getValue().toString()) != target) {
				throw new RecordException("invalid cross reference id: " + v.getValue());
			}
		}
		return values;
	}

	private FieldDef settable(ObjectDef o, String name, boolean create) throws RecordException {
		FieldDef f = o.field(name);
		if (f == null) {
			throw new RecordException("No such column '" + name + "' on sobject of type " + o.name);
		}
		if (!(create ? f.isCreateable() : f.isUpdateable())) {
			throw new RecordException("Unable to " + (create ? "create" : "update") + " field " + f.name + ": it is not "
					+ (create ? "createable" : "updateable"));
		}
		return f;
	}

	/** The column value of a field element: its typed value, or its text. */
	private static Object toColumn(FieldDef f, MessageElement e) throws RecordException {
		Object v = e.getObjectValue() != null ? e.getObjectValue() : e.getValue();
		if (v == null) {
			return null;
		}
		if (v instanceof Calendar) {
			v = ((Calendar) v).getTime();
		}
		String s = v.toString().trim();
		try {
			switch (f.type) {
			case "int":
				return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(s).intValueExact();
			case "double": case "currency": case "percent":
				return new BigDecimal(s).setScale(f.scale, RoundingMode.HALF_UP);
			case "boolean":
				if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException(s);
				}
				return Boolean.valueOf(s);
			case "date":
				return v instanceof Date ? LocalDate.ofInstant(((Date) v).toInstant(), ZoneId.systemDefault()) : LocalDate.parse(s.substring(0, 10));
			case "datetime":
				return v instanceof Date ? LocalDateTime.ofInstant(((Date) v).toInstant(), ZoneOffset.UTC) : parseDateTime(s);
			default:
				return s;
			}
		} catch (RuntimeException ex) {
			throw new RecordException("Invalid value '" + v + "' for field " + f.name + " of type " + f.type);
		}
	}

	/** A datetime text in UTC, with or without its zone. */
	static LocalDateTime parseDateTime(String s) {
		s = s.toUpperCase().replace(' ', 'T');
		if (s.endsWith("Z") || s.matches(".*[+-]\\d{2}:?\\d{2}$")) {
			return OffsetDateTime.parse(s.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2")).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
		}
		return LocalDateTime.parse(s);
	}

	/** The partner API value of a column: Integer, Double, Boolean or String as describe says. */
	private static Object toValue(Object v, String type) {
		if (v == null) {
			return null;
		}
		switch (type) {
		case "int":
			return ((Number) v).intValue();
		case "double": case "currency": case "percent":
			return ((Number) v).doubleValue();
		case "boolean":
			return v;
		case "datetime":
			return ((Timestamp) v).toLocalDateTime().format(DATETIME);
		default:
			return v.toString();
		}
	}

	private static LocalDateTime now() {
		return LocalDateTime.now(ZoneOffset.UTC);
	}

	private void execute(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	private List<String> select(String sql, Object param) throws SQLException {
		List<String> result = new ArrayList<String>();
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setObject(1, param);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(String.valueOf(rs.getObject(1)));
			}
		}
		return result;
	}
}
