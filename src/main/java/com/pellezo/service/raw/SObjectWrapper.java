/*
 * Wraps one SObject so its returned field values can be looked up by case-insensitive name, each
 * paired with its field description. Descriptions come from either a caller-supplied map or the
 * delegate's metadata for the record's type. The constructors build the wrapper map once, in init.
 */
package com.pellezo.service.raw;

import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.message.MessageElement;

public class SObjectWrapper {
	private SObject record;
	private Map<String,FieldWrapper> fieldMap=new HashMap<String,FieldWrapper>();
	private Map<String,Field> fieldDescMap;
	public SObjectWrapper(SObject record,ForceDelegateRaw gate){
		this.record=record;
		fieldDescMap=gate.getFieldsMetaData(record.getType());
		init();
	}
	public SObjectWrapper(SObject record,Map<String,Field> fieldDescMap){
		this.record=record;
		this.fieldDescMap=fieldDescMap;
		init();
	}
	public SObject getRecord() {
		return record;
	}
	public Map<String, FieldWrapper> getAllFields(){
		return this.fieldMap;
	}
	public FieldWrapper getField(String fieldName){
		// The lookup lower-cases the name, so "Name" and "name" find the same wrapper.
		return this.fieldMap.get(fieldName.toLowerCase());
	}
	public String getObjectNameWithnamespace(){
		return record.getType();
	}
	public boolean isNameAutoNumber(){
		FieldWrapper fw=this.fieldMap.get("name");
		return fw.getFieldDesc().isAutoNumber();
	}
	public boolean hasRecordType(){
		// Unlike fieldMap, fieldDescMap is keyed by the exact field name, so this check is
		// case-sensitive.
		return fieldDescMap.containsKey("RecordTypeId");
	}
	public String getId(){
		return record.getId();
	}
	public List<FieldWrapper> getReferenceFields(boolean excludeNativeActivityFields,boolean excludeOwnerField,boolean excludeRecordTypeField){
		List<FieldWrapper> fields=new ArrayList<FieldWrapper>();
		for (FieldWrapper f:fieldMap.values()){
			if (excludeNativeActivityFields && f.isActivityField()) continue;
			if (excludeOwnerField && f.isOwnerField()) continue;
			if (excludeRecordTypeField && f.isRecordTypeField()) continue;
			// Fields with no description are skipped, as are descriptions that are not references.
			if (f.getFieldDesc()==null || f.getFieldDesc().getReferenceTo()==null) continue;
			fields.add(f);
		}
		return fields;
	}
	// field map is keyed by lower-cased field name
	private void init(){
		for (int i=0;i<record.get_any().length;i++){
			MessageElement field=record.get_any()[i];
			fieldMap.put(field.getName().toLowerCase(),new FieldWrapper(field,fieldDescMap.get(field.getName())));
		}
	}
}
