/*
 * Mutable holder for one mapped class property. It stores the names of its getter and setter, its
 * data type as a Class and as a string, and a lastMethod flag. SfObjectVO keeps lists of these per
 * Salesforce field name.
 */
package com.pellezo.service.vo;

public class ClassFieldVO  {
	private String getMethodName;
	private String setMethodName;
	private Class dataType;
	private String dataTypeAsStr;
	private boolean lastMethod;
	public String getGetMethodName() {
		return getMethodName;
	}
	public void setGetMethodName(String getMethodName) {
		this.getMethodName = getMethodName;
	}
	public boolean isLastMethod() {
		return lastMethod;
	}
	public void setLastMethod(boolean lastMethod) {
		this.lastMethod = lastMethod;
	}
	public String getSetMethodName() {
		return setMethodName;
	}
	public void setSetMethodName(String setMethodName) {
		this.setMethodName = setMethodName;
	}
	public String toString(){
		// dataTypeAsStr and lastMethod are left out of this text.
		return "getter:"+this.getMethodName+",setter:"+this.getSetMethodName()+",dataType:"+this.getDataType();
	}
	public Class getDataType() {
		return dataType;
	}
	public void setDataType(Class dataType) {
		this.dataType = dataType;
	}
	public String getDataTypeAsStr() {
		return dataTypeAsStr;
	}
	public void setDataTypeAsStr(String dataTypeAsStr) {
		this.dataTypeAsStr = dataTypeAsStr;
	}

}
