package com.pellezo.service.raw;

import com.pellezo.service.ForceIterator;
import com.lib.util.StringUtils;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.SoapBindingStub;
import com.sforce.soap.partner.sobject.SObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Delegate class providing API to connect and fetch data from Force instance
 */
public class ForceDelegateRaw {

	private ForceBeanRaw bean;
	private static Logger logger = Logger.getLogger(ForceDelegateRaw.class.getName());
	/**
	 * Static, and ForceServiceRaw reads it on every create and update, so setting it affects every
	 * delegate in the JVM. When true, records are sent with all their fields exactly as given.
	 */
	public static boolean skipReadyOnlyFieldsCheck = false;
	private String orgName;
	
	private ForceDelegateRaw(String orgName) {
		this.orgName = orgName;
		bean = new ForceBeanRaw(orgName);
	}
	
	/**
	 * Delegates built from credentials never set orgName, so getOrgName returns null for them.
	 */
	private ForceDelegateRaw(String username, String password, Boolean sandbox, Double apiVersion) {
		bean = new ForceBeanRaw(username, password, sandbox, apiVersion);		
	}
	
	/**
	 * Creates a delegate connected to the given org
	 */
	public static synchronized ForceDelegateRaw login(String orgName) {
		// Each call builds a new delegate. The class-level lock only means that two logins never
		// construct at the same time.
		return new ForceDelegateRaw(orgName);
	}

	public static synchronized ForceDelegateRaw login(String username, String password, Boolean sandbox, Double apiVersion) {
		return new ForceDelegateRaw(username, password, sandbox, apiVersion);
	}
	
	public String getUsername() {
		return bean.getUsername();
	}
	
	public String getOrgName() {
		return orgName;
	}
	
	public String getSessionId() {
		return bean.getSessionId();
	}
	
	public SoapBindingStub getBinding() {
		return bean.getBinding();
	}

	/**
	 * Fetches count for given SQL
	 * 
	 * @param sqlAliasName
	 * @param params
	 * @return
	 */
	public int queryCount(String sqlAliasName, Object params[]) {
		// A null params array is passed on as a null list, not as an empty one.
		return bean.queryCount(sqlAliasName, params != null ? Arrays.asList(params) : null);
	}

	/**
	 * Returns the first record of the query result, or null if there is none
	 * 
	 * @param sqlAliasName
	 * @param params
	 * @return
	 */
	public SObject querySingle(String sqlAliasName, Object params[]) {
		// Any rows after the first are discarded. A null or empty result gives null.
		SObject arr[] = bean.query(sqlAliasName, (params != null ? Arrays.asList(params) : null));
		if (arr != null && arr.length > 0) {
			return arr[0];
		}
		return null;
	}

    public SObject[] queryMultiple(String sqlAliasName, Object params[]) {
        // The result can be null when nothing matches, which is why querySingle checks for null.
        // Callers need the same check.
        return bean.query(sqlAliasName, (params != null ? Arrays.asList(params) : null));
    }

	public SObject[] queryAllMultiple(String sqlAliasName, Object params[]) {
		return bean.queryAll(sqlAliasName, (params != null ? Arrays.asList(params) : null));
	}

	/**
	 * Fetches Iterator's for given SQL
	 * 
	 * @param sqlAliasName
	 * @param params
	 * @param bulkSize
	 * @return
	 */
	public ForceIterator queryMultiple(String sqlAliasName, Object params[], int bulkSize) {
		return bean.query(sqlAliasName, (params != null ? Arrays.asList(params) : null), bulkSize);
	}

	/**
	 * Method to insert single record
	 * 
	 * @param record
	 * @return
	 */
	public String createSingle(SObject record) {
		return bean.create(record);
	}

	/**
	 * Method to insert multiple records into Force
	 * 
	 * @param records
	 * @return
	 */
	public List<String> createMultiple(SObject[] records) {
		return bean.create(records);
	}

	/**
	 * Method to insert multiple records into Force
	 * 
	 * @param records
	 * @return
	 */
	public List<String> createMultiple(List<SObject> records) {
		// Copies the list into an array for the bean. An empty list sends an empty array, and a
		// null list throws here.
		SObject[] array = new SObject[records.size()];
		for (int i=0; i<records.size(); i++) {
			array[i] = records.get(i);
		}
		return bean.create(array);
	}
	
	public void undelete(String[] ids) {
		bean.undelete(ids);
	}
	
	public void emptyRecycleBin(String[] ids) {
		bean.emptyRecycleBin(ids);
	}
	
	/**
	 * Updates single record into DB
	 * 
	 * @param record
	 */
	public void updateSingle(SObject record) {
		bean.update(record);
	}

	/**
	 * Updates multiple records into DB
	 * 
	 * @param records
	 */
	public void updateMultiple(SObject[] records) {
		bean.update(records);
	}

	/**
	 * Updates multiple records into DB
	 * 
	 * @param records
	 */
	public void updateMultiple(List<SObject> records) {
		// Same copy as createMultiple. The order of the records is kept.
		SObject[] array = new SObject[records.size()];
		for (int i=0; i<records.size(); i++) {
			array[i] = records.get(i);
		}		
		bean.update(array);
	}
	
	public void delete(List<String> ids) {
		String[] arr = StringUtils.getStringArrayFromList(ids);
		bean.delete(arr);
	}
	
	public Map<String,Field> getReferenceFieldsMetaData(String sobjectName, boolean excludeNativeActivityFields, boolean excludeOwnerField, 
			boolean excludeRecordTypeField) {
		return bean.getReferenceFieldsMetaData(sobjectName, excludeNativeActivityFields, excludeOwnerField, excludeRecordTypeField);
	}
	
	public Map<String,Field> getFieldsMetaData(String sobjectName) {
		return bean.getFieldsMetaData(sobjectName);
	}
	
	public DescribeSObjectResult describeSObject(String sObjectType) {
		return bean.describeSObject(sObjectType);
	}
	
	public DescribeGlobalResult describeGlobal() {
		return bean.describeGlobal();
	}

    public JSONObject execAnonymousApex(String apexStatements) {
        return bean.execAnonymousApex(apexStatements);
    }

	public void deployZip(File zipFile) {
        bean.deployZip(zipFile);
    }
}
