/*
 * Pairs one record field's Axis message element with its partner API field description. It reads
 * the value back as text shaped by the described type, optionally quoted for SOQL, and writes new
 * text into the element. The element name is read once in the constructor and stored as the field
 * name. The name checks pass that stored name to ForceUtils.
 */
package com.pellezo.service.raw;

import com.pellezo.service.ForceUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.Field;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;

public class FieldWrapper {

	private MessageElement field = null;
	private Field fieldDesc = null;
	private String fieldName = null;
	
	static Logger log = Logger.getRootLogger();	
	
	/**
	 * The element must be non-null, because its name is read here; later renames of the element do
	 * not change the stored field name.
	 */
	public FieldWrapper( MessageElement field,	Field fieldDesc) {
		this.field = field;
		this.fieldDesc = fieldDesc;
		this.fieldName = field.getName();		
	}
	
	public MessageElement getElement() {
		return field;
	}
	
	public Field getFieldDesc() {
		return fieldDesc;
	}

	public String getFieldName() {
		return fieldName;
	}
	
	public String getValueAsString(boolean formatForSOQL) {
		try {
			// Type names are compared as text; date and datetime values come back unquoted even
			// when SOQL formatting is asked for. Any failure is logged and rethrown unchecked.
			if (fieldDesc.getType().toString().equals("int")) {
				Integer val = (Integer)field.getObjectValue(Integer.class);
				return val != null ? val.toString(): null;				
			} else if (fieldDesc.getType().toString().equals("double") || fieldDesc.getType().toString().equals("currency") || fieldDesc.getType().toString().equals("percent")) {
				Double val = (Double)field.getObjectValue(Double.class);
				// With scale zero the decimal part is dropped by intValue, so 12.7 gives "12";
				// values beyond int range are clamped.
				if (fieldDesc.getScale() == 0) {
					return val != null ? String.valueOf( val.intValue() ) : null;
				}else {
					return val != null ? val.toString() : null;
				}				
			} else if (fieldDesc.getType().toString().equals("boolean")) {
				Boolean val = (Boolean)field.getObjectValue(Boolean.class);
				return val != null ? (val ? "true" : "false") : null;
			} else if (fieldDesc.getType().toString().equals("date") || fieldDesc.getType().toString().equals("datetime")) {
				return field.getValue();
			} else 	{
				// string, picklist, textarea, reference, id
				String result = field.getValue();
				// Without SOQL formatting the raw text comes back as is, including null.
				if (!formatForSOQL) return result;				
				if (result == null) return null;
				// For example, abc becomes 'abc', and O'Neil becomes 'O\'Neil'.
				return new StringBuilder().append("'").append(result.replace("\\", "\\\\").replace("'", "\\'")).append("'").toString();
			}
		} catch( Exception e) {
			log.info(e);				
			throw new UnCheckedException(e);
		}		
	}

	
	public void setFieldValue( String fieldValue) {
		// The text is stored without checking it against the described type.
		field.setValue( fieldValue );
	}

	public Boolean isNativeField() {
		// Each of these checks uses only the name stored at construction.
		return ForceUtils.isNativeField( fieldName);
	}
	
	public Boolean isActivityField() {
		return ForceUtils.isActivityField( fieldName);
	}
	
	public Boolean isOwnerField() {
		return ForceUtils.isOwnerField( fieldName);
	}

	public Boolean isNameField() {
		return ForceUtils.isNameField( fieldName);
	}

	public Boolean isRecordTypeField() {
		return ForceUtils.isRecordTypeField( fieldName);
	}
	
}
