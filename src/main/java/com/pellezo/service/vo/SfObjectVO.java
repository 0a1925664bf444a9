/*
 * Links a Salesforce object name to a value-object class and maps each Salesforce field name to
 * the ClassFieldVO entries for its getters and setters. The String constructor lower-cases the
 * object name and resolves the class eagerly, so a missing class fails at construction.
 */
package com.pellezo.service.vo;

import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;

import java.util.List;
import java.util.Map;

public class SfObjectVO {
	private String sfObjectName;
	private Class valueObjectClassName;
	/**
	 * Keys must be lower-case, because getMethods lower-cases names before lookup.
	 */
	private Map<String,List<ClassFieldVO>> fields;

	public SfObjectVO(){
	}

	public SfObjectVO(String sfObjectName, String valueObjectClassName, Map<String, List<ClassFieldVO>> fields) {
		this.sfObjectName = sfObjectName.toLowerCase();
		setValueObjectClassName(valueObjectClassName);
		this.fields=fields;
	}
	// fields are looked up by lower-cased salesforce field name
	public List<ClassFieldVO> getMethods(String sfFieldName) {
		List classFields= fields.get(sfFieldName.toLowerCase());
		if (classFields==null) throw new UnCheckedException("Mapping not found for salesforce field["+sfFieldName+"] in mapper xml.");
		return classFields;
	}
	public String getSfObjectName() {
		return sfObjectName;
	}
	public void setSfObjectName(String sfObjectName) {
		// This setter stores the name unchanged, unlike the constructor.
		this.sfObjectName = sfObjectName;
	}
	public Class getValueObjectClassName() {
		return valueObjectClassName;
	}
	public void setValueObjectClassName(Class valueObjectClassName) {
		this.valueObjectClassName = valueObjectClassName;
	}
	public void setValueObjectClassName(String valueObjectClassName) {
		// Any lookup failure is rethrown as an UnCheckedException that names the class.
		try{
			this.valueObjectClassName = Class.forName(valueObjectClassName);
		}catch(Exception e){
			throw new UnCheckedException("Class not found in classpath: "+valueObjectClassName+". exception: "+e);
		}
	}
	public String toString(){
		return StringUtils.getPrintableObject(this);
	}
	public Map<String,List<ClassFieldVO>> getFields() {
		return fields;
	}
	public void setFields(Map<String,List<ClassFieldVO>> fields) {
		this.fields = fields;
	}
	
}
