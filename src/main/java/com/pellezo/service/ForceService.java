/*
 * Wraps a Salesforce partner SOAP binding so callers can query, create, update, upsert, merge,
 * delete, undelete and purge records, and send email, without handling SOAP faults themselves. The
 * binding comes from ForceSessionManager, either by org name or by explicit credentials, and
 * reconnect() replaces it using whichever of the two the instance was built with. Most query and
 * write methods run a private helper inside a loop of up to MAX_RETRY_ATTEMPTS tries. Between
 * tries they wait, and they log in again when the fault code is INVALID_SESSION_ID; after the last
 * failure they throw UnCheckedException. The helpers bump the static TOTAL_API_CALLS counter once
 * per successful server call.
 */
package com.pellezo.service;

import com.lib.util.CSVUtils;
import com.lib.util.GenericUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.MergeRequest;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.QueryOptions;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SendEmailResult;
import com.sforce.soap.partner.SforceServiceLocator;
import com.sforce.soap.partner.SingleEmailMessage;
import com.sforce.soap.partner.SoapBindingStub;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ForceService {
	
	/**
	 * Set only by the org-name constructor. When it is non-empty, reconnect() logs in again by
	 * this name instead of with the stored credentials.
	 */
	private String orgName;
	/**
	 * These credentials are kept only so reconnect() can repeat the login when the instance was
	 * built without an org name.
	 */
	private String username;
	private String password;
	private Boolean sandbox;
	private Double apiVersion;
	/**
	 * reconnect() replaces this stub, so a caller that kept the object from getBinding() still
	 * holds the old one.
	 */
	private SoapBindingStub binding;
	
	/**
	 * Counts server calls across every instance in the process. logAPICall raises it after each
	 * successful call, including every queryMore batch.
	 */
	public static int TOTAL_API_CALLS = 0;
	/**
	 * With 10 attempts and a 7-second wait after each failure, a call that keeps failing spends
	 * about 70 seconds waiting before the UnCheckedException is thrown.
	 */
	public static int MAX_RETRY_ATTEMPTS = 10;
	public static int WAIT_SECONDS_BEFORE_RETRY = 7;
	
	private static Logger logger = Logger.getLogger(ForceService.class.getName());
	
	/**
	 * Org-name mode: the credential fields stay null, so reconnect() goes through
	 * relogin(orgName).
	 */
	public ForceService(String orgName) {
		this.orgName = orgName;
		binding = ForceSessionManager.getInstance().login(orgName);
	}

	/**
	 * Credential mode: orgName stays null, so reconnect() repeats this same login with the stored
	 * values.
	 */
	public ForceService(String username, String password, Boolean sandbox, Double apiVersion) {
		this.username = username;
		this.password = password;
		this.sandbox = sandbox;
		this.apiVersion = apiVersion;
		binding = ForceSessionManager.getInstance().login(username, password, sandbox, apiVersion);
	}

	public SoapBindingStub getBinding() {
		return binding;
	}
	
	public String getOrgName() {
		return orgName;
	}

	public String getSessionId() {
		// Reads the session id the current stub holds under the SESSIONID property; after
		// reconnect() this comes from the new binding.
		return (String) binding._getProperty("SESSIONID");
	}

	/**
	 * Runs the query and, if asked for, writes the field names row to the given file
	 * and returns the results
	 * @param sql - Select Query
	 * @param createFile - if true, will write a file at fileNameWithFullPath
	 * @param fileNameWithFullPath - path of the file to create
	 * @return - List of records returned by the query
	 */
	public List<Object> query(String sql, boolean createFile, String fileNameWithFullPath) {
		// Keeps the latest failure so the final exception can report it once all attempts are
		// used.
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return queryHelper(sql, createFile, fileNameWithFullPath);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("SQL failed: " + sql + "\n\n: " + e.toString());
				logger.info("will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());
				// Only an INVALID_SESSION_ID fault triggers a new login; any other fault is
				// retried on the same binding.
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		// Reached only after every attempt has failed. The message carries the SQL and the last
		// exception's text, not its stack.
		throw new UnCheckedException("SQL failed: " + sql + "\n\n" + ereturn);
	}
	/**
	 * rows is created only when a file is wanted. queryIt fills it with a single header line built
	 * from the select list, so the CSV gets just the field names, not the records.
	 */
	private List<Object> queryHelper(String sql, boolean createFile, String fileNameWithFullPath) throws Exception {
		List<String> rows=null;
		if(createFile) rows = new ArrayList<String>();
		List<Object> returnResult = queryIt(sql,rows);
		if(createFile && returnResult!=null) {
			CSVUtils.createFile(rows, fileNameWithFullPath);
		}
		logger.info("total records retrieved: "+returnResult.size()+" ("+sql+")");
		return returnResult;
	}
	
	/**
	 * Runs the query and returns the iterator
	 * @param sql - Select Query
	 * @param bulkSize - batch size sent as QueryOptions header; ignored if not positive
	 * @return - iterator over the query results
	 */
	public ForceIterator query(String sql, int bulkSize) {
		try {
			// A non-positive bulkSize sets no QueryOptions header, so the batch size already on
			// the binding is left as it was.
			if(bulkSize > 0) {
				QueryOptions qo = new QueryOptions(bulkSize);  
				binding.setHeader(new SforceServiceLocator().getServiceName().getNamespaceURI(), "QueryOptions", qo);
			}
			// Only this one query call is made here; the binding and the first result are handed
			// to ForceIterator.
			QueryResult qr = binding.query(sql);
			return new ForceIterator(binding, qr);
		} catch (UnexpectedErrorFault err) {
			// Unlike the list variants, this path retries once, and only for an expired session;
			// any other fault is wrapped and thrown at once.
			if("INVALID_SESSION_ID".equalsIgnoreCase(err.getExceptionCode().getValue())) {
				try {
					reconnect();
					// The header was set on the old stub, so it must be set again on the new
					// binding that reconnect() installed.
					if(bulkSize > 0) {
						QueryOptions qo = new QueryOptions(bulkSize);  
						binding.setHeader(new SforceServiceLocator().getServiceName().getNamespaceURI(), "QueryOptions", qo);
					}
					QueryResult qr = binding.query(sql);
					return new ForceIterator(binding, qr);
				} catch (Exception e) {
					logger.error("Error while querying salesforce..." + sql, e);
					throw new UnCheckedException(e);
				}
			} else {
				logger.error("Error while querying salesforce.\nSOQL:" + sql, err);
				throw new UnCheckedException(err);
			}
		} catch (Exception e) {
			logger.error("Error while querying salesforce.\nSOQL:" + sql,e);
			throw new UnCheckedException(e);
		}
	}
    /**
	 * Runs the queryAll and returns the results
	 * @param sql - Select Query...don't use any limit clause in it
	 * @return - List of records returned by the query
	 */
	public List<Object> queryAll(String sql) {
		// Same retry loop as the list form of query, but no file is written and the helper calls
		// queryAll.
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return queryAllHelper(sql);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("SQL failed: " + sql + "\n\n: " + e.toString());
				logger.info("will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("SQL failed: " + sql + "\n\n" + ereturn);
	}
	/**
	 * Uses queryAll, so the results can include rows the server marks as deleted or archived,
	 * which query does not return.
	 */
	private List<Object> queryAllHelper(String sql) throws Exception {
        logger.info("SOQL: " + sql);
        List<String> rows=null;
        QueryResult qr = binding.queryAll(sql);
        logAPICall();
        if(rows!=null) {
        	rows.clear();
	        rows.add(getQueryFieldNamesAsString(sql));
        }
        List<Object> result = new RecordsParser(qr.getRecords(), sql).parseRecords();
        if(result == null) result = new ArrayList<Object>();
        // keep fetching batches until the server reports the result set is done
        while(qr.getSize() > 0 && !qr.isDone()) { 
        	qr = binding.queryMore(qr.getQueryLocator());
        	// Each extra batch counts as another call: a result needing the first call plus two
        	// queryMore calls adds 3 to TOTAL_API_CALLS.
        	logAPICall();
        	List<Object> moreRecs = new RecordsParser(qr.getRecords(),sql).parseRecords();
        	if(moreRecs != null) {
        		result.addAll(moreRecs);
        		logger.info("Records read in this call: " + moreRecs.size() + ", total read so far: " + result.size());
        	}
        }
        logger.info("total records retrieved: "+result.size());
        return result;
	}

	private void logAPICall() {
		TOTAL_API_CALLS++;
	}
	
	/**
	 * Runs the SOQL query and returns the 'size'
	 */
	public int queryCount(String sql) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				QueryResult qr = binding.query(sql);
				logAPICall();
				int cnt = qr.getSize();
				logger.info("record count: " + cnt);
				return cnt;
			} catch (Exception e) {
				ereturn = e;
				logger.warn("SQL failed: " + sql + "\n\n: " + e.toString());
				logger.info("will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("SQL failed: " + sql + "\n\n" + ereturn);
	}
    
    private List<Object> queryIt(String sql, List<String> rows) throws Exception {
		logger.info("SOQL: " + sql);
        // The original text is logged, but the query that is sent has invalid XML characters
        // stripped, because it travels inside a SOAP envelope.
        sql = StringUtils.removeInvalidXMLChars(sql);
        QueryResult qr = binding.query(sql);
        logAPICall();
        logger.info("Total records found: "+qr.getSize());
        if(rows!=null) {
        	rows.clear();
	        rows.add(getQueryFieldNamesAsString(sql));
        }
        // A null from RecordsParser becomes an empty list, so the later addAll and size calls
        // work.
        List<Object> result = new RecordsParser(qr.getRecords(), sql).parseRecords();
        if(result == null) result = new ArrayList<Object>();
        // getSize() is the server's total row count, so an empty result skips the loop. Otherwise
        // queryMore is called with the locator until isDone is true.
        while(qr.getSize() > 0 && !qr.isDone()) {
        	qr = binding.queryMore(qr.getQueryLocator());
        	logAPICall();
        	List<Object> moreRecs = new RecordsParser(qr.getRecords(), sql).parseRecords();
        	if(moreRecs != null) {
        		result.addAll(moreRecs);
        		logger.info("Records read in this call: " + moreRecs.size() + 
        				", total read so far: " + result.size() + ", total expected: " + qr.getSize());
        	}
        }
        return result;
    }
    
    /**
     * Builds the CSV header from the text between "select " and " from ", found
     * case-insensitively. For example, "select Id, Name from Account" gives "Id, Name", and after
     * removing spaces and upper-casing it becomes "ID,NAME". Returns an empty string if either
     * keyword with its surrounding spaces is missing, such as when "select" is followed by a
     * newline.
     */
    private String getQueryFieldNamesAsString(String sql) {
		String sqlLower = sql.toLowerCase();
    	int i=sqlLower.indexOf("select ");
    	if(i==-1) return "";
    	int j=sqlLower.indexOf(" from ");
    	if(j==-1) return "";
    	String fieldNames = sql.substring(i+7, j).trim();
    	return fieldNames.replaceAll(" ", "").toUpperCase();
    };
	public static void main(String[] args) {
		Double d = Double.valueOf("20.0");
		int i = d.intValue();
	}

	/**
	 * Only failures of the call as a whole are retried. Per-record errors come back inside the
	 * SaveResult entries and are not retried here.
	 */
	public SaveResult[] update(SObject[] sobject) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return updateIt(sobject);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("update failed: " + e.toString() + ", will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("update failed: " + ereturn);
	}
	
	/**
	 * The whole request array is retried as one unit, as in update.
	 */
	public MergeResult[] merge(MergeRequest[] requests) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return mergeIt(requests);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("merge failed: " + e.toString() + ", will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("merge failed: " + ereturn);
	}
	
	/**
	 * Single attempt: any failure, including an expired session, is wrapped without reconnecting.
	 */
	public Calendar getServerTimestamp() {
		try {
			return binding.getServerTimestamp().getTimestamp();
		} catch (Exception e) {
			throw new UnCheckedException("getServerTimestamp query failed: " + e);
		}
	}
	
	private SaveResult[] updateIt(SObject[] sobject) throws Exception {
		SaveResult[] result = binding.update(sobject);
		logAPICall();
		return result;
	}
	
	private MergeResult[] mergeIt(MergeRequest[] requests) throws Exception {
		logger.info("performing merge call");
		MergeResult[] result = binding.merge(requests);
		logAPICall();
		return result;
	}
	
	/**
	 * Copies the list into an array in iteration order and delegates, so the DeleteResult entries
	 * line up with the list positions.
	 */
	public DeleteResult[] delete(List<String> ids) {
		String[] idArr=new String[ids.size()];
		int i=0;
		for(String id: ids) {
			idArr[i++] = id;
		}
		return delete(idArr);
	}
	
	public DeleteResult[] delete(String[] ids) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return deleteIt(ids);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("delete failed: " + e.toString() + ", will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("delete failed: " + ereturn);		
	}
	
	public UndeleteResult[] undelete(String[] ids) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return undeleteIt(ids);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("undelete failed: " + e.toString() + ", will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());	
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("undelete failed: " + ereturn);		
	}
	
	/**
	 * Permanently removes the given ids from the recycle bin, with the same retry and reconnect
	 * handling as delete.
	 */
	public EmptyRecycleBinResult[] emptyRecycleBin(String[] ids) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return emptyRecycleBinIt(ids);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("emptyRecycleBin failed: " + e.toString() + ", will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());	
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("emptyRecycleBin failed: " + ereturn);		
	}
	

	
	private DeleteResult[] deleteIt(String[] ids) throws Exception {
		logger.info("deleting " + ids.length + " records from salesforce");
		DeleteResult[] result = binding.delete(ids);
		logAPICall();
		return result;
	}
	
	private UndeleteResult[] undeleteIt(String[] ids) throws Exception {
		logger.info("undeleting " + ids.length + " records from salesforce");
		UndeleteResult[] result = binding.undelete(ids);
		logAPICall();
		return result;
	}

	private EmptyRecycleBinResult[] emptyRecycleBinIt(String[] ids) throws Exception {
		logger.info("emptying recycle bin for " + ids.length + " records");
		EmptyRecycleBinResult[] result = binding.emptyRecycleBin(ids);
		logAPICall();
		return result;
	}		

	public SaveResult[] create(SObject[] sobject) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return createIt(sobject);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("create failed: " + e.toString());
				logger.info("will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());	
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}					
			}
		}
		throw new UnCheckedException("create failed: " + ereturn);	
	}
	
	private SaveResult[] createIt(SObject[] sobject) throws Exception {
		SaveResult[] result = binding.create(sobject);
		logAPICall();
		return result;
	}	    
	
	/**
	 * externalIdFieldName decides matching: a record whose value matches an existing record
	 * updates it, and any other record is created.
	 */
	public UpsertResult[] upsert(String externalIdFieldName, SObject[] sobject) {
		Exception ereturn=null;
		for(int i=0; i < MAX_RETRY_ATTEMPTS; i++) {
			try {
				return upsertIt(externalIdFieldName, sobject);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("upsert failed for externalIdFieldName: " + externalIdFieldName + "\n\n" + e.toString());
				logger.info("will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, ForceService.class.getSimpleName());	
				if(e instanceof UnexpectedErrorFault) {
					UnexpectedErrorFault ufe = (UnexpectedErrorFault)e;
					if("INVALID_SESSION_ID".equalsIgnoreCase(ufe.getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("upsert failed for externalIdFieldName: " + externalIdFieldName + "\n\n" + ereturn);
	}
	
	private UpsertResult[] upsertIt(String externalIdFieldName, SObject[] sobject) throws Exception {
		logger.info("upserting salesforce record(s) for externalIdFieldName: " + externalIdFieldName + ", total records: " + sobject.length);
		UpsertResult[] result = binding.upsert(externalIdFieldName, sobject);
		logAPICall();
		return result;
	}

	/**
	 * Any logout failure is ignored, so the message is logged even when the server call failed.
	 */
	public void logout() {
    	try {
    		binding.logout();
    	} catch (Exception ignored) {} 
    	logger.info("User is logged out");
	}

	/**
	 * Sends at most twice: the second send happens only after reconnect for INVALID_SESSION_ID,
	 * and any other fault is wrapped at once.
	 */
	public SendEmailResult[] sendEmail(SingleEmailMessage[] messages) {
		try {
			return sendEmailIt(messages);
		} catch (UnexpectedErrorFault err) {
			if("INVALID_SESSION_ID".equalsIgnoreCase(err.getExceptionCode().getValue())) {
				try {
					reconnect();
					return sendEmailIt(messages);
				} catch (Exception e) {
					logger.error("Error while sending email for message: " + messages,e);
					throw new UnCheckedException(e);
				}
			} else {
				logger.error("Error while sending email for message: " + messages,err);
				throw new UnCheckedException(err);
			}
		} catch (Exception e) {
			logger.error("Error while sending email for message: " + messages,e);
			throw new UnCheckedException(e);
		}	
	}
	
	private SendEmailResult[] sendEmailIt(SingleEmailMessage[] messages) throws Exception {
		SendEmailResult[] result = binding.sendEmail(messages);
		logAPICall();
		return result;
	}
	
	/**
	 * An org-name instance goes through relogin, and a credential instance repeats login with the
	 * same four values. Either way, the new stub replaces binding for all later calls.
	 */
	public void reconnect() {
		if(StringUtils.isNonEmpty(orgName)) {
			binding = ForceSessionManager.getInstance().relogin(orgName);
		} else {
			binding = ForceSessionManager.getInstance().login(username, password, sandbox, apiVersion);
		}
	}
	
	/**
	 * Field metadata is looked up through MetaDataCache, which receives this service as an
	 * argument.
	 */
	public Map<String,Field> getFieldNames(String tableName) {
		return MetaDataCache.getFieldNames(tableName, this);
	}
	/**
	 * Names come in the iteration order of the map that getFieldNames returns.
	 */
	public List<String> getFieldNamesAsList(String tableName) {
		List<String> fieldnames = new ArrayList<String>();
		for(String fieldname: getFieldNames(tableName).keySet()) {
			fieldnames.add(fieldname);
		}
		return fieldnames;
	}
	/**
	 * Unlike most calls here, the describe calls neither retry, reconnect nor count toward
	 * TOTAL_API_CALLS, and their checked exceptions reach the caller.
	 */
	public DescribeSObjectResult describeSObject(String sObjectType) throws Exception {
		return binding.describeSObject(sObjectType);
	}

	public DescribeGlobalResult describeGlobal() throws Exception {
		return binding.describeGlobal();
	}

}
