/*
 * Turns one SObject into an instance of the value-object class that Mapper maps to its object
 * name, setting each returned field through reflection. parseFields looks up the mapping,
 * instantiates the class and walks the record's elements. Nested query results go through
 * RecordsParser and become a list, and nested SObjects go through a new RecordParser; each result
 * is set on the parent like any other field. Plain typed values are also kept as strings in
 * fieldValueMap. recordVO doubles as a cursor while dotted paths are set and is reset to the root
 * after each field.
 */
package com.pellezo.service;

import com.pellezo.service.vo.ClassFieldVO;
import com.pellezo.service.vo.DateOnly;
import com.pellezo.service.vo.SfObjectVO;
import com.lib.util.DateUtils;
import com.lib.util.ExceptionUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import kanaputs.IntrospectionUtils;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;

public class RecordParser {
	private SObject record;
	private MessageElement[] fields;
	private String soql;
	private String sfObjectName;
	
	private static Logger logger = Logger.getLogger(RecordParser.class.getName());
	private Object recordVO = null;
	private Map<String, String> fieldValueMap = new HashMap<String, String>();
	
	private SfObjectVO sfvo;
	
	public RecordParser(SObject record, String sfObjectName, String soql) {
		this.record = record;
		this.fields = this.record.get_any();
		this.sfObjectName = sfObjectName;
		this.soql = soql;
		// Nested SObjects pass a null name, so they are mapped by their own record type.
		if (StringUtils.isEmpty(this.sfObjectName)) {
			this.sfObjectName = record.getType();
		}
	}
	
	/**
	 * Parses fields within one record.
	 * @return populated value object.
	 */
	public Object parseFields() {
		// getSfObject lowercases and trims the name and throws UnCheckedException when no mapping
		// exists, before any instance is created.
		this.sfvo = Mapper.getInstance().getSfObject(this.sfObjectName);
		//instantiate the value object class.
		try {
			recordVO = sfvo.getValueObjectClassName().newInstance();
		} catch(Exception e) {
			throw new UnCheckedException("Error instantiating class: " + sfvo.getValueObjectClassName() + ". Exception: " + e);
		}
		try {
			parseFieldsHelper();
		} catch(Exception e) {
			// Any failure while setting fields is rethrown with the record id and the full stack
			// trace.
			throw new UnCheckedException("Field parsing failed for record " + record.getId() + ", Error: " + ExceptionUtils.getStackTrace(e));
		}
		return recordVO;
	}
	
	/**
	 * Filled only by parseFields, so it is empty before that call.
	 */
	public Map<String, String> getFieldValues() {
		return this.fieldValueMap;
	}
	
	/**
	 * Parses all the fields for this record.
	 */
	@SuppressWarnings("unchecked")
	private void parseFieldsHelper() throws Exception {
		// A record with no extra elements still gets its id set, because the early return skips
		// only the loop.
		if (this.fields == null) {
			return;
		}
		for (int j=0;j<fields.length;j++) {
			MessageElement field = fields[j];
			QName qn = field.getType();
			if (qn != null) {
				Object subResult = field.getValueAsType(qn);
				if (subResult instanceof QueryResult) {
					QueryResult qr = (QueryResult)subResult;
					SObject[] records = qr.getRecords();
					RecordsParser parser = new RecordsParser(records, this.soql);
					List<Object> recordVos = parser.parseRecords();
					parseFieldToSetValue(field.getName(), recordVos);
				} else if (subResult instanceof SObject) {
					RecordParser parser = new RecordParser((SObject)subResult, null, this.soql);
					Object nestedVO = parser.parseFields();
					parseFieldToSetValue(field.getName(), nestedVO);
				} else {
					parseFieldToSetValue(field.getName(), field.getValue());
					// Only non-null values of typed, non-nested elements are recorded; untyped
					// elements are set on the object but not stored here.
					if (field.getValue() != null) {
							this.fieldValueMap.put(field.getName(), String.valueOf(field.getValue()));
					}
				}
			} else {
				parseFieldToSetValue(field.getName(), field.getValue());
			}
		}
		// The id is set after all elements, from record.getId() rather than the element list.
		parseFieldToSetValue("id", this.record.getId());
	}
	
	/**
	 * Sets the field value in object.
	 * 
	 * @param fieldName
	 * @param fieldValue
	 * @throws Exception
	 */
	private void parseFieldToSetValue(String fieldName, Object fieldValue) throws Exception {
		// Null and the string "null" in any case are skipped, so the object's existing value
		// stays.
		if (fieldValue == null) {
			return;
		}
		if (fieldValue instanceof String){
			String strFieldValue = (String)fieldValue;
			if ("null".equalsIgnoreCase(strFieldValue)){
				return;
			}
		}
		List<ClassFieldVO> methods = sfvo.getMethods(fieldName);
		Object originalObject = this.recordVO;		
		for (int i=0,ii=methods.size();i<ii;i++) {
			ClassFieldVO md = methods.get(i);
			// For a path like contact.address.zipCode the list has three entries: the first two
			// walk getters and the last calls the setter.
			if (!md.isLastMethod()) {
				// Walks the getter chain toward the last field. A null intermediate is created
				// from the entry's data type and stored through its setter on its parent object.
				Object parentObject = this.recordVO;
				this.recordVO = IntrospectionUtils.invokeMethod(this.recordVO, new String[] { md.getGetMethodName() }, null, null);
				if (this.recordVO == null) {
					this.recordVO = md.getDataType().newInstance();
					IntrospectionUtils.invokeMethod(parentObject, new String[] { md.getSetMethodName() }, new Object[] { this.recordVO }, new Class<?>[] {md.getDataType()});
				}
			} else {
				try {
					if (md.getDataType() == Integer.class) {
						// Parsing through Double lets "12.0" become 12; "12.7" is truncated to 12.
						fieldValue = Double.valueOf(fieldValue.toString()).intValue();
					} else if (md.getDataType() == Date.class){
						fieldValue = DateUtils.convertStringToDateForSalesforce(fieldValue.toString());
					} else if (md.getDataType() == DateOnly.class){
						fieldValue = new DateOnly(DateUtils.convertStringToDateForSalesforce(fieldValue.toString()));
					} else if (md.getDataType() == Double.class){
						try {
							fieldValue = Double.valueOf(fieldValue.toString().trim());	
						}catch(Exception e) {
							// A Double value that doesn't parse, such as an empty string, is set
							// as 0.
							fieldValue = new Double(0);
						}
					} else if (md.getDataType() == Boolean.class){
						// Any text other than "true" in any case becomes false.
						fieldValue = Boolean.valueOf(fieldValue.toString());
					}
					
					IntrospectionUtils.invokeMethod(this.recordVO, new String[] { md.getSetMethodName() }, new Object[] { fieldValue }, new Class<?>[] { md.getDataType()});
				} catch(Exception e) {
					String msg = "Error while invoking '" + md.getSetMethodName() + "' on object " + this.recordVO.getClass().getName() + 
						" with value '" + fieldValue + "'.  Error details: " + e.toString();
					logger.error(msg);
					throw new UnCheckedException(msg);
				}
			}
		}
		// nested paths move recordVO down the object graph; point it back at the root
		this.recordVO = originalObject;
	}
}
