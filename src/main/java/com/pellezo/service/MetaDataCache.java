package com.pellezo.service;

import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static cache shared by all callers, keyed by org name and then by table name. Nothing in this
 * class ever removes entries.
 */
public class MetaDataCache {
	
	/**
	 * Keyed by org name, then by table name.
	 */
	private static Map<String, Map<String, Map<String, Field>>> tableDefinition = new HashMap<String,Map<String, Map<String,Field>>>(); 
	
	/**
	 * Log4j logger stuff.
	 */
	private static Logger logger = Logger.getRootLogger();

	/**
	 * Keeps only fields with a non-null referenceTo, after the optional exclusions. The result is
	 * a new map, so changing it leaves the cache untouched.
	 */
	public static Map<String, Field> getReferenceFieldNames(String tableName,
			boolean excludeNativeActivityFields, boolean excludeOwnerField,
			boolean excludeRecordTypeField, ForceService service) {
		Map<String, Field> allFields = getCachedFields(tableName, service);
		Map<String, Field> refFields = new HashMap<String, Field>();
		for (Field field : allFields.values()) {
			String fieldName = field.getName();
			if (excludeNativeActivityFields && ForceUtils.isActivityField(fieldName)) {
				continue;
			}
			if (excludeOwnerField && ForceUtils.isOwnerField(fieldName)) {
				continue;
			}
			if (excludeRecordTypeField && ForceUtils.isRecordTypeField(fieldName)) {
				continue;
			}
			
			if (field.getReferenceTo() == null){
				//it is not a reference field
				continue;
			}
			
			refFields.put(fieldName, field);
		}
		return refFields;
	}

	/**
	 * Returns the cached map itself, so changes made by the caller alter the cache for everyone.
	 */
	public static Map<String, Field> getFieldNames(String tableName, ForceService service) {
		return getCachedFields(tableName, service);
	}
	
	/**
	 * Returns a table definition. THe definition could be obtained from the local cache 
	 * if it exists or obtained straight away from SF and then stored in the local cache. 
	 * @param tableName Table name in SF.
	 * @return Field Hash of string and Field objects.
	 */
	private static synchronized Map<String, Field> getCachedFields(String tableName, ForceService service) {
		// Synchronized so each org/table pair is described at most once. Every caller waits while
		// a remote describe runs.
		Map<String, Map<String,Field>> orgTables  = tableDefinition.get(service.getOrgName());
		if (orgTables == null) {
			orgTables = new HashMap<String, Map<String, Field>>();
			tableDefinition.put(service.getOrgName(), orgTables);
		}
		
		// Table names are used as given, so "Account" and "account" are cached and loaded
		// separately.
		Map<String,Field> fields =  orgTables.get(tableName);
		if (fields == null) {
			fields = loadFields(tableName, service);
			orgTables.put(tableName, fields);
		}
		
		return fields;
	}
	
	/**
	 * Loads fields from remote SalesForce.com for given Table name.
	 * @param tableName Table name for whom fields are to be loaded.
	 * @return Map of field names and Field objects.
	 */
	private static Map<String, Field> loadFields(String tableName, ForceService service) {
		try {
			logger.info("loading field definition for table: " + tableName);
		
			// A failed load throws before anything is cached, so the next call retries.
			DescribeSObjectResult result = service.getBinding().describeSObject(tableName);
			if (result == null) {
				throw new UnCheckedException("Table definition couldn't be loaded for salesforce table: " + tableName + ". Exception is unknown");
			}
			
			Map<String, Field> fields = new HashMap<String, Field>();
			for (int i=0;i<result.getFields().length;i++) {
				Field f = result.getFields(i);
				fields.put(f.getName(), f);
			}//close for ..
			
			return fields;
		}catch(Exception e) {
			throw new UnCheckedException(e);
		}
	}
	
	public static void main(String arg[]) {}
	
}
