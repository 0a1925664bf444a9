/*
 * Value object that describes an alter statement on one table. It carries the field list, a flag
 * for all fields and an external-id field name, and inherits an SQL alias from SQLVO. The
 * constructor sets every property, and the setters may replace them later.
 */
package com.pellezo.service.vo;

import java.util.List;

public class AlterVO extends SQLVO{
	private String tableName;
	private List<String> fields;
	/**
	 * The constructor argument always overrides this default.
	 */
	private boolean allFields=false;
	private String externalIdFieldName;
	public AlterVO(String alias,String table,List<String> fields,boolean allFields,String externalIdFieldName){
		super(alias);
		this.tableName=table;
		this.fields=fields;
		this.allFields=allFields;
		this.externalIdFieldName=externalIdFieldName;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public boolean isAllFields() {
		return allFields;
	}
	public void setAllFields(boolean allFields) {
		this.allFields = allFields;
	}
	public String getExternalIdFieldName() {
		return externalIdFieldName;
	}
	public void setExternalIdFieldName(String externalIdFieldName) {
		this.externalIdFieldName = externalIdFieldName;
	}



}
