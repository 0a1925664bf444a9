/*
 * Helpers for Salesforce partner-API records and queries. They read and write a record's field
 * elements (get_any) together with its fieldsToNull list. They format and parse dates as GMT
 * strings, copy records or fields while swapping a namespace prefix in names and optionally
 * values, and build SOQL select strings from field metadata. Nearly all members are static; only
 * getInstance and createFile go through a logged-in ForceDelegate. The static field lists are
 * filled once when the class loads and are read by the is*Field checks and by prepareSOQL.
 */
package com.pellezo.service;

import com.pellezo.service.raw.ForceDelegateRaw;
import com.pellezo.service.vo.CustomVO;
import com.lib.util.DateUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.sobject.SObject;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.Text;
import org.apache.log4j.Logger;

public class ForceUtils {

	/**
	 * Set only by getInstance, since the constructor is private; createFile relies on it being
	 * logged in.
	 */
	private ForceDelegate gate;
	private static Logger logger = Logger.getLogger(ForceUtils.class.getName());

	/**
	 * Read only by isNativeField through List.contains, so matching is case-sensitive.
	 */
	static List<String> nativeFields = new ArrayList<String>();
	/**
	 * Same names as nativeFields minus OwnerId, Id, Name and RecordTypeId. prepareSOQL drops these
	 * when excludeActivityFields is set, matched case-sensitively.
	 */
	static List<String> activityFields = new ArrayList<String>();

	static {
		nativeFields.add("OwnerId");
		nativeFields.add("LastModifiedDate");
		nativeFields.add("LastModifiedById");
		nativeFields.add("Id");
		nativeFields.add("IsDeleted");
		nativeFields.add("LastActivityDate");
		nativeFields.add("SystemModstamp");
		nativeFields.add("CreatedById");
		nativeFields.add("CreatedDate");
		nativeFields.add("Name");
		nativeFields.add("RecordTypeId");

		activityFields.add("LastModifiedDate");
		activityFields.add("LastModifiedById");
		activityFields.add("IsDeleted");
		activityFields.add("LastActivityDate");
		activityFields.add("SystemModstamp");
		activityFields.add("CreatedById");
		activityFields.add("CreatedDate");
	}

	private ForceUtils() {

	}

	/**
	 * Every call logs in again and returns an instance of its own, so a ForceUtils obtained
	 * earlier for another org keeps working through that org's delegate.
	 */
	public static synchronized ForceUtils getInstance(String orgIdOrName) {

		ForceUtils instance = new ForceUtils();

		// The delegate returned by login is stored per instance, so each instance stays bound to
		// the org it was created for.
		instance.gate = ForceDelegate.login(orgIdOrName);
		return instance;

	}

	public void createFile(String query, Object[] params, String fileNameWithFullPath) {

		// Passes the query, its parameters and the output path straight to the delegate; what gets
		// written and how is decided there.
		gate.queryMultiple(query, params, true, fileNameWithFullPath);

	}

	//Output format: 2012-08-08T20:02:04z
	public static String convertDateToString(Date dateInAnyTimezone) {

		logger.info("input date: " + dateInAnyTimezone);

		// A new formatter per call keeps this method usable from several threads, as
		// SimpleDateFormat itself is not thread-safe. HH gives a 24-hour clock.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		//to get GMT date format should be converted to String
		String formattedDateInGMT = df.format(dateInAnyTimezone);
		// Example: an instant of 16:02:04 at UTC-4 on 2012-08-08 formats as "2012-08-08 20:02:04",
		// then becomes "2012-08-08T20:02:04z".
		formattedDateInGMT = formattedDateInGMT.replace(" ", "T");
		formattedDateInGMT = formattedDateInGMT + "z";

		logger.info("formattedDateInGMT: " + formattedDateInGMT);

		return formattedDateInGMT;

	}

	//Output format: 2012-08-08T23:59:59z
	public static String convertDateToStringForMidnight(Date dateInAnyTimezone) {

		logger.info("input date: " + dateInAnyTimezone);

		// Only the GMT calendar day is taken. The time is then fixed at 23:59:59, so the result
		// marks the last second of that GMT day.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		//to get GMT date format should be converted to String
		String formattedDateInGMT = df.format(dateInAnyTimezone);
		// Example: 22:00 on 2012-08-08 at UTC-4 is 02:00 on 2012-08-09 GMT, so the result is
		// "2012-08-09T23:59:59z", not the 8th.
		formattedDateInGMT = formattedDateInGMT + " 23:59:59";
		formattedDateInGMT = formattedDateInGMT.replace(" ", "T");
		formattedDateInGMT = formattedDateInGMT + "z";

		logger.info("formattedDateInGMT: " + formattedDateInGMT);

		return formattedDateInGMT;

	}

	//Output format: 2012-08-08
	public static String convertDateOnlyToStringGMT(Date dateInAnyTimezone) {

		logger.info("input date: " + dateInAnyTimezone);

		// The day is the GMT day, which can differ from the caller's local day near midnight.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		//to get GMT date format should be converted to String
		String formattedDateInGMT = df.format(dateInAnyTimezone);

		logger.info("formattedDateInGMT: " + formattedDateInGMT);

		return formattedDateInGMT;

	}

	//Output format: 2012-08-08, in the local timezone
	public static String convertDateOnlyToStringLocal(Date dateInAnyTimezone) {

		logger.info("input date: " + dateInAnyTimezone);

		// No timezone is set, so the JVM default zone decides the day. The same instant can give a
		// different date than convertDateOnlyToStringGMT.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		String formattedDate = df.format(dateInAnyTimezone);

		logger.info("formattedDate: " + formattedDate);

		return formattedDate;

	}

	public static Date convertStringToDateForSalesforce(String dateStr) {
		Date date = null;
		// Null input gives null rather than an exception.
		if (dateStr == null) {
			return null;
		}

		// Rewrites the ISO form into what the pattern below expects. Example:
		// "2012-08-08T20:02:04.000Z" becomes "2012-08-08 20:02:04.000 GMT", which matches
		// "yyyy-MM-dd H:m:s.S z".
		dateStr = dateStr.replaceAll("T", " ");
		dateStr = dateStr.replaceAll("Z", " GMT");
		dateStr = dateStr.replaceAll("z", " GMT");
		String format = "yyyy-MM-dd H:m:s.S z";
		try {
			// The string is passed through DateUtils.baselineDate with the same pattern before
			// parsing.
			dateStr = DateUtils.baselineDate(dateStr, format);

			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			date = dateFormat.parse(dateStr);

		} catch (ParseException e) {
			logger.error(e);
			// A parse failure is logged and rethrown unchecked, so callers need no throws clause.
			throw new UnCheckedException(e);
		}
		return date;
	}

	public static String getSObjectFieldValue(SObject record, String fieldName) {
		return getSObjectFieldValue(record, fieldName, false);
	}

	public static String getSObjectFieldValue(SObject record, String fieldName, Boolean convertNullToBlank) {
		String result = null;
		try {
			// The loop does not stop at the first hit: if several elements match by name, ignoring
			// case, the last one's value is returned. A record with no match yields null.
			for (MessageElement field : record.get_any()) {
				if (field != null && fieldName.equalsIgnoreCase(field.getName())) {
					result = field.getValue();
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
			// Any failure, including a record whose get_any is null, is wrapped in
			// UnCheckedException.
			throw new UnCheckedException(e);
		}
		// Only a missing or null value is turned into ""; a found value is returned unchanged.
		if(convertNullToBlank && result==null){
			result="";
		}
		return result;
	}

	/*
	 A null value adds the field to fieldsToNull; a value takes it out again, and is added as a new
	 element when the record has none for the field.
	 To set multiple fields at a time, use setSObjectFieldValues below.
	 */
	public static void setSObjectFieldValue(SObject record, String fieldName, String fieldValue) {
		try {
			//check if already contains any fields to Null
			List<String> fieldsToNull = new ArrayList<String>();
			// The existing fieldsToNull entries are carried over, so earlier null markings survive
			// this call.
			if (record.getFieldsToNull() != null) {
				fieldsToNull = StringUtils.getListFromStringArray(record.getFieldsToNull());

			}

			// fieldsToNull is matched with the caller's exact spelling here, while elements below
			// are matched ignoring case.
			if (fieldValue == null) {
				if (!fieldsToNull.contains(fieldName)) {
					fieldsToNull.add(fieldName);
				}

				if (fieldsToNull.size() > 0) {
					record.setFieldsToNull(StringUtils.getStringArrayFromList(fieldsToNull));
				}
			} else if (fieldsToNull.remove(fieldName)) {
				record.setFieldsToNull(StringUtils.getStringArrayFromList(fieldsToNull));
			}
			//store all the fields
			List<MessageElement> newFields = new ArrayList<MessageElement>();
			boolean found = false;
			// The element array is rebuilt rather than edited in place. Elements named in
			// fieldsToNull are left out, which drops a field that was just marked null.
			for (MessageElement field : record.get_any()) {
				//add field except those which are in fieldsToNull list
				if (field != null && !fieldsToNull.contains(field.getName())) {
					if (fieldName.equalsIgnoreCase(field.getName())) {
						found = true;
						// The matched element is replaced by a new one under the caller's
						// spelling, with characters invalid in XML stripped from the value.
						MessageElement ele = new MessageElement(new QName(fieldName), StringUtils.removeInvalidXMLChars(fieldValue));
						newFields.add(ele);

					} else {
						newFields.add(field);
					}
				}
			}
			// A non-null value for a field the record did not carry yet is appended at the end.
			if (!found && fieldValue != null) {
				newFields.add(new MessageElement(new QName(fieldName), StringUtils.removeInvalidXMLChars(fieldValue)));
			}
			record.set_any(convertToArray(newFields));
		} catch (Exception e) {
			logger.error(e, e);
			throw new UnCheckedException(e);
		}
	}

	/**
	 * Keys are lowercased so elements match regardless of case. If two keys differ only by case,
	 * which value is kept depends on HashMap order. Null values go into fieldsToNull with the
	 * caller's spelling, and their elements are then dropped. Other values take their field out of
	 * fieldsToNull, and a field with no element gets one under the caller's spelling.
	 */
	public static void setSObjectFieldValues(SObject record, Map<String, Object> fieldValueMap) {
		//check if already contains any fields to Null
		List<String> fieldsToNull = new ArrayList<String>();
		if (record.getFieldsToNull() != null) {
			fieldsToNull = StringUtils.getListFromStringArray(record.getFieldsToNull());
		}
		Map<String, Object> fieldValuesMapLowercase = new HashMap<String, Object>();
		// The lowercased map is used to match elements; fieldsToNull is kept with the caller's
		// spelling.
		for (String fieldname : fieldValueMap.keySet()) {

			fieldValuesMapLowercase.put(fieldname.toLowerCase(), fieldValueMap.get(fieldname));
			if (fieldValueMap.get(fieldname) == null) {
				if (!fieldsToNull.contains(fieldname)) {
					fieldsToNull.add(fieldname);
				}
			} else {
				fieldsToNull.remove(fieldname);
			}

		}

		// The array is written back also when the record already had one, so names removed above
		// disappear from it even if the list is now empty.
		if (fieldsToNull.size() > 0 || record.getFieldsToNull() != null) {
			record.setFieldsToNull(StringUtils.getStringArrayFromList(fieldsToNull));
		}

		try {
			//store all the fields
			List<MessageElement> newFields = new ArrayList<MessageElement>();
			for (MessageElement field : record.get_any()) {
				//add field except those which are in fieldsToNull list
				if (field != null && !fieldsToNull.contains(field.getName())) {
					// The new element keeps the record's own spelling of the name and carries the
					// value as an object, not a string.
					if (fieldValuesMapLowercase.containsKey(field.getName().toLowerCase())) {
						Object fieldValue = fieldValuesMapLowercase.get(field.getName().toLowerCase());
						MessageElement ele = new MessageElement();
						ele.setName(field.getName());

						ele.setObjectValue(fieldValue);
						newFields.add(ele);
						// Removing the key marks it as handled; whatever stays in the lowercased
						// map has no element yet and is appended below.
						fieldValuesMapLowercase.remove(field.getName().toLowerCase());
					} else {
						newFields.add(field);
					}
				}
			}
			// Keys whose lowercased form was consumed above, and keys with null values, are
			// skipped. The rest become new elements under the caller's spelling.
			for (String fieldname : fieldValueMap.keySet()) {
				if (fieldValueMap.get(fieldname) != null && fieldValuesMapLowercase.containsKey(fieldname.toLowerCase())) {
					newFields.add(new MessageElement(new QName(fieldname), fieldValueMap.get(fieldname)));
				}
			}
			record.set_any(convertToArray(newFields));
		} catch (Exception e) {
			logger.error(e, e);
			throw new UnCheckedException(e);
		}
	}

	/**
	 * Reads JavaBean properties of the named class and maps each property name to its type's class
	 * name. Example: a getter getAmount() returning java.math.BigDecimal gives "amount" ->
	 * "java.math.BigDecimal".
	 */
	public static Map<String, String> getAllFields(String className) {

		try {
			Class cn = Class.forName(className);
			BeanInfo info = Introspector.getBeanInfo(cn);
			Map<String, String> result = new HashMap<String, String>();
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				// Skipped because every class exposes getClass() as a "class" property.
				if (!pd.getName().equals("class")) {
					result.put(pd.getName(), pd.getPropertyType().getName());
				}
			}
			return result;
		} catch (Exception e) {
			logger.error(e);
			// An unknown class name or introspection failure is rethrown unchecked.
			throw new UnCheckedException(e);
		}

	}

	public static void main(String[] args) throws Exception {
		//for testing purpose
		System.out.println(convertDateToString(Calendar.getInstance().getTime()));

	}
	
	
	/**
	 * Ids come out in list order; duplicate and null ids are kept.
	 */
	public static List<String> getRecordIds(List<CustomVO> records){
		List<String> ids=new ArrayList<String>();
		for(CustomVO record:records){
			ids.add(record.getId());
		}
		return ids;
	}
	
	
	/**
	 * When two records share an id, the later one in the list replaces the earlier one.
	 */
	public static  Map<String,CustomVO> getRecordIdMap(List<CustomVO> records){
		Map<String,CustomVO> recordMap=new HashMap<String, CustomVO>();
		for(CustomVO record:records){
			recordMap.put(record.getId(), record);
		}
		return recordMap;
	}

	

	/**
	 * Builds a new record and leaves src untouched. Only the type, fieldsToNull and the field
	 * elements are carried over. Example: source "abc__", target "xyz__" turns "abc__Amount__c"
	 * into "xyz__Amount__c"; every occurrence in a name is replaced, not just a prefix.
	 */
	public static SObject changeNamespace(SObject src, String sourceNamespace, String targetNamespace) {
		SObject tar = new SObject();
		String[] fieldsToNull = src.getFieldsToNull();
		if (fieldsToNull != null) {

			String newFieldsToNull[] = new String[fieldsToNull.length];
			for (int i = 0; i < fieldsToNull.length; i++) {
				newFieldsToNull[i] = replaceNamespace(fieldsToNull[i], sourceNamespace, targetNamespace);
			}
			tar.setFieldsToNull(newFieldsToNull);
		}
		tar.setType(replaceNamespace(src.getType(), sourceNamespace, targetNamespace));
		MessageElement newElements[] = new MessageElement[src.get_any().length];
		for (int i = 0; i < src.get_any().length; i++) {
			MessageElement element = src.get_any()[i];
			MessageElement newElement = new MessageElement();

			// Field values are copied as they are; only names change, and the xsi:nil attribute is
			// not copied separately.
			copyElement(element, newElement, sourceNamespace, targetNamespace, false);
			newElements[i] = newElement;
		}
		tar.set_any(newElements);
		return tar;
	}

	/**
	 * Same as the overload above, except that convertDataNamespace also rewrites occurrences of
	 * the source namespace inside field values.
	 */
	public static SObject changeNamespace(SObject src, boolean convertDataNamespace, String sourceNamespace, String targetNamespace) {
		SObject tar = new SObject();
		String[] fieldsToNull = src.getFieldsToNull();
		if (fieldsToNull != null) {

			String newFieldsToNull[] = new String[fieldsToNull.length];
			for (int i = 0; i < fieldsToNull.length; i++) {
				newFieldsToNull[i] = replaceNamespace(fieldsToNull[i], sourceNamespace, targetNamespace);
			}
			tar.setFieldsToNull(newFieldsToNull);
		}
		tar.setType(replaceNamespace(src.getType(), sourceNamespace, targetNamespace));
		MessageElement newElements[] = new MessageElement[src.get_any().length];
		for (int i = 0; i < src.get_any().length; i++) {
			MessageElement element = src.get_any()[i];
			MessageElement newElement = new MessageElement();

			copyElement(element, newElement, sourceNamespace, targetNamespace, false, convertDataNamespace);
			newElements[i] = newElement;
		}
		tar.set_any(newElements);
		return tar;
	}

	/**
	 * Keeps list order, so the rebuilt elements stay in the order they were collected.
	 */
	private static MessageElement[] convertToArray(List<MessageElement> fieldsList) {
		MessageElement[] fieldsArr = new MessageElement[fieldsList.size()];
		int i = 0;
		for (MessageElement field : fieldsList) {
			fieldsArr[i++] = field;
		}
		return fieldsArr;
	}

	/** An empty source namespace leaves the name as it is, since replacing "" would put the target between every character. */
	private static String replaceNamespace(String name, String sourceNamespace, String targetNamespace) {
		return StringUtils.isNonEmpty(sourceNamespace) ? name.replace(sourceNamespace, targetNamespace) : name;
	}

	/**
	 * Copies the name (with namespace swapped), value, attributes and namespace URI onto an
	 * existing target element. When considerNillable is true, the source's xsi:nil attribute is
	 * also copied.
	 */
	public static void copyElement(MessageElement srcElement, MessageElement targetElement, String sourceNamespace, String targetNamespace, boolean considerNillable) {
		targetElement.setName(replaceNamespace(srcElement.getName(), sourceNamespace, targetNamespace));
		targetElement.setValue(srcElement.getValue());
		targetElement.setAllAttributes(srcElement.getAttributesEx());
		targetElement.setNamespaceURI(srcElement.getNamespaceURI());
		if (considerNillable) {
			targetElement.setAttribute("xsi:nil", srcElement.getAttribute("xsi:nil"));
		}
	}

	public static void copyElement(MessageElement srcElement, MessageElement targetElement, String sourceNamespace, String targetNamespace, boolean considerNillable,
			boolean convertDataNamespace) {
		targetElement.setName(replaceNamespace(srcElement.getName(), sourceNamespace, targetNamespace));
		String val = srcElement.getValue();
		// Values are rewritten only on request and only with a non-empty source namespace, for the
		// same reason replaceNamespace checks it.
		if (val != null && convertDataNamespace && StringUtils.isNonEmpty(sourceNamespace)) {
			val = val.replace(sourceNamespace, targetNamespace);
		}

		// A target with an empty, non-null child list gets the value as a new Text child.
		// Otherwise setValue is used.
		if (targetElement.getChildren() != null && targetElement.getChildren().size() == 0) {
			targetElement.appendChild(new Text(val));
		} else {
			targetElement.setValue(val);
		}

		targetElement.setAllAttributes(srcElement.getAttributesEx());
		targetElement.setNamespaceURI(srcElement.getNamespaceURI());
		if (considerNillable) {
			targetElement.setAttribute("xsi:nil", srcElement.getAttribute("xsi:nil"));
		}
	}

	/**
	 * Copies source values into the target's existing elements, matched by namespaced name. Source
	 * fields without a matching target element are ignored. Target elements that receive no value
	 * are dropped, and the target's previous fieldsToNull is replaced.
	 */
	public static void copyAllFields(SObject src, SObject target, String sourceNamespace, String targetNamespace) {

		Map<String, MessageElement> targetFieldsMap = new HashMap<String, MessageElement>();
		for (int i = 0; i < target.get_any().length; i++) {
			MessageElement element = target.get_any()[i];
			// Target names are keyed exactly as spelled, so a case difference counts as no match;
			// a repeated name keeps the last element.
			targetFieldsMap.put(element.getName(), element);
		}

		List<String> fieldsToNull = new ArrayList<String>();
		List<MessageElement> targetElements = new ArrayList<MessageElement>();
		String targetFieldName;
		MessageElement targetField;
		for (int i = 0; i < src.get_any().length; i++) {
			MessageElement element = src.get_any()[i];
			targetFieldName = replaceNamespace(element.getName(), sourceNamespace, targetNamespace);
			targetField = targetFieldsMap.get(targetFieldName);
			if (targetField != null) {
				// Null and empty values both mark the field for nulling instead of copying it.
				if (StringUtils.isEmpty(element.getValue())) {
					fieldsToNull.add(targetFieldName);
				} else {
					// The target's own element object is updated in place and then reused in the
					// new array.
					ForceUtils.copyElement(element, targetField, sourceNamespace, targetNamespace, true);
					targetElements.add(targetField);
				}
			}

		}

		String[] fieldsToNullArr = new String[fieldsToNull.size()];
		for (int i = 0; i < fieldsToNull.size(); i++) {
			fieldsToNullArr[i] = fieldsToNull.get(i);
		}
		target.setFieldsToNull(fieldsToNullArr);

		MessageElement[] targetElementsArr = new MessageElement[targetElements.size()];
		for (int i = 0; i < targetElements.size(); i++) {
			targetElementsArr[i] = targetElements.get(i);
		}

		target.set_any(targetElementsArr);

	}

	/**
	 * Works like the four-argument copyAllFields, with fields skipped by source name and an option
	 * to swap the namespace in values too.
	 */
	public static void copyAllFields(SObject src, SObject target, boolean convertDataNamespace, List<String> excludeFields, String sourceNamespace, String targetNamespace) {

		Map<String, MessageElement> targetFieldsMap = new HashMap<String, MessageElement>();
		for (int i = 0; i < target.get_any().length; i++) {
			MessageElement element = target.get_any()[i];
			targetFieldsMap.put(element.getName(), element);
		}

		List<String> fieldsToNull = new ArrayList<String>();
		List<MessageElement> targetElements = new ArrayList<MessageElement>();
		String targetFieldName;
		MessageElement targetField;
		for (int i = 0; i < src.get_any().length; i++) {
			MessageElement element = src.get_any()[i];
			// Exclusions are checked against the source name before the namespace is swapped, and
			// are case-sensitive. A null list excludes nothing.
			if (excludeFields == null || !excludeFields.contains(element.getName())) {
				targetFieldName = replaceNamespace(element.getName(), sourceNamespace, targetNamespace);
				targetField = targetFieldsMap.get(targetFieldName);
				if (targetField != null) {
					// Only a null value marks the field for nulling here; an empty string is
					// copied, unlike the four-argument version.
					if (element.getValue() == null) {
						fieldsToNull.add(targetFieldName);
					} else {
						copyElement(element, targetField, sourceNamespace, targetNamespace, true, convertDataNamespace);
						targetElements.add(targetField);
					}
				}
			}

		}

		String[] fieldsToNullArr = new String[fieldsToNull.size()];
		for (int i = 0; i < fieldsToNull.size(); i++) {
			fieldsToNullArr[i] = fieldsToNull.get(i);
		}
		target.setFieldsToNull(fieldsToNullArr);

		MessageElement[] targetElementsArr = new MessageElement[targetElements.size()];
		for (int i = 0; i < targetElements.size(); i++) {
			targetElementsArr[i] = targetElements.get(i);
		}

		target.set_any(targetElementsArr);

	}

	public static String prepareSOQL(ForceDelegateRaw raw, String objectName, String whereClause) {
		// Selects every field of the object, with no exclusions.
		return prepareSOQL(raw, objectName, false, false, false, false, false, null, whereClause);
	}

	public static String prepareSOQL(ForceDelegateRaw raw, String objectName, boolean excludeNameField, boolean excludeOwnerField, boolean excludeFormulaFields,
			boolean excludeActivityFields, boolean includeIdFieldOnly, List<String> excludeFieldsList, String whereClause) {
		// Field order in the select list follows the key order of the map returned by
		// getFieldsMetaData.
		Map<String, Field> fields = raw.getFieldsMetaData(objectName);
		List<String> fieldNames = new ArrayList<String>();

		// Lowercased so the caller's exclusion list matches metadata names regardless of case.
		List<String> excludeFieldsLowercase = new ArrayList<String>();
		if (excludeFieldsList != null) {
			for (String excludeField : excludeFieldsList) {
				excludeFieldsLowercase.add(excludeField.toLowerCase());
			}
		}

		if (!includeIdFieldOnly) {
			for (String fieldName : fields.keySet()) {
				Field f = fields.get(fieldName);

				if (excludeNameField && isNameField(fieldName)) {
					continue;
				}
				if (excludeOwnerField && isOwnerField(fieldName)) {
					continue;
				}
				if (excludeFormulaFields && f.isCalculated()) {
					continue;
				}
				// isActivityField is case-sensitive, unlike the name and owner checks.
				if (excludeActivityFields && isActivityField(fieldName)) {
					continue;
				}
				if (excludeFieldsLowercase.contains(fieldName.toLowerCase())) {
					continue;
				}
				fieldNames.add(fieldName);
			}
		} else {
			// When includeIdFieldOnly is set, all exclusion flags are ignored and only Id is
			// selected.
			fieldNames.add("Id");
		}

		String soql = "Select " + StringUtils.getConcatenatedString(fieldNames, ", ") + " from " + objectName;
		if (StringUtils.isNonEmpty(whereClause)) {
			// Example: "Name = 'A'" on Account with includeIdFieldOnly gives "Select Id from
			// Account where Name = 'A'". A clause already starting with "where" is appended
			// unchanged.
			if (!whereClause.trim().toLowerCase().startsWith("where")) {
				soql = soql + " where";
			}

			soql = soql + " " + whereClause;
		}
		logger.info(soql);
		return soql;
	}

	public static String prepareSOQL(String objectName, String[] fieldNames, String whereClause) {
		String soql = "Select " + StringUtils.getConcatenatedString(fieldNames, ", ") + " from " + objectName;
		// Only a null clause is skipped here, whereas the overload above also skips empty ones.
		if (whereClause != null) {
			if (!whereClause.trim().toLowerCase().startsWith("where")) {
				soql = soql + " where";
			}

			soql = soql + " " + whereClause;
		}
		logger.info(soql);
		return soql;
	}

	public static Boolean isNativeField(String fieldName) {
		// Case-sensitive: "ownerid" is not treated as native.
		return nativeFields.contains(fieldName);
	}

	public static Boolean isActivityField(String fieldName) {
		return activityFields.contains(fieldName);
	}

	public static Boolean isOwnerField(String fieldName) {
		// Unlike the list-based checks, this comparison ignores case.
		return ("OwnerId").equalsIgnoreCase(fieldName);
	}

	public static Boolean isNameField(String fieldName) {
		return ("Name").equalsIgnoreCase(fieldName);
	}

	public static Boolean isRecordTypeField(String fieldName) {
		return ("RecordTypeId").equalsIgnoreCase(fieldName);
	}

}
