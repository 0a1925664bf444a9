/*
 * Wraps a Salesforce partner SOAP connection (a ForceService, opened from a named org or from
 * explicit credentials) and adds SOQL building, batched DML, error gathering, email, anonymous
 * Apex and metadata retrieve/deploy. Queries and DML resolve an alias through SQLStorage to a
 * SelectVO or AlterVO; for queries the `?` placeholders are replaced with literals by applyParams,
 * findPreviousWord and massageQueryParam. For DML each value object becomes an SObject through
 * getter chains looked up in Mapper. Each service result array goes through a checkErrors
 * overload, and throwException raises one UnCheckedException after all batches have run. Every
 * call shares the `service` field, which clearSessionCache replaces.
 */
package com.pellezo.service;

import com.pellezo.metadata.FileBasedDeployAndRetrieve;
import com.pellezo.service.vo.AlterVO;
import com.pellezo.service.vo.ClassFieldVO;
import com.pellezo.service.vo.CustomVO;
import com.pellezo.service.vo.DateOnly;
import com.pellezo.service.vo.MergeRequestVO;
import com.pellezo.service.vo.OrgProps;
import com.pellezo.service.vo.SQLVO;
import com.pellezo.service.vo.SelectVO;
import com.pellezo.service.vo.SfObjectVO;
import com.pellezo.util.ToolingAPI;
import com.lib.util.MyListIterator;
import com.lib.util.RegexUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmailFileAttachment;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.MergeRequest;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SendEmailResult;
import com.sforce.soap.partner.SingleEmailMessage;
import com.sforce.soap.partner.SoapBindingStub;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import kanaputs.IntrospectionUtils;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Facade over ForceService that keeps the connection settings, so the same kind of connection can
 * be rebuilt after the session cache is cleared.
 */
public class ForceBean {
	/**
	 * Used by every remote call in this class; clearSessionCache swaps it for a new instance, so
	 * callers should not hold on to the old one.
	 */
	private ForceService service;
	/**
	 * Largest number of records sent in one DML call. It is passed to MyListIterator as the batch
	 * size and used directly by delete(String, List), where 450 ids go out as calls of 200, 200
	 * and 50.
	 */
	private final static int DML_BATCH_SIZE = 200;
	private static Logger logger = Logger.getRootLogger();
	
	/**
	 * Set only by the org-name constructor; the credential constructor leaves it null, which is
	 * how clearSessionCache tells the two modes apart.
	 */
	private String orgName;
	/**
	 * The credential fields are kept so clearSessionCache can open a new ForceService with the
	 * same settings.
	 */
	private String username;
    private String password;
    private Boolean sandbox;
    private Double apiVersion;
	
	/**
	 * Opens the connection for a configured org; username, password, sandbox and apiVersion stay
	 * null.
	 */
	public ForceBean(String orgName) {
		this.orgName = orgName;
		this.service = new ForceService(orgName);
	}
	
	/**
	 * Opens the connection from explicit credentials; orgName stays null.
	 */
	public ForceBean(String username, String password, Boolean sandbox, Double apiVersion) {
		this.username = username;
		this.password = password;
		this.sandbox = sandbox;
		this.apiVersion = apiVersion;
		this.service = new ForceService(username, password, sandbox, apiVersion);
	}

    public SoapBindingStub getBinding() {
    	return service.getBinding();
    }
	
	/**
	 * An explicit username wins; otherwise the user comes from the configured org properties, and
	 * the empty string is returned when neither is set.
	 */
	public String getUsername() {
		if(username != null) {
			return username;
		}
		
		if(StringUtils.isNonEmpty(this.orgName)) {
			OrgProps org = AppProps.getOrgInstanceByName(this.orgName);
			return org.getUser();
		}
		return "";
	}
	
	public String getSessionId() {
    	return this.service.getSessionId();
    }
	
	public String getOrgName() {
		return this.orgName;
	}
	
	/*
	 * Clears the cached sessions and creates a fresh service connection.
	 */
	public void clearSessionCache() {
		// The shared session manager is cleared first, so the ForceService built below cannot pick
		// up a cached session.
		ForceSessionManager mgr = ForceSessionManager.getInstance();
		mgr.clearSessionCache();
		
		// A non-empty org name rebuilds from the org configuration; beans built from credentials
		// have a null orgName and take the credential branch.
		if(StringUtils.isNonEmpty(this.orgName)) {
			this.service = new ForceService(orgName);
		} else {
			this.service = new ForceService(username, password, sandbox, apiVersion);
		}
	}
	
	/**
	 * No parameters are applied, so the stored query text is sent exactly as found.
	 */
	public List query(String sqlAliasName) {
		return query(sqlAliasName, false, null);
	}
	
	public List query(String sqlAliasName, boolean createFile, String fileNameWithFullPath) {
		// An unknown alias is accepted as literal SOQL only when it starts with "select " (any
		// case), in which case the text acts as both alias and query; text such as " select" with
		// leading space or "select\n" does not qualify.
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		if(vo == null) {
			if(sqlAliasName.toLowerCase().startsWith("select ")) {
				vo = new SelectVO(sqlAliasName, sqlAliasName);
			}
		}
		// A null lookup also fails this test, so an unknown non-select alias and an alias stored
		// as a DML statement both end here.
		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName +
					". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;
		
		return this.service.query(svo.getQuery(), createFile, fileNameWithFullPath);
	}
	
	/**
	 * Resolves and fills the query the same way the parameterised query does, but asks the service
	 * only for the record count.
	 */
	public int queryCount(String sqlAliasName, List params) {
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		if(vo == null) {
			if(sqlAliasName.toLowerCase().startsWith("select ")) {
				vo = new SelectVO(sqlAliasName, sqlAliasName);
			}
		}
		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName +
					". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;
		
		// replace question mark with parameters
		int questionMarkCnt = RegexUtils.matchGroups("[\\?]", svo.getQuery()).size();
		if(questionMarkCnt > 0 && params != null) {
			if(questionMarkCnt != params.size()) {
				throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
			}
		}
		String newQuery = applyParams(svo.getQuery(), params);
		
		return this.service.queryCount(newQuery);
	}
	
	public List query(String sqlAliasName, List params) {
		return query(sqlAliasName, params, false, null);
	}
	
	/**
	 * Same alias resolution and placeholder filling as query, but the filled query is sent through
	 * the service's queryAll call.
	 */
	public List queryAll(String sqlAliasName, List params) {
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		if(vo == null) {
			if(sqlAliasName.toLowerCase().startsWith("select ")) {
				vo = new SelectVO(sqlAliasName, sqlAliasName);
			}
		}
		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName +
					". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;
		
		// replace question mark with parameters
		int questionMarkCnt = RegexUtils.matchGroups("[\\?]", svo.getQuery()).size();
		if(questionMarkCnt > 0 && params != null) {
			if(questionMarkCnt != params.size()) {
				throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
			}
		}
		String newQuery = applyParams(svo.getQuery(), params);
		
		return this.service.queryAll(newQuery);
	}
	
	public List query(String sqlAliasName, List params, boolean createFile, String fileNameWithFullPath) {
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		if(vo == null) {
			if(sqlAliasName.toLowerCase().startsWith("select ")) {
				vo = new SelectVO(sqlAliasName, sqlAliasName);
			}
		}
		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName +
					". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;
		
		// replace question mark with parameters
		int questionMarkCnt = RegexUtils.matchGroups("[\\?]", svo.getQuery()).size();
		if(questionMarkCnt > 0 && params != null) {
			if(questionMarkCnt != params.size()) {
				throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
			}
		}
		String newQuery = applyParams(svo.getQuery(), params);
		
		return this.service.query(newQuery, createFile, fileNameWithFullPath);
	}
	
	/**
	 * Returns an iterator that takes records from the service in chunks of bulkSize instead of one
	 * full list.
	 */
	public ForceIterator query(String sqlAliasName, List params, int bulkSize) {
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		if(vo == null) {
			if(sqlAliasName.toLowerCase().startsWith("select ")) {
				vo = new SelectVO(sqlAliasName, sqlAliasName);
			}
		}
		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName +
					". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;
		
		// replace question mark with parameters
		int questionMarkCnt = RegexUtils.matchGroups("[\\?]", svo.getQuery()).size();
		if(questionMarkCnt > 0 && params != null) {
			if(questionMarkCnt != params.size()) {
				throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
			}
		}
		String newQuery = applyParams(svo.getQuery(), params);
		
		return this.service.query(newQuery, bulkSize);
	}
	
	/**
	 * The whole result list is fetched and only its first element is returned; null is returned
	 * when there are no rows or the list is null.
	 */
	public Object querySingle(String sqlAliasName, List params) {
		List l = query(sqlAliasName, params);
		if(l != null && l.size() > 0) {
			return l.get(0);
		}
		return null;
	}
	
	/**
	 * Inserts one record. An alias that resolves to a SelectVO fails at the AlterVO cast with a
	 * ClassCastException.
	 */
	public String create(String sqlAliasName, Object paramsVO) {
		logger.info("trying to create 1 record out of 1 using sql alias: " + sqlAliasName);
		
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		AlterVO avo = (AlterVO) vo;
		
		// With no stored alias, the alias text itself is read as a comma-separated field list, and
		// the target object comes from the Mapper entry for paramsVO's class.
		if(avo == null) {
			String className = paramsVO.getClass().getName();
			SfObjectVO sfObj = Mapper.getInstance().getSfObjectByClass(className);
			List<String> fields = StringUtils.getList(sqlAliasName, ",", true, false);
			avo = new AlterVO("no.alias", sfObj.getSfObjectName(), fields, false, null);
		}
		// No id is passed, because an insert gets its id from the server.
		SObject sobject = applyParams(avo, null, paramsVO);
		
		SObject[] sobjects = new SObject[1];
		sobjects[0] = sobject;
		
		// checkErrors casts each original record to CustomVO to flag failures on it, so paramsVO
		// must be a CustomVO despite the Object parameter type.
		List originalRecords = new ArrayList();
		originalRecords.add(paramsVO);
		
		SaveResult[] sr = this.service.create(sobjects);
		List<String> errors = checkErrors(sr, sobjects, originalRecords, "insert");
		if(errors.size() > 0) {
			throwException(errors, sqlAliasName, null);
		}
		// Reached only when no error was reported, so the single result holds the new id.
		return sr[0].getId();
	}
	
	/**
	 * Inserts in batches of DML_BATCH_SIZE. Errors from all batches are gathered and thrown only
	 * at the end, so batches that succeeded stay committed and their ids have already been written
	 * back to the value objects.
	 */
	public List<String> create(String sqlAliasName, List paramsList) {
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		AlterVO avo = (AlterVO) vo;
		
		// The fallback field list is built from the first element's class, so the list is expected
		// to hold value objects of one mapped class.
		if(avo == null && paramsList.size() > 0) {
			CustomVO obj = (CustomVO) paramsList.get(0);
			String className = obj.getClass().getName();
			SfObjectVO sfObj = Mapper.getInstance().getSfObjectByClass(className);
			List<String> fields = StringUtils.getList(sqlAliasName, ",", true, false);
			avo = new AlterVO("no.alias", sfObj.getSfObjectName(), fields, false, null);
		}
		
		MyListIterator it = new MyListIterator(paramsList, DML_BATCH_SIZE);
		List<String> newlyCreatedIds = new ArrayList<String>();
		// Position in the whole paramsList, kept across batches so each result is written back to
		// the right object. The first result of the second batch maps to index 200. This relies on
		// each batch returning one result per record, in order.
		int bigIndex = 0;
		List<String> allErrors = new ArrayList<String>();
		while(it.hasNextBatch()) {
			List sub = (List) it.nextBatch();
			
			logger.info("BATCH " + it.getBatchId() + ": trying to create " + sub.size() 
					+ " records out of " + paramsList.size() + " using sql alias: " + sqlAliasName);
			SObject[] sobjects = new SObject[sub.size()];
			
			for(int i = 0; i < sub.size(); i++) {
				sobjects[i] = applyParams(avo, null, sub.get(i));
			}
				
			SaveResult[] sr = this.service.create(sobjects);
			List<String> errors = checkErrors(sr, sobjects, sub, "insert");
			allErrors.addAll(errors);
			
			// Every result's id is copied back, including results for records that failed.
			for(int i = 0; i < sr.length; i++) {
				newlyCreatedIds.add(sr[i].getId());
				CustomVO cvo = (CustomVO) paramsList.get(bigIndex++);
				cvo.setId(sr[i].getId());
			}
		}
		
		if(allErrors.size() > 0) {
			throwException(allErrors, sqlAliasName, null);
		}
		return newlyCreatedIds;
	}
	
	/**
	 * Updates one record, using the value object's id as the SObject id; field list fallback and
	 * error flagging work as in create.
	 */
	public void update(String sqlAliasName, CustomVO paramsVO) {
		logger.info("trying to update 1 record out of 1 using sql alias: " + sqlAliasName);
		
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		AlterVO avo = (AlterVO) vo;
		
		if(avo == null) {
			String className = paramsVO.getClass().getName();
			SfObjectVO sfObj = Mapper.getInstance().getSfObjectByClass(className);
			List<String> fields = StringUtils.getList(sqlAliasName, ",", true, false);
			avo = new AlterVO("no.alias", sfObj.getSfObjectName(), fields, false, null);
		}
		
		SObject sobject = applyParams(avo, paramsVO.getId(), paramsVO);
		SObject[] sobjects = new SObject[1];
		sobjects[0] = sobject;
		
		List originalRecords = new ArrayList();
		originalRecords.add(paramsVO);
		
		SaveResult[] sr = this.service.update(sobjects);
		List<String> errors = checkErrors(sr, sobjects, originalRecords, "update");
		if(errors.size() > 0) {
			throwException(errors, sqlAliasName, null);
		}
	}
	
	/**
	 * An empty list returns before any alias lookup, so a missing alias is not noticed in that
	 * case.
	 */
	public void update(String sqlAliasName, List params) {
		if(params.size() == 0) {
			return;
		}
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		AlterVO avo = (AlterVO) vo;
		
		// Fallback field list taken from the first element's mapped class, as in create.
		if(avo == null && params.size() > 0) {
			CustomVO obj = (CustomVO) params.get(0);
			String className = obj.getClass().getName();
			SfObjectVO sfObj = Mapper.getInstance().getSfObjectByClass(className);
			List<String> fields = StringUtils.getList(sqlAliasName, ",", true, false);
			avo = new AlterVO("no.alias", sfObj.getSfObjectName(), fields, false, null);
		}
		
		MyListIterator ite = new MyListIterator(params, DML_BATCH_SIZE);
		List<String> allErrors = new ArrayList<String>();
		while(ite.hasNextBatch()) {
			List sub = (List) ite.nextBatch();
			logger.info("BATCH " + ite.getBatchId() + ": trying to update " + sub.size() 
					+ " records out of " + params.size() + " using sql alias: " + sqlAliasName);
			SObject[] sobjects = new SObject[sub.size()];
			
			int i = 0;
			// Each element must be a CustomVO, since its id is needed to target the update.
			for(CustomVO cvo: (List<CustomVO>) sub) {
				sobjects[i] = applyParams(avo, cvo.getId(), cvo);
				i++;
			}
			
			SaveResult[] sr = this.service.update(sobjects);
			List<String> errors = checkErrors(sr, sobjects, sub, "update");
			allErrors.addAll(errors);
		}
		
		if(allErrors.size() > 0) {
			throwException(allErrors, sqlAliasName, null);
		}
	}
	
	/**
	 * Deletes the records returned by a select alias. Their ids are sent in chunks of
	 * DML_BATCH_SIZE as they are collected, and the remainder is sent after the loop.
	 */
	public void delete(String sqlAliasName, List params) {
		List<CustomVO> records = query(sqlAliasName, params);
		if(records.size() == 0) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		for(CustomVO record: records) {
			ids.add(record.getId());
			
			// Flushing at exactly the batch size keeps each call within the limit; 450 records
			// give calls of 200, 200 and 50.
			if(ids.size() == DML_BATCH_SIZE) {
				this.service.delete(ids);
				ids.clear();
			}
		}
		
		if(ids.size() > 0) {
			this.service.delete(ids);
		}
	}
	
	/**
	 * Deletes by id in batches and throws once, after all batches, if any id failed; the message
	 * names no alias.
	 */
	public void delete(String[] ids) {
		MyListIterator it = new MyListIterator(StringUtils.getListFromStringArray(ids), DML_BATCH_SIZE);
		List<String> allErrors = new ArrayList<String>();
		while(it.hasNextBatch()) {
			List sub = (List) it.nextBatch();
			logger.info("BATCH " + it.getBatchId() + ": trying to delete " + sub.size() + " records out of " + ids.length + " records");
			String[] arr = new String[sub.size()];
			// Copies the batch into a String array of the right size for the SOAP call.
			arr = (String[]) sub.toArray(arr);
			DeleteResult[] dr = this.service.delete(arr);
			List<String> errors = checkErrors(dr);
			allErrors.addAll(errors);
		}
		
		if(allErrors.size() > 0) {
			throwException(allErrors, null, null);
		}
	}
	
	/**
	 * Restores deleted records by id in batches; errors are reported as in delete.
	 */
	public void undelete(String[] ids) {
		MyListIterator it = new MyListIterator(StringUtils.getListFromStringArray(ids), DML_BATCH_SIZE);
		List<String> allErrors = new ArrayList<String>();
		while(it.hasNextBatch()) {
			List sub = (List) it.nextBatch();
			logger.info("BATCH " + it.getBatchId() + ": trying to undelete " + sub.size() + " records out of " + ids.length + " records");
			String[] arr = new String[sub.size()];
			arr = (String[]) sub.toArray(arr);
			UndeleteResult[] results = this.service.undelete(arr);
			List<String> errors = checkErrors(results);
			allErrors.addAll(errors);
		}
		
		if(allErrors.size() > 0) {
			throwException(allErrors, null, null);
		}
	}
	
	/**
	 * Permanently removes the given ids from the recycle bin in batches; errors are reported as in
	 * delete.
	 */
	public void emptyRecycleBin(String[] ids) {
		MyListIterator it = new MyListIterator(StringUtils.getListFromStringArray(ids), DML_BATCH_SIZE);
		List<String> allErrors = new ArrayList<String>();
		while(it.hasNextBatch()) {
			List sub = (List) it.nextBatch();
			logger.info("BATCH " + it.getBatchId() + ": trying to emptyRecycleBin " + sub.size() + " records out of " + ids.length + " records");
			String[] arr = new String[sub.size()];
			arr = (String[]) sub.toArray(arr);
			EmptyRecycleBinResult[] results = this.service.emptyRecycleBin(arr);
			List<String> errors = checkErrors(results);
			allErrors.addAll(errors);
		}
		
		if(allErrors.size() > 0) {
			throwException(allErrors, null, null);
		}
	}
	
	/**
	 * Upserts one record. The alias must exist, because there is no field-list fallback here, and
	 * a null AlterVO fails inside applyParams; the external id field comes from the alias.
	 */
	public String upsert(String sqlAliasName, Object paramsVO) {
		logger.info("trying to upsert 1 record out of 1 using sql alias: " + sqlAliasName);
		
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		AlterVO avo = (AlterVO) vo;
		
		SObject sobject = applyParams(avo, null, paramsVO);
		
		UpsertResult[] ur = service.upsert(avo.getExternalIdFieldName(), new SObject[]{sobject});
		List<String> errors = checkErrors(ur);
		if(errors.size() > 0) {
			throwException(errors, sqlAliasName, null);
		}
		return ur[0].getId();
	}
	
	/**
	 * Batched upsert. The alias must name an external id field, or the call fails before anything
	 * is sent.
	 */
	public List<String> upsert(String sqlAliasName, List paramsList) {
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);
		AlterVO uvo = (AlterVO) vo;
		
		if(StringUtils.isEmpty(uvo.getExternalIdFieldName())) {
			throw new UnCheckedException("ExternalId is not specified for upsert sql alias: " + sqlAliasName);
		}
		
		MyListIterator ite = new MyListIterator(paramsList, DML_BATCH_SIZE);
		List<String> newlyCreatedIds = new ArrayList<String>();
		List<String> allErrors = new ArrayList<String>();
		while(ite.hasNextBatch()) {
			List sub = (List) ite.nextBatch();
			
			logger.info("BATCH " + ite.getBatchId() + ": trying to upsert " + sub.size() 
					+ " records out of " + paramsList.size() + " using sql alias: " + sqlAliasName);
			SObject[] sobjects = new SObject[sub.size()];
			
			for(int i = 0; i < sub.size(); i++) {
				sobjects[i] = applyParams(uvo, null, sub.get(i));
			}
			
			UpsertResult[] ur = this.service.upsert(uvo.getExternalIdFieldName(), sobjects);
			
			List<String> errors = checkErrors(ur);
			allErrors.addAll(errors);
			
			// Only ids of newly created records are collected; with three records of which one is
			// new, the list holds one id.
			for(int i = 0; i < ur.length; i++) {
				if(ur[i].isCreated()) {
					newlyCreatedIds.add(ur[i].getId());
				}
			}
		}
		
		if(allErrors.size() > 0) {
			throwException(allErrors, sqlAliasName, null);
		}
		return newlyCreatedIds;
	}
	
	public Calendar getServerTimestamp() {
		return this.service.getServerTimestamp();
	}
	
	/**
	 * Field metadata of the named sObject, keyed by field name as the service returns it.
	 */
	public Map<String, Field> getFieldsMetaData(String sobjectName) {
		return service.getFieldNames(sobjectName);
	}
	
	/**
	 * Sends all merge requests in one call without batching. Each master record is turned into an
	 * SObject through the alias field list, and the ids to merge are passed unchanged.
	 */
	public void merge(String alias, List<MergeRequestVO> requests) {
		logger.info("trying to merge 1 record out of 1 record");
		
		CustomVO master = null;
		MergeRequest[] sfReqs = new MergeRequest[requests.size()];
		int i = 0;
		for(MergeRequestVO request: requests) {
			master = request.getMasterRecord();
			SObject masterSObject = convertLocalObjectIntoSObject(alias, master.getId(), master);
			sfReqs[i++] = new MergeRequest(masterSObject, request.getRecordToMergeIds());
		}
		
		MergeResult[] ur = this.service.merge(sfReqs);
		List<String> errors = checkErrors(ur);
		if(errors.size() > 0) {
			throwException(errors, alias, null);
		}
	}
	
	/**
	 * Checks recipients, subject and at least one body before sending a single message; a failure
	 * reported by the service is thrown with no alias.
	 */
	public boolean sendEmail(SingleEmailMessage emailVO) {
		logger.info("Trying to send email using Salesforce email service for " 
				+ StringUtils.getConcatenatedString(emailVO.getToAddresses(), "; "));
		
		if(emailVO.getToAddresses() == null) {
			throw new UnCheckedException("Email TO email id can't be null");
		}
		if(emailVO.getSubject() == null) {
			throw new UnCheckedException("Email subject can't be null");
		}
		if(emailVO.getHtmlBody() == null && emailVO.getPlainTextBody() == null) {
			throw new UnCheckedException("Email body can't be null");
		}
		
		SingleEmailMessage[] messages = new SingleEmailMessage[1];
		messages[0] = emailVO;
		
		SendEmailResult[] result = this.service.sendEmail(messages);
		List<String> errors = checkErrors(result);
		if(errors.size() > 0) {
			throwException(errors, null, null);
		}
		
		// Only the first result is read, because exactly one message was sent.
		if(result[0].isSuccess()) {
			logger.info("The email was sent successfully. toEmails: " + StringUtils.getConcatenatedString(emailVO.getToAddresses(), "; "));
			return true;
		} else {
			logger.info("The email was failed to send. toEmails: " + StringUtils.getConcatenatedString(emailVO.getToAddresses(), "; ") + ", error: " + result[0].getErrors(0).getMessage());
			return false;
		}
	}
	
	/**
	 * Convenience overload with no attachments.
	 */
	public boolean sendEmail(String[] toEmails, String[] ccEmails, String[] bccEmails, 
			String replyToEmail, String subject, String htmlBody, String plainBody) {
		return sendEmail(toEmails, ccEmails, bccEmails, replyToEmail, subject, htmlBody, plainBody, null);
	}
	
	/**
	 * Convenience overload with no reply-to address and no attachments.
	 */
	public boolean sendEmail(String[] toEmails, String[] ccEmails, String[] bccEmails, 
			String subject, String htmlBody, String plainBody) {
		return sendEmail(toEmails, ccEmails, bccEmails, null, subject, htmlBody, plainBody, null);
	}
	
	/**
	 * Builds the message from plain arguments. CC and BCC are set only when given, and signature,
	 * sender BCC and activity logging are turned off.
	 */
	public boolean sendEmail(String[] toEmails, String[] ccEmails, String[] bccEmails, 
			String replyToEmail, String subject, String htmlBody, String plainBody, 
			EmailFileAttachment[] attachments) {
		SingleEmailMessage message = new SingleEmailMessage();
		
		if(bccEmails != null) {
			message.setBccAddresses(bccEmails);
		}
		if(ccEmails != null) {
			message.setCcAddresses(ccEmails);
		}
		message.setBccSender(false);
		message.setReplyTo(replyToEmail);
	    message.setSaveAsActivity(false);
	    message.setSubject(subject);
	    message.setUseSignature(false);
	    if(attachments != null) {
	    	message.setFileAttachments(attachments);
	    }
	    // A non-empty HTML body takes precedence, and the plain body is then ignored. When both
	    // are empty, neither is set and sendEmail rejects the message.
	    if(!StringUtils.isEmpty(htmlBody)) {
	    	message.setHtmlBody(htmlBody);
	    } else if(!StringUtils.isEmpty(plainBody)) {
	    	message.setPlainTextBody(plainBody);
	    }
	    message.setToAddresses(toEmails);
		return sendEmail(message);
	}
	
	/**
	 * Runs Apex through the REST executeAnonymous endpoint. The statements are URL-encoded because
	 * they travel as a query parameter, and the instance URL and API version are read from the
	 * SOAP binding's properties.
	 */
	public JSONObject execAnonymousApex(String apexStatements) {
		try {
			// An encoding failure is rethrown unchecked so callers need no checked exception
			// handling.
			apexStatements = URLEncoder.encode(apexStatements, "UTF-8");
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}
		
		String instanceURL = this.service.getBinding()._getProperty("InstanceURL").toString();
		
		ToolingAPI tooling = new ToolingAPI(instanceURL, this.service.getSessionId(),
				this.service.getBinding()._getProperty("APIVersion").toString());
		
		return tooling.makeRestCall("executeAnonymous/?anonymousBody=" + apexStatements);
	}
	
	/**
	 * Retrieves metadata described by the package file into targetFolder, reusing this session and
	 * the metadata server URL and API version from the binding. Any failure is wrapped unchecked.
	 */
	public File retrieveMetaData(File packageXML, String targetFolder) {
		try {
			FileBasedDeployAndRetrieve dep = new FileBasedDeployAndRetrieve(this.service.getSessionId(), 
					this.service.getBinding()._getProperty("MetaDataServerURL").toString(),
					Double.valueOf(this.service.getBinding()._getProperty("APIVersion").toString()));
			return dep.retrieveZip(packageXML, targetFolder);
		} catch(Exception e) {
			throw new UnCheckedException(e);
		}
	}
	
	/**
	 * Deploys a metadata zip over the current session; any failure is wrapped unchecked.
	 */
	public void deployMetaData(File zipFile) {
		try {
			FileBasedDeployAndRetrieve dep = new FileBasedDeployAndRetrieve(this.service.getSessionId(), 
					this.service.getBinding()._getProperty("MetaDataServerURL").toString(),
					Double.valueOf(this.service.getBinding()._getProperty("APIVersion").toString()));
			dep.deployZip(zipFile);
		} catch(Exception e) {
			throw new UnCheckedException(e);
		}
	}
	
	/**
	 * Builds the master SObject for a merge from the alias field list. Unlike applyParams, it adds
	 * no fieldsToNull and does no XML character cleanup, so a null value of another type is sent
	 * as an element with a null value.
	 */
	private SObject convertLocalObjectIntoSObject(String mergeAlias, String idValue, CustomVO valueObject) {
		SQLVO vo = SQLStorage.getInstance().getSQL(mergeAlias);
		AlterVO avo = (AlterVO) vo;
		
		SfObjectVO sfvo = Mapper.getInstance().getSfObject(avo.getTableName());
		SObject sobject = new SObject();
		sobject.setType(avo.getTableName());
		
		List<MessageElement> ufields = new ArrayList<MessageElement>();
		int i = 0;
		for(String fn: avo.getFields()) {
			String ftype = getFieldDataTypeAsStr(sfvo, fn);
			// Fields whose mapped type name contains "com.ld.vo" or "java.util", and the id,
			// errorMessage and haserror fields, are left out of the merge payload.
			if(ftype.contains("com.ld.vo") || ftype.contains("java.util") 
					|| fn.equalsIgnoreCase("id") || fn.equalsIgnoreCase("errorMessage") || fn.equalsIgnoreCase("haserror")) {
				continue; // complex types and bookkeeping fields are not sent
			}
			
			Object fieldValue = getFieldValue(sfvo, fn, valueObject);
			// Null Boolean, Double and Integer values are skipped, so the merge leaves those
			// fields unchanged on the master.
			if((ftype.contains("Boolean") && fieldValue == null) || (ftype.contains("Double") && fieldValue == null)
					|| (ftype.contains("Integer") && fieldValue == null)) {
				continue;
			}
			
			// Booleans are sent as the strings "true" or "false".
			if(ftype.contains("Boolean")) {
				if(fieldValue == null) {
					fieldValue = "false";
				} else {
					Boolean b = (Boolean) fieldValue;
					if(b) {
						fieldValue = "true";
					} else {
						fieldValue = "false";
					}
				}
			}
			
			ufields.add(new MessageElement(new QName(fn), fieldValue));
		}
		
		MessageElement[] fArr = new MessageElement[ufields.size()];
		i = 0;
		for(MessageElement f: ufields) {
			fArr[i++] = f;
		}
		
		// The id is set only when given; for a merge it is the master's own id.
		if(idValue != null) {
			sobject.setId(idValue);	
		}
		sobject.set_any(fArr);
		
		return sobject;
	}
	
	/**
	 * Builds an SObject for insert, update or upsert. Each field's value is read through its
	 * getter chain. Booleans become "true" or "false", Strings lose characters invalid in XML, and
	 * DateOnly is unwrapped to its dt. Null values go to fieldsToNull so the server clears them:
	 * fields [Name, Phone] with a null Phone send Name as a value and list Phone to be cleared.
	 */
	private SObject applyParams(AlterVO vo, String idValue, Object paramsVO) {
		SfObjectVO sfvo = Mapper.getInstance().getSfObject(vo.getTableName());
		SObject sobject = new SObject();
		sobject.setType(vo.getTableName());
		
		List<String> fieldNames = vo.getFields();
		// With the all-fields flag, the field list comes from the service's metadata for the table
		// instead of the alias.
		if(vo.isAllFields()) {
			fieldNames = this.service.getFieldNamesAsList(vo.getTableName());
		}
		
		List<MessageElement> ufields = new ArrayList<MessageElement>();
		List<String> nullableFields = new ArrayList<String>();
		// A null field list yields an SObject with no values.
		for(int i = 0; fieldNames != null && (i < fieldNames.size()); i++) {
			Object fieldValue = getFieldValue(sfvo, fieldNames.get(i), paramsVO);
			if(fieldValue instanceof Boolean) {
				Boolean b = (Boolean) fieldValue;
				if(b) {
					fieldValue = "true";
				} else {
					fieldValue = "false";
				}
			} else if(fieldValue instanceof String) {
				fieldValue = StringUtils.removeInvalidXMLChars(String.valueOf(fieldValue));
			} else if(fieldValue instanceof DateOnly) {
				fieldValue = ((DateOnly) fieldValue).dt;
			}
			if(fieldValue == null) {
				// null values are cleared through fieldsToNull
				nullableFields.add(fieldNames.get(i));
			} else {
				ufields.add(new MessageElement(new QName(fieldNames.get(i)), fieldValue));	
			}
		}
		
		if(idValue != null) {
			sobject.setId(idValue);
		}
		// Receives null when every value was null, so only fieldsToNull is sent.
		sobject.set_any(convertMessageElementList(ufields));
		
		if(nullableFields.size() > 0) {
			sobject.setFieldsToNull(StringUtils.getStringArrayFromList(nullableFields));
		}
		
		return sobject;
	}
	
	/**
	 * Turns the list into the array set_any needs; an empty list gives null rather than an empty
	 * array.
	 */
	private MessageElement[] convertMessageElementList(List<MessageElement> list) {
		try {
			if(list.size() == 0) {
				return null;
			}
			MessageElement[] arr = new MessageElement[list.size()];
			int i = 0;
			for(MessageElement ele: list) {
				if(ele.getObjectValue() != null) {
					// commons-lang escapeHtml writes characters outside ASCII that have no named
					// entity as numeric references, so "&#" marks values holding such characters.
					String strVal = StringEscapeUtils.escapeHtml(ele.getObjectValue().toString());
					if(strVal.contains("&#")) {
						// numeric references are turned back into their characters, so the text is stored as given
						ele.setObjectValue(StringEscapeUtils.unescapeHtml(strVal));
					}
				}
				arr[i++] = ele;
			}
			return arr;
		} catch (Exception e) {
			// Any failure while converting is rethrown unchecked.
			throw new UnCheckedException(e);
		}
	}
	
	/**
	 * Applies the getter chain mapped to a Salesforce field in turn, each getter called on the
	 * result of the previous one; a null on the way gives null. Reflection failures are logged
	 * and rethrown unchecked, carrying only the message.
	 */
	private Object getFieldValue(SfObjectVO sfvo, String sfFieldName, Object paramsVO) {
		// The chain for a mapped field such as [getAccount, getName] resolves to
		// paramsVO.getAccount().getName(); an empty chain returns null.
		List<ClassFieldVO> methods = sfvo.getMethods(sfFieldName);
		
		Object obj = null;
		for(int i = 0; i < methods.size(); i++) {
			ClassFieldVO md = methods.get(i);
			// A null partway through the chain ends the walk with null, so the next getter is
			// never called on the top-level object by mistake.
			if(i > 0 && obj == null) {
				return null;
			}
			try {
				// The first getter is called on paramsVO; each later one runs on the previous
				// result, which the check above guarantees is non-null.
				obj = IntrospectionUtils.invokeMethod(obj == null ? paramsVO: obj, 
						new String[] {md.getGetMethodName()}, null, null);
			} catch (Exception e) {
				logger.error(e);
				throw new UnCheckedException(e.getMessage());
			}
		}
		return obj;
	}
	
	/**
	 * Returns the data type text of the first step in the field's getter chain, or null when the
	 * chain is empty.
	 */
	private String getFieldDataTypeAsStr(SfObjectVO sfvo, String sfFieldName) {
		List<ClassFieldVO> methods = sfvo.getMethods(sfFieldName);
		
		for(int i = 0; i < methods.size(); i++) {
			ClassFieldVO md = methods.get(i);
			return md.getDataTypeAsStr();
		}
		return null;
	}
	
	private String applyParams(String query, List params) {
		String massagedParam = null;
		int paramPos = 0;
		for(int i = 0; params != null && i < params.size(); i++) {
			// The search starts one past the last position, and the position is then moved past
			// the inserted text, so `?` characters inside an inserted value are not taken as
			// placeholders.
			paramPos = query.indexOf("?", paramPos + 1);
			String sqlOperator = findPreviousWord(query, paramPos);
			massagedParam = massageQueryParam(params.get(i), sqlOperator, false);
			query = query.substring(0, paramPos) + massagedParam + query.substring(paramPos + 1);
			paramPos += massagedParam.length();
		}
		return query;
	}
	
	/**
	 * Returns the lowercased word that ends just before pos, skipping spaces and '(' first. "email
	 * = ?" gives "=", "name like ?" gives "like", and "id in (?)" gives "in (". "email=?" gives
	 * "email=", because the scan stops only at a space.
	 */
	private String findPreviousWord(String query, int pos) {
		int i;
		for(i = pos - 1; i > 0 && (query.charAt(i) == ' ' || query.charAt(i) == '('); i--) {};
		for(; i > 0; i--) {
			if(query.charAt(i) == ' ') {
				return query.substring(i, pos).trim().toLowerCase();
			}
		}
		// No space before the placeholder means no operator could be found.
		throw new UnCheckedException("Couldn't find the sql operator in query [" + query 
				+ "] before position[" + pos + "]");
	}
	
	/**
	 * Computes the placeholder matches for a sample query and discards them; it does not touch any
	 * bean.
	 */
	public static void main(String[] args) {
		String soql = "select id, name, inboxemailaddress__c from campaignpaluser__c "
	    		+ "where originalemail__c=? and activehierarchy__c=true "
	    		+ "and campaigndomain__r.outboundpipe__r.name=?";
	    RegexUtils.matchGroups("[\\?]", soql);
	}
	
	/**
	 * Passes the call to the service and wraps any exception unchecked.
	 */
	public com.sforce.soap.partner.DescribeSObjectResult describeSObject(String sObjectType) {
		try {
			return service.describeSObject(sObjectType);
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}
	}
	
	/**
	 * Passes the call to the service and wraps any exception unchecked.
	 */
	public com.sforce.soap.partner.DescribeGlobalResult describeGlobal() {
		try {
			return service.describeGlobal();
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}
	}
	
	/**
	 * Formats one value as a SOQL literal. Strings are quoted with backslashes and quotes escaped,
	 * and with "like" they are wrapped in %, so O'Hara becomes '%O\'Hara%'. Numbers go in as they
	 * are, DateOnly and Date are formatted by ForceUtils without quotes, and any other value (a
	 * Boolean or null, for example) is appended through its string form.
	 */
	private String massageQueryParam(Object param, String sqlOperator, boolean skipParanthesis) {
		StringBuffer buf = new StringBuffer();
		if(param instanceof String) {
			buf.append("'");
			if(sqlOperator.equals("like")) {
				buf.append("%");
			}
			// escape backslashes and quotes so the value stays a literal
			buf.append(String.valueOf(param).replace("\\", "\\\\").replace("'", "\\'"));
			if(sqlOperator.equals("like")) {
				buf.append("%");
			}
			buf.append("'");
		} else if(param instanceof List) {
			List list = (List) param;
			for(int i = 0; i < list.size(); i++) {
				String subVal = massageQueryParam(list.get(i), sqlOperator, true);
				buf.append(subVal);
				if(i + 1 < list.size()) {
					buf.append(",");
				}
			}
		} else if(param instanceof Number) {
			buf.append(String.valueOf(param));
		} else if(param instanceof DateOnly) {
			buf.append(ForceUtils.convertDateOnlyToStringLocal(((DateOnly) param).dt));
		} else if(param instanceof Date) {
			buf.append(ForceUtils.convertDateToString((Date) param));
		} else {
			buf.append(param);
		}
		if(!skipParanthesis) {
			// Brackets are added after "in" or "not in..." words only. "in (" already has one, and
			// "industry=" is a field name followed by "=", not an IN operator.
			if(sqlOperator.startsWith("in") && !sqlOperator.endsWith("(")
					&& !sqlOperator.contains("=")) {
				buf.insert(0, "(");
				buf.append(")");
			}	
		}
		
		return buf.toString();
	}
	
	/**
	 * Each failed delete adds the id and the first error message; the summary line is logged
	 * either way.
	 */
	private List<String> checkErrors(DeleteResult[] result) {
		List<String> errors = new ArrayList<String>();
		
		for(int i = 0; result != null && i < result.length; i++) {
			if(result[i] != null && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}
		
		if(errors.size() > 0) {
			logger.info(errors.size() + " records failed to delete out of " + result.length);
		} else {
			logger.info(result.length + " records successfully deleted");
		}
		return errors;
	}
	
	/**
	 * Same gathering as for deletes, for recycle-bin removals.
	 */
	private List<String> checkErrors(EmptyRecycleBinResult[] result) {
		List<String> errors = new ArrayList<String>();
		
		for(int i = 0; result != null && i < result.length; i++) {
			if(result[i] != null && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}
		
		if(errors.size() > 0) {
			logger.info(errors.size() + " records failed to emptyRecycleBin out of " + result.length);
		} else {
			logger.info(result.length + " records successfully deleted from recycle bin");
		}
		return errors;
	}
	
	/**
	 * Same gathering as for deletes, for undeletes.
	 */
	private List<String> checkErrors(UndeleteResult[] result) {
		List<String> errors = new ArrayList<String>();
		
		for(int i = 0; result != null && i < result.length; i++) {
			if(result[i] != null && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}
		
		if(errors.size() > 0) {
			logger.info(errors.size() + " records failed to undelete out of " + result.length);
		} else {
			logger.info(result.length + " records successfully undeleted");
		}
		return errors;
	}
	
	/**
	 * Results, sobjects and originalRecords must be index-aligned. A failure flags the matching
	 * value object with hasError and the first error message, and the reported id comes from the
	 * sent SObject, which is null for inserts.
	 */
	private List<String> checkErrors(SaveResult[] result, SObject[] sobjects, List originalRecords, String operation) {
		List<String> errors = new ArrayList<String>();
		
		for(int i = 0; result != null && i < result.length; i++) {
			SObject record = sobjects[i];
			CustomVO originalRecord = (CustomVO) originalRecords.get(i);
			if(result[i] != null && !result[i].isSuccess()) {
				originalRecord.setHasError(true);
				originalRecord.setErrorMessage(result[i].getErrors()[0].getMessage());
				errors.add("Id=" + record.getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}
		
		if(errors.size() > 0) {
			logger.info(errors.size() + " out of " + result.length + " records failed. operation=" + operation);
		} else {
			logger.info("all " + result.length + " records success. operation=" + operation);
		}
		
		return errors;
	}
	
	/**
	 * Gathers the id and first message of each failed merge.
	 */
	private List<String> checkErrors(MergeResult[] result) {
		List<String> errors = new ArrayList<String>();
		
		for(int i = 0; result != null && i < result.length; i++) {
			if(result[i] != null && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}
		
		if(errors.size() > 0) {
			logger.info(errors.size() + " records failed to merge out of " + result.length);
		} else {
			logger.info(result.length + " records successfully merged");
		}
		return errors;
	}
	
	/**
	 * Gathers the id and first message of each failed upsert; created and updated records are not
	 * told apart here.
	 */
	private List<String> checkErrors(UpsertResult[] result) {
		List<String> errors = new ArrayList<String>();
		
		for(int i = 0; result != null && i < result.length; i++) {
			if(result[i] != null && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}
		
		if(errors.size() > 0) {
			logger.info(errors.size() + " records failed to upsert out of " + result.length);
		} else {
			logger.info(result.length + " records successfully upserted");
		}
		return errors;
	}
	
	/**
	 * Send results carry no record id, so only the first error message of each failure is kept.
	 */
	private List<String> checkErrors(SendEmailResult[] result) {
		List<String> errors = new ArrayList<String>();
		
		for(int i = 0; result != null && i < result.length; i++) {
			if(result[i] != null && !result[i].isSuccess()) {
				errors.add(result[i].getErrors()[0].getMessage());
			}
		}
		
		if(errors.size() > 0) {
			logger.info(errors.size() + " records failed to email out of " + result.length);
		} else {
			logger.info(result.length + " records successfully emailed");
		}
		return errors;
	}
	
	/**
	 * Throws only when there is at least one error, with one error per line after the alias. A
	 * null alias prints as "null", and msg is added only when non-empty; every caller shown passes
	 * null.
	 */
	private void throwException(List<String> errors, String repositoryAlias, String msg) {
		logger.info("Grand errors count: " + errors.size());
		
		StringBuffer buf = new StringBuffer();
		for(String error: errors) {
			buf.append(error + "\n");
		}
		if(buf.length() > 0) {
			String exceptionMsg = "Error Occurred for Repository Alias: " + repositoryAlias;
			if(StringUtils.isNonEmpty(msg)) {
				exceptionMsg += ", Additional Info: " + msg;
			}
			exceptionMsg += ", Exception: \n" + buf.toString();
			throw new UnCheckedException(exceptionMsg);
		}
	}
}
