/*
 * Wraps one SOAP binding to a Force instance, obtained from ForceSessionManager either by org name
 * or by explicit credentials, and exposes query, create, update, delete, undelete, recycle-bin and
 * describe calls on it. Most public operations run a private helper inside a loop bounded by
 * MAX_RETRY_ATTEMPTS; after each failure they log, wait WAIT_SECONDS_BEFORE_RETRY seconds, and
 * call reconnect when the exception code is INVALID_SESSION_ID, then throw UnCheckedException
 * carrying the last exception. Create and update first filter each record's fields against
 * metadata from MetaDataCacheRaw unless ForceDelegateRaw.skipReadyOnlyFieldsCheck is set. The
 * helpers bump the shared static TOTAL_API_CALLS after each SOAP call that returns.
 */
package com.pellezo.service.raw;

import com.pellezo.service.ForceIterator;
import com.pellezo.service.ForceSessionManager;
import com.lib.util.GenericUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.QueryOptions;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SforceServiceLocator;
import com.sforce.soap.partner.SoapBindingStub;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;

/**
 * Force service class which handles actual service calls to DB
 * 1. Acquires binding from Session manager
 * 2. Provides methods to call different DB operations
 * 3. Creates afresh binding in case the current session is invalidated
 * 4. Logs the API call count and throws UnCheckedException once all attempts have failed
 */
public class ForceServiceRaw {
	
	/**
	 * Set only by the org-name constructor; an instance built from credentials keeps it null, so
	 * its log lines show "[null]" and reconnect takes the credential path.
	 */
	private String orgName;
	/**
	 * Replaced by reconnect, and every call reads it at call time, so a refreshed session serves
	 * all later calls on this instance.
	 */
	private SoapBindingStub binding;
	/**
	 * Static, so it counts calls across every instance in the JVM; logAPICall is its only writer
	 * here.
	 */
	public static int TOTAL_API_CALLS = 0;
	/**
	 * Counts attempts, not retries: with 1, each operation runs once, and a failure still waits
	 * and possibly reconnects before throwing, so the new binding only helps the next call. With 0
	 * or less, no attempt runs and the thrown message ends in "null".
	 */
	public static int MAX_RETRY_ATTEMPTS = 1;
	public static int WAIT_SECONDS_BEFORE_RETRY = 3;
	private static Logger logger = Logger.getLogger(ForceServiceRaw.class.getName());
	/**
	 * Kept only by the credential constructor so reconnect can log in again without an org name.
	 */
	private String username;
	private String password;
	private Boolean sandbox;
	private Double apiVersion;
	
	public ForceServiceRaw(String orgName) {
		this.orgName = orgName;
		// Logs in during construction, so a failed login surfaces from the constructor.
		this.binding = ForceSessionManager.getInstance().login(orgName);
	}
	
	public ForceServiceRaw(String username, String password, Boolean sandbox, Double apiVersion) {
		this.username = username;
		this.password = password;
		this.sandbox = sandbox;
		this.apiVersion = apiVersion;
		this.binding = ForceSessionManager.getInstance().login(username, password, sandbox, apiVersion);
	}
	
	public SoapBindingStub getBinding() {
		return this.binding;
	}
	
	public String getOrgName() {
		return this.orgName;
	}
	
	/**
	 * Re-acquires the binding, by org name if one is set, otherwise with the stored credentials
	 */
	public void reconnect() {
		// A non-empty org name selects relogin by name; otherwise a fresh login uses the stored
		// credentials.
		if (StringUtils.isNonEmpty(this.orgName)) {
			this.binding = ForceSessionManager.getInstance().relogin(this.orgName);
		} else {
			this.binding = ForceSessionManager.getInstance().login(this.username, this.password, this.sandbox, this.apiVersion);
		}
	}
	
	public String getSessionId() {
		// Reads the session id from a binding property under the key "SESSIONID" and casts it to
		// String.
		return (String) this.binding._getProperty("SESSIONID");
	}
	
	/**
	 * Fetches all records for the given SQL
	 * 
	 * @param sql
	 * @return
	 */
	public SObject[] query(String sql) {
		// Holds the latest failure so the final exception can report it.
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				return queryIt(sql);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("["+orgName+"] SQL failed: "+sql+"\n\n: " + e.toString());
				logger.info("["+orgName+"] will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceServiceRaw");
				// The wait runs before this check on every failure; exception codes other than
				// INVALID_SESSION_ID retry on the same binding.
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		// Reached only after every attempt has failed; the message embeds the SQL and the last
		// exception.
		throw new UnCheckedException("[" + this.orgName + "] SQL failed: " + sql + "\n\n" + ereturn);
	}

	/**
	 * Fetches all records for the given SQL
	 *
	 * @param sql
	 * @return
	 */
	public SObject[] queryAll(String sql) {
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				// Same retry scheme as query, but the helper uses binding.queryAll, which also
				// returns deleted and archived records.
				return queryAllIt(sql);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("["+orgName+"] SQL failed: "+sql+"\n\n: " + e.toString());
				logger.info("["+orgName+"] will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceServiceRaw");
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("[" + this.orgName + "] SQL failed: " + sql + "\n\n" + ereturn);
	}

	/**
	 * Fetches iterator for the given SQL
	 * 
	 * @param sql
	 * @param bulkSize
	 * @return
	 */
	public ForceIterator query(String sql, int bulkSize) {
		// Does not use MAX_RETRY_ATTEMPTS: it tries once and, only for INVALID_SESSION_ID,
		// reconnects and tries exactly once more.
		try {
			// A bulkSize of zero or less sets no QueryOptions header here.
			if (bulkSize > 0) {
				QueryOptions qo = new QueryOptions(bulkSize);
				this.binding.setHeader(new SforceServiceLocator().getServiceName().getNamespaceURI(),"QueryOptions",qo);
			}
			QueryResult qr = this.binding.query(sql);
			// The iterator receives the binding along with the first result; this path never calls
			// logAPICall.
			return new ForceIterator(this.binding, qr);
		} catch (UnexpectedErrorFault err) {
			if ("INVALID_SESSION_ID".equalsIgnoreCase(err.getExceptionCode().getValue())) {
				try {
					reconnect();
					// The header was set on the old binding, so it is set again on the new one
					// before re-querying.
					if (bulkSize > 0) {
						QueryOptions qo = new QueryOptions(bulkSize);
						this.binding.setHeader(new SforceServiceLocator().getServiceName().getNamespaceURI(),"QueryOptions",qo);
					}
					QueryResult qr = this.binding.query(sql);
					return new ForceIterator(this.binding, qr);
				} catch (Exception e) {
					logger.error("Error while querying salesforce..."+sql, e);
					// A failure on the second try is wrapped and thrown without further attempts.
					throw new UnCheckedException(e);
				}
			} else {
				// Other exception codes are wrapped at once, with no reconnect.
				logger.error("Error while querying salesforce.\nSOQL:"+sql, err);
				throw new UnCheckedException(err);				
			}
		} catch (Exception e) {
			logger.error("Error while querying salesforce.\nSOQL:"+sql, e);
			throw new UnCheckedException(e);
		}
	}
	
	/**
	 * Inserts given records
	 * 
	 * @param sobject
	 * @return
	 */
	public SaveResult[] create(SObject[] sobject) {
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				return createIt(sobject);
			} catch (Exception e) {
				ereturn = e;
				// Unlike the other operations, create also prints the stack trace.
				e.printStackTrace();
				logger.warn("["+orgName+"] create failed: " + e.toString());
				logger.info("["+orgName+"] will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceServiceRaw");
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("["+orgName+"] create failed: " + ereturn);
	}
	
	/**
	 * Updates given records
	 * 
	 * @param sobject
	 * @return
	 */
	public SaveResult[] update(SObject[] sobject) {
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				return updateIt(sobject);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("["+orgName+"] update failed: " + e.toString());
				logger.info("["+orgName+"] will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceServiceRaw");
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("["+orgName+"] update failed: " + ereturn);
	}
	
	/**
	 * Deletes records with given ids
	 * 
	 * @param ids
	 * @return
	 */
	public DeleteResult[] delete(String[] ids) {
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				return deleteIt(ids);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("["+orgName+"] delete failed: " + e.toString());
				logger.info("["+orgName+"] will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceServiceRaw");
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("["+orgName+"] delete failed: " + ereturn);
	}
	
	/**
	 * Goes straight to the binding with no retry, no reconnect and no call counting; exceptions
	 * propagate to the caller.
	 */
	public DescribeSObjectResult describeSObject(String sObjectType) throws Exception {
		return binding.describeSObject(sObjectType);
	}
	
	public DescribeGlobalResult describeGlobal() throws Exception {
		return binding.describeGlobal();
	}
	
	private void logAPICall() {
		TOTAL_API_CALLS++;
	}
	
	/**
	 * Inserts given records
	 * 
	 * @param sobjects
	 * @return
	 */
	private SaveResult[] createIt(SObject[] sobjects) throws Exception {
		// Mutates the caller's records in place: each Id is cleared and its fields replaced by the
		// filtered set, so those changes persist after the call.
		for (SObject record : sobjects) {
			record.setId(null);
			record.set_any(removeReadOnlyFieldsForCreate(record.get_any(), record.getType()));
		}
		// All records go in one call; the SaveResult array is returned unexamined, leaving
		// per-record outcomes to the caller.
		SaveResult result[] = this.binding.create(sobjects);
		logAPICall();
		return result;
	}
	
	/**
	 * Updates given records
	 * 
	 * @param sobjects
	 * @return
	 */
	private SaveResult[] updateIt(SObject[] sobjects) throws Exception {
		// Keeps each Id, since update needs it, and only filters the fields.
		for (SObject record : sobjects) {
			record.set_any(removeReadOnlyFieldsForUpdate(record.get_any(), record.getType()));
		}
		SaveResult result[] = this.binding.update(sobjects);
		logAPICall();
		return result;
	}
	
	/**
	 * Keeps only the fields that are known and createable for the given object
	 * 
	 * @param fields
	 * @param objectName
	 * @return
	 */
	private MessageElement[] removeReadOnlyFieldsForCreate(MessageElement[] fields, String objectName) {
		// This static flag, shared by all instances, turns filtering off and returns the array
		// unchanged.
		if (ForceDelegateRaw.skipReadyOnlyFieldsCheck) return fields;
		
		// Passing this lets the cache describe the object through this service; the map is keyed
		// by field name.
		Map<String,Field> fieldsMetaData = MetaDataCacheRaw.getFieldNames(objectName, this);
		List<MessageElement> filteredFields = new ArrayList<MessageElement>();
		for (MessageElement field : fields) {
			Field fieldMetaData = fieldsMetaData.get(field.getName());
			// Fields absent from the metadata are dropped as well as non-createable ones; with A
			// createable, B known but not createable and C unknown, only A is kept.
			if (fieldMetaData != null && fieldMetaData.isCreateable()) {
				filteredFields.add(field);
			}
		}
		// Copies into an array in the original field order.
		MessageElement[] result = new MessageElement[filteredFields.size()];
		int i = 0;
		for (MessageElement field : filteredFields) {
			result[i++] = field;
		}
		return result;
	}
	
	/**
	 * Keeps only the fields that are known and updateable for the given object
	 * 
	 * @param fields
	 * @param objectName
	 * @return
	 */
	private MessageElement[] removeReadOnlyFieldsForUpdate(MessageElement[] fields, String objectName) {
		if (ForceDelegateRaw.skipReadyOnlyFieldsCheck) return fields;
		
		Map<String,Field> fieldsMetaData = MetaDataCacheRaw.getFieldNames(objectName, this);
		List<MessageElement> filteredFields = new ArrayList<MessageElement>();
		for (MessageElement field : fields) {
			Field fieldMetaData = fieldsMetaData.get(field.getName());
			// Uses isUpdateable, so a field that is createable but not updateable survives create
			// filtering yet is dropped here.
			if (fieldMetaData != null && fieldMetaData.isUpdateable()) {
				filteredFields.add(field);
			}
		}
		MessageElement[] result = new MessageElement[filteredFields.size()];
		int i = 0;
		for (MessageElement field : filteredFields) {
			result[i++] = field;
		}
		return result;
	}
	
	/**
	 * Makes actual SOAP call to Force instance and fetches data for the given SQL
	 * 
	 * @param sql
	 * @return array of SObjects for the given SQL, or null if there are none
	 * @throws Exception
	 */
	private SObject[] queryIt(String sql) throws Exception {
		logger.info("["+orgName+"] SOQL: "+sql);
		QueryResult qr = this.binding.query(sql);
		logAPICall();
		List<SObject> allRows = new ArrayList<SObject>();
		
		// stop further processing in case query returns 0 records
		if (qr.getSize() == 0) {
			return null;
		}
		
		// process first set of result
		int i = 0;
		for (SObject row : qr.getRecords()) {
			allRows.add(row);
		}
		
		// keep fetching while the result contains more than one record set
		while (qr.getSize() > 0 && !qr.isDone()){
			qr = this.binding.queryMore(qr.getQueryLocator());
			logAPICall();
			// process set of result whenever requested
			for (SObject row : qr.getRecords()) {
				allRows.add(row);
			}
			logger.info("["+orgName+"] Total read so far: " + allRows.size());
		}
		// Flattens every batch into one array, so the full result is held in memory.
		SObject[] result = new SObject[allRows.size()];
		i = 0;
		for (SObject row : allRows) {
			result[i++] = row;
		}
		logger.info("["+orgName+"] Total records selected: " + result.length);
		return result;
	}

	/**
	 * Makes actual SOAP call to Force instance and fetches data for the given SQL
	 *
	 * @param sql
	 * @return array of SObjects for the given SQL, or null if there are none
	 * @throws Exception
	 */
	private SObject[] queryAllIt(String sql) throws Exception {
		logger.info("["+orgName+"] SOQL: "+sql);
		QueryResult qr = this.binding.queryAll(sql);
		logAPICall();
		List<SObject> allRows = new ArrayList<SObject>();

		// stop further processing in case query returns 0 records
		if (qr.getSize() == 0) {
			return null;
		}

		// process first set of result
		int i = 0;
		for (SObject row : qr.getRecords()) {
			allRows.add(row);
		}

		// keep fetching while the result contains more than one record set
		while (qr.getSize() > 0 && !qr.isDone()){
			// Continuation uses the same queryMore as query does.
			qr = this.binding.queryMore(qr.getQueryLocator());
			logAPICall();
			// process set of result whenever requested
			for (SObject row : qr.getRecords()) {
				allRows.add(row);
			}
			logger.info("["+orgName+"] Total read so far: " + allRows.size());
		}
		SObject[] result = new SObject[allRows.size()];
		i = 0;
		for (SObject row : allRows) {
			result[i++] = row;
		}
		logger.info("["+orgName+"] Total records selected: " + result.length);
		return result;
	}

	private DeleteResult[] deleteIt(String ids[]) throws Exception {
		// A null ids array fails here before the SOAP call, and the enclosing loop treats it like
		// any other failure.
		logger.info("["+orgName+"] deleting " + ids.length + " records from salesforce");
		DeleteResult[] result = this.binding.delete(ids);
		logAPICall();
		return result;
	}
	
	public UndeleteResult[] undelete(String[] ids) {
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				// Same retry and reconnect scheme as delete, applied to undelete.
				return undeleteIt(ids);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("["+orgName+"] undelete failed: " + e.toString() 
						+ ", will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceService");
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("["+orgName+"] undelete failed: " + ereturn);
	}
	
	public EmptyRecycleBinResult[] emptyRecycleBin(String[] ids) {
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				// Same retry and reconnect scheme, applied to emptying the recycle bin for the
				// given ids.
				return emptyRecycleBinIt(ids);
			} catch (Exception e) {
				ereturn = e;
				logger.warn("["+orgName+"] emptyRecycleBin failed: " + e.toString() 
						+ ", will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceService");
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		throw new UnCheckedException("["+orgName+"] emptyRecycleBin failed: " + ereturn);
	}
	
	private UndeleteResult[] undeleteIt(String ids[]) throws Exception {
		logger.info("["+orgName+"] undeleting " + ids.length + " records from salesforce");
		UndeleteResult[] result = this.binding.undelete(ids);
		logAPICall();
		return result;
	}
	
	private EmptyRecycleBinResult[] emptyRecycleBinIt(String ids[]) throws Exception {
		logger.info("["+orgName+"] emptying recycle bin for " + ids.length + " records");
		// Counted like the other SOAP calls, but only after the call returns.
		EmptyRecycleBinResult[] result = this.binding.emptyRecycleBin(ids);
		logAPICall();
		return result;
	}
	
	/**
	 * Fetches count for given SQL
	 * 
	 * @param sql
	 * @return
	 */
	public int queryCount(String sql) {
		Exception ereturn = null;
		for (int i=0; i<MAX_RETRY_ATTEMPTS; i++) {
			try {
				QueryResult qr = this.binding.query(sql);
				logAPICall();
				// getSize gives the total number of matching rows reported by the server, so no
				// queryMore is issued even when more batches exist.
				int cnt = qr.getSize();
				logger.info("["+orgName+"] record count: " + cnt);
				return cnt;
			} catch (Exception e) {
				ereturn = e;
				logger.warn("["+orgName+"] SQL failed: "+sql+"\n\n: " + e.toString());
				logger.info("["+orgName+"] will make another attempt in few seconds...");
				GenericUtils.wait(WAIT_SECONDS_BEFORE_RETRY, "ForceService");
				if (e instanceof UnexpectedErrorFault) {
					if ("INVALID_SESSION_ID".equalsIgnoreCase(((UnexpectedErrorFault)e).getExceptionCode().getValue())) {
						reconnect();
					}
				}
			}
		}
		// Thrown after the attempts run out, with the SQL and last exception in the message.
		throw new UnCheckedException("["+orgName+"] SQL failed: " + sql + "\n\n" + ereturn);
	}
}
