/*
 * Gives callers one object per login through which queries, creates, updates, upserts, deletes,
 * email, describe calls, anonymous Apex and metadata retrieve or deploy are all passed to a
 * ForceBean that the delegate creates and owns. An instance comes from one of the two static login
 * methods, either by organization name or by explicit credentials. Most methods only turn an
 * Object[] of parameters into a List, with null passed on as null, and forward the call. Extra
 * logic lives in only two places: the queryMultiple overload that splits large Set or List
 * parameters into batches, and the updateMultiple overload that retries.
 */
package com.pellezo.service;

import com.pellezo.service.vo.CustomVO;
import com.pellezo.service.vo.MergeRequestVO;
import com.lib.util.GenericUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmailFileAttachment;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.SingleEmailMessage;
import com.sforce.soap.partner.SoapBindingStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ForceDelegate {

	/**
	 * Created in the constructor and used by every method afterwards, so all calls on one delegate
	 * share its session state.
	 */
	private ForceBean bean;
	/**
	 * Set only by the org-name constructor; a delegate logged in with credentials returns null
	 * from getOrgName.
	 */
	private String orgName;
	
	private static Logger logger = Logger.getLogger(ForceDelegate.class.getName());
	
	private ForceDelegate(String orgName) {
		this.orgName = orgName;
		bean = new ForceBean(orgName);
	}

	private ForceDelegate(String username, String password, Boolean sandbox, Double apiVersion) {
		bean = new ForceBean(username, password, sandbox, apiVersion);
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

	/**
	 * Each call builds a new delegate and a new ForceBean, and nothing is cached here.
	 */
	public static synchronized ForceDelegate login(String orgName) {
		return new ForceDelegate(orgName);
	}

	public static synchronized ForceDelegate login(String username, String password, Boolean sandbox, Double apiVersion) {
		return new ForceDelegate(username, password, sandbox, apiVersion);
	}
	
	public synchronized void clearSessionCache() {
		bean.clearSessionCache();
	}

	public SoapBindingStub getBinding() {
		return bean.getBinding();
	}

	public int queryCount(String sqlAliasName, Object[] params) {
		// Arrays.asList gives a List view of the array, and a null array is passed to the bean as
		// null.
		return bean.queryCount(sqlAliasName, (params!=null?Arrays.asList(params):null));
	}

	public Object querySingle(String sqlAliasName, Object[] params) {
		return bean.querySingle(sqlAliasName, (params!=null?Arrays.asList(params):null));
	}

	public Object querySingle(String sqlAliasName, List params) {
		return bean.querySingle(sqlAliasName, params);
	}

	public List queryMultiple(String sqlAliasName) {
		return bean.query(sqlAliasName);
	}

	/**
	 * The flag and file path are passed to the bean as they are.
	 */
	public List queryMultiple(String sqlAliasName, boolean createFile, String fileNameWithFullPath) {
		return bean.query(sqlAliasName, createFile, fileNameWithFullPath);
	}

	@SuppressWarnings("unchecked") 
	public List queryMultiple(String sqlAliasName, Object[] params) {
		
		// A Set passed as the only parameter is copied into a List so it can be bound as a single IN condition parameter.
		if (params!=null && params.length==1 && params[0] instanceof Set) {
			List<Object> paramList = new ArrayList<Object>();
			Set<Object> paramSet = (Set<Object>)params[0];
			for (Object param: paramSet)
				paramList.add(param);
		    // The copied List goes back through this method, so a Set with more than 200 values is
		    // also split into batches by the next branch.
		    return queryMultiple(sqlAliasName, new Object[] {paramList});
		}
		// A single List parameter with more than 200 values is queried in chunks of 200.
		if (params!=null && params.length==1 && params[0] instanceof List && ((List)params[0]).size()>200) {
			List result = new ArrayList();
			List chunk = new ArrayList();
			// For example, 450 values give batches of 200, 200 and 50, which makes three calls,
			// and the results are joined in batch order.
			for (Object param: (List)params[0]) {
				chunk.add(param);
				if (chunk.size()==200) {
					result.addAll(queryMultiple(sqlAliasName, new Object[] {chunk}));
					// The same chunk list is reused for the next batch, so it is emptied only
					// after the previous call has returned.
					chunk.clear();
				}
			}
			if (chunk.size()>0)
			  result.addAll(queryMultiple(sqlAliasName, new Object[] {chunk}));
			return result;
		}
		
		// All other cases go straight to the bean: several parameters, no parameters, or a single
		// value, List or array of 200 values or fewer.
		return bean.query(sqlAliasName, (params!=null?Arrays.asList(params):null));
	}
	
	public List queryMultiple(String sqlAliasName, Object[] params, boolean createFile, String fileNameWithFullPath) {
		return bean.query(sqlAliasName, (params!=null?Arrays.asList(params):null), createFile, fileNameWithFullPath);		
	}
	
	/**
	 * Returns an iterator that reads the result page by page instead of as one list, and bulkSize
	 * is passed to the bean.
	 */
	public ForceIterator queryMultiple(String sqlAliasName, Object[] params, int bulkSize) {
		return bean.query(sqlAliasName, (params!=null?Arrays.asList(params):null), bulkSize);
	}

	public List queryMultiple(String sqlAliasName, List params) {
		return bean.query(sqlAliasName, params);
	}
	
	public List queryMultiple(String sqlAliasName, List params, boolean createFile, String fileNameWithFullPath) {
		return bean.query(sqlAliasName, params, createFile, fileNameWithFullPath);
	}
	
	public List queryAllMultiple(String sqlAliasName, Object[] params) {
		return bean.queryAll(sqlAliasName, (params!=null?Arrays.asList(params):null));
	}

	public void delete(String sqlAliasName, Object[] params) {
		bean.delete(sqlAliasName, (params!=null?Arrays.asList(params):null));
	}

	public void delete(String ids[]) {
		bean.delete(ids);
	}

	public void delete(List<String> ids) {
		// The bean's delete takes an array, so the list is converted first.
		String[] idArray = StringUtils.getStringArrayFromList(ids);
		bean.delete(idArray);
	}

	public void undelete(String ids[]) {
		bean.undelete(ids);
	}
	
	public void emptyRecycleBin(String ids[]) {
		bean.emptyRecycleBin(ids);
	}

	public void emptyRecycleBin(List<String> ids) {
		String[] idArray = StringUtils.getStringArrayFromList(ids);
		bean.emptyRecycleBin(idArray);
	}

	public void undelete(List<String> ids) {
		String[] idArray = StringUtils.getStringArrayFromList(ids);
		bean.undelete(idArray);
	}

	public String createSingle(String sqlAliasName, Object  paramsVO) {
		return bean.create(sqlAliasName, paramsVO );
	}


	public List<String> createMultiple(String sqlAliasName, List paramsList) {
		return bean.create(sqlAliasName, paramsList);
	}

	@SuppressWarnings("unchecked") 
	public List<String> createMultiple(String sqlAliasName, Collection records) {
		// Any Collection is copied into a List because the bean's create takes a List.
		List recordList = new ArrayList();
		for (Object rec: records)
			recordList.add(rec);
		return bean.create(sqlAliasName, recordList);
	}

	public void updateSingle(String sqlAliasName, CustomVO  paramsVO) {
		bean.update(sqlAliasName, paramsVO );
	}

	public void updateMultiple(String sqlAliasName, List params) {
		// An empty list returns without calling the bean.
		if (params.size()==0)
			return;
		bean.update(sqlAliasName, params);
	}

	public void updateMultiple(final String sqlAliasName, final List params, int retryAttempts, final String retryExceptionMessage) {
		if (params.size()==0)
			return;
		int i=0;
		// The loop runs at most retryAttempts+1 times, so 0 means a single try. With
		// retryAttempts=2, failures on tries 0 and 1 each wait and retry, and a failure on try 2
		// is rethrown.
		while (i<retryAttempts+1) {
			try {
				bean.update(sqlAliasName, params);
			}
			catch (UnCheckedException e) {
				// Only an UnCheckedException whose message contains the given text is retried, and
				// only while tries are left; any other failure is rethrown at once.
				if ((i<retryAttempts) && (e.getMessage().contains(retryExceptionMessage))) {
					GenericUtils.wait(60,"updateMultiple");
					i++;
					continue;
				}
				throw e;
			}
			// A successful update leaves the loop.
			break;
		}
		
	}

	@SuppressWarnings("unchecked") 
	public void updateMultiple(String sqlAliasName, Collection records) {
		if (records.size()==0)
			return;
		// Copied into a List for the bean, as in createMultiple.
		List recordList = new ArrayList();
		for (Object rec: records)
			recordList.add(rec);
		bean.update(sqlAliasName, recordList);
	}
	
   
 	public String upsertSingle(String sqlAliasName, Object  paramsVO ) {
 		return bean.upsert(sqlAliasName, paramsVO);
 	}
 	 
	public List<String> upsertMultiple(String sqlAliasName, List paramsList) {
		return bean.upsert(sqlAliasName, paramsList);
	}
	
	
	public Map<String,Field> getFieldsMetaData(String sobjectName) {
		return bean.getFieldsMetaData(sobjectName); 
	}
	
	public Calendar getServerTimestamp() {
		return bean.getServerTimestamp();
	}
    
	public boolean sendEmail(SingleEmailMessage emailVO) {
		return bean.sendEmail(emailVO);
	}

	public boolean sendEmail(String[] toEmails, String[] ccEmails, String[] bccEmails, String replyToEmail, String subject, String htmlBody, String plainBody) {
		return bean.sendEmail(toEmails, ccEmails, bccEmails, replyToEmail, subject, htmlBody, plainBody);
	}

	public boolean sendEmail(String[] toEmails, String[] ccEmails, String[] bccEmails, String subject, String htmlBody, String plainBody) {
		return bean.sendEmail(toEmails, ccEmails, bccEmails, subject, htmlBody, plainBody);
	}
	
	public boolean sendEmail(String[] toEmails, String[] ccEmails, String[] bccEmails, String replyToEmail, String subject, String htmlBody, String plainBody, EmailFileAttachment[] attachments) {
		return bean.sendEmail(toEmails, ccEmails, bccEmails, replyToEmail, subject, htmlBody, plainBody, attachments);
	}
    
	public void merge(String alias, List<MergeRequestVO> requests) {
		bean.merge(alias, requests);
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
	
	public File retrieveMetaData(File packageXML, String targetFolder) {
		return bean.retrieveMetaData(packageXML, targetFolder);
	}
	
	public void deployMetaData(File zipFile) {
		bean.deployMetaData(zipFile);
	}
}
