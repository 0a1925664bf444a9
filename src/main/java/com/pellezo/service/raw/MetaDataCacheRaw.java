/*
 * Caches Salesforce field descriptions per org and table, loading each table's definition on first
 * use with a describeSObject call through the service's binding. Both public lookups go through
 * getCachedFields, which is synchronized and guards the shared static two-level map. getFieldNames
 * returns the cached map itself. getReferenceFieldNames builds a fresh filtered map on every call,
 * so callers may change that result without touching the cache.
 */
package com.pellezo.service.raw;

import com.pellezo.service.ForceUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetaDataCacheRaw {
	/**
	 * Outer key is the org name from the service and inner key is the table name. Each value is
	 * that table's fields keyed by field name.
	 */
	private static Map<String,Map<String,Map<String,Field>>> tableDefinition=new HashMap<String,Map<String,Map<String,Field>>>();
	private static Logger logger=Logger.getRootLogger();
	/**
	 * Keeps only fields whose getReferenceTo() is non-null, after dropping activity, owner or
	 * record-type fields when the matching flag is true. For example, with excludeOwnerField true,
	 * an owner field is skipped even though it is a reference.
	 */
	public static Map<String,Field> getReferenceFieldNames(String tableName,boolean excludeNativeActivityFields,boolean excludeOwnerField,boolean excludeRecordTypeField,ForceServiceRaw service){
		Map<String,Field> allFields=getCachedFields(tableName,service);
		Map<String,Field> refFields=new HashMap<String,Field>();
		for (Field f:allFields.values()){
			String fieldName=f.getName();
			if (excludeNativeActivityFields && ForceUtils.isActivityField(fieldName)) continue;
			if (excludeOwnerField && ForceUtils.isOwnerField(fieldName)) continue;
			if (excludeRecordTypeField && ForceUtils.isRecordTypeField(fieldName)) continue;
			if (f.getReferenceTo()!=null) refFields.put(fieldName,f);
		}
		return refFields;
	}
	public static Map<String,Field> getFieldNames(String tableName,ForceServiceRaw service){
		return getCachedFields(tableName,service);
	}
	// cache is keyed by org name first, then by table name
	private static synchronized Map<String,Field> getCachedFields(String tableName,ForceServiceRaw service){
		Map<String,Map<String,Field>> orgTables=tableDefinition.get(service.getOrgName());
		if (orgTables==null){
			orgTables=new HashMap<String,Map<String,Field>>();
			tableDefinition.put(service.getOrgName(), orgTables);
		}
		Map<String,Field> fields=orgTables.get(tableName);
		if (fields==null){
			fields=loadFields(tableName,service);
			orgTables.put(tableName, fields);
		}
		return fields;
	}
	/**
	 * Every failure, including a null describe result, leaves as an UnCheckedException. Field
	 * names are kept in the case the describe call returns.
	 */
	private static Map<String,Field> loadFields(String tableName,ForceServiceRaw service) {
		try {

			logger.info("loading field definition for table: "+tableName);
			DescribeSObjectResult table =service.getBinding().describeSObject(tableName);
			if (table==null) throw new UnCheckedException("Table definition couldn't be loaded for salesforce table: "+tableName+". Exception is unknown");
			Map<String,Field> fields=new HashMap<String,Field>();
			for (int i=0;i<table.getFields().length;i++){
				Field f=table.getFields(i);
				fields.put(f.getName(),f);
			}
			return fields;
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}
	}
	public static void main(String[] args) {
	}
}
