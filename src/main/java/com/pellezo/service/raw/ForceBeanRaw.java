package com.pellezo.service.raw;

import com.pellezo.metadata.FileBasedDeployAndRetrieve;
import com.pellezo.service.AppProps;
import com.pellezo.service.ForceIterator;
import com.pellezo.service.ForceSessionManager;
import com.pellezo.service.ForceUtils;
import com.pellezo.service.SQLStorage;
import com.pellezo.service.vo.OrgProps;
import com.pellezo.service.vo.SQLVO;
import com.pellezo.service.vo.SelectVO;
import com.pellezo.util.ToolingAPI;
import com.lib.util.MyListIterator;
import com.lib.util.RegexUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SoapBindingStub;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Facade layer for working with Force.com API
 * Implements bulk create and update as well as bulk query
 */
public class ForceBeanRaw {

	private String orgName;

	private ForceServiceRaw service;

	/**
	 * Chunk size used by every bulk create, update, delete, undelete and recycle-bin call.
	 */
	private static final int DML_BATCH_SIZE = 200;

	private static Logger logger = Logger.getLogger(ForceBeanRaw.class.getName());

	/**
	 * Credentials are kept so that clearSessionCache can rebuild the service when no orgName is
	 * set.
	 */
	private String username;
	private String password;
	private Boolean sandbox;
	private Double apiVersion;
	
	/**
	 * Create an instance of this class with the given orgName
	 * 
	 * @param orgName
	 *            The unique name of the salesforce.com organization
	 */
	public ForceBeanRaw(String orgName) {
		this.orgName = orgName;

		service = new ForceServiceRaw(orgName);
	}

	public ForceBeanRaw(String username, String password, Boolean sandbox, Double apiVersion) {
		this.username = username;
		this.password = password;
		this.sandbox = sandbox;
		this.apiVersion = apiVersion;
		service = new ForceServiceRaw(username, password, sandbox, apiVersion);
	}
	
	public void clearSessionCache() {
		ForceSessionManager.getInstance().clearSessionCache();
				
		// A non-empty orgName takes precedence over the stored credentials.
		if (StringUtils.isNonEmpty(orgName)) {
			service = new ForceServiceRaw(orgName);
		} else {
			service = new ForceServiceRaw(username, password, sandbox, apiVersion);
		}
	}
	
	public String getSessionId() {
		return service.getSessionId();
	}

	public SoapBindingStub getBinding() {
		return service.getBinding();
	}

	public String getOrgName() {
		return orgName;
	}

	/**
	 * The explicit username wins. Otherwise it is looked up from the org properties, and it is an
	 * empty string when neither is set.
	 */
	public String getUsername() {
		if (username != null) {
			return username;
		}
		
		if (StringUtils.isNonEmpty(orgName)) {
			OrgProps o = AppProps.getOrgInstanceByName(orgName);
			return o.getUser();
		} else {
			return "";
		}
		
	}
	
	/**
	 * Execute a SELECT(query) statement
	 * 
	 * @param sqlAliasName
	 *            The sqlAliasName (defined in repository.xml) or a SOQL to execute in the database
	 * @param params
	 *            The query parameters to prepare statement
	 * @return SObject The retrieved SObjects
	 */
	public SObject[] query(String sqlAliasName, List params) {
		// get the select sql from the repository
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);

		// support for SOQL query
		if (vo == null && sqlAliasName.toLowerCase().startsWith("select ")) {
			// An alias not found in the repository is used as the query itself, but only if it
			// begins with "select " (any case, trailing space required).
			vo = new SelectVO(sqlAliasName, sqlAliasName);
		}

		// This also rejects a null vo, since instanceof is false for null.
		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName
					+ ". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;

		// Expands "select *" into the object's full field list. Every "*" in the query is
		// replaced.
		if (svo.getQuery().toLowerCase().startsWith("select *")) {
			this.modifySOQL(svo);
		}

		// The placeholder count is checked only when params is non-null. With null params,
		// applyParams leaves the query unchanged.
		int questionMarkCnt = RegexUtils.match("[\\?]", svo.getQuery()).size();
		if (questionMarkCnt > 0 && params != null && questionMarkCnt != params.size()) {
			throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
		}

		// apply parameters
		String newQuery = applyParams(svo.getQuery(), params);

		// execute
		return service.query(newQuery);
	}

	/**
	 * Execute a SELECT(queryAll) statement. Queries records including deleted records in the Recycle Bin
	 * 
	 * @param sqlAliasName
	 *            The sqlAliasName (defined in repository.xml) or a SOQL to execute in the database
	 * @param params
	 *            The query parameters to prepare statement
	 * @return SObject The retrieved SObjects
	 */
	public SObject[] queryAll(String sqlAliasName, List params) {
		// get the select sql from the repository
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);

		// support for SOQL query
		if (vo == null && sqlAliasName.toLowerCase().startsWith("select ")) {
			// Same alias-or-SOQL resolution as query, but run through queryAll.
			vo = new SelectVO(sqlAliasName, sqlAliasName);
		}

		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName
					+ ". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;

		if (svo.getQuery().toLowerCase().startsWith("select *")) {
			this.modifySOQL(svo);
		}

		int questionMarkCnt = RegexUtils.match("[\\?]", svo.getQuery()).size();
		if (questionMarkCnt > 0 && params != null && questionMarkCnt != params.size()) {
			throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
		}

		// apply parameters
		String newQuery = applyParams(svo.getQuery(), params);

		// execute
		return service.queryAll(newQuery);
	}

	/**
	 * Execute the select SOQL. Returns the ForceIterator of records retrieved from database.
	 * 
	 * @param sqlAliasName
	 *            The sqlAliasName (defined in repository.xml) or a SOQL to execute in the database
	 * @param params
	 *            The query parameters to prepare statement
	 * @param bulkSize
	 *            The number of records to fetch in a batch
	 * @return ForceIterator The ForceIterator containing the retrieved SObject list
	 */
	public ForceIterator query(String sqlAliasName, List params, int bulkSize) {
		// get the select sql from the repository
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);

		// support for SOQL query
		if (vo == null && sqlAliasName.toLowerCase().startsWith("select ")) {
			// Same resolution as query. bulkSize is passed to the service as the records-per-batch
			// size of the returned iterator.
			vo = new SelectVO(sqlAliasName, sqlAliasName);
		}

		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName
					+ ". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;

		if (svo.getQuery().toLowerCase().startsWith("select *")) {
			this.modifySOQL(svo);
		}

		int questionMarkCnt = RegexUtils.match("[\\?]", svo.getQuery()).size();
		if (questionMarkCnt > 0 && params != null && questionMarkCnt != params.size()) {
			throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
		}

		// apply parameters
		String newQuery = applyParams(svo.getQuery(), params);

		// execute
		return service.query(newQuery, bulkSize);
	}

	/**
	 * Execute a single INSERT statement
	 * 
	 * @param sobject
	 *            SObject
	 * @return String The new Id of the created object
	 */
	public String create(SObject sobject) {
		logger.info("trying to create 1 record");
		// The record is sent as a one-element batch, so sr[0] is its result.
		SaveResult[] sr = service.create(new SObject[] { sobject });
		List<String> errors = checkCreateErrors(sr);
		if (errors.size() > 0) {
			// Any failure throws before an id is returned. The alias in the message is empty.
			throwException(errors, "", null);
		}
		return sr[0].getId();
	}

	/**
	 * Execute multiple INSERT statements. SObject[] contains all records, it will be split in batches and the records will be created for each batch
	 * 
	 * @param records
	 *            The SObjects to create
	 * @return List The new Ids associated with the created objects. The method sets the newly created id for each of the given SObjects
	 */
	public List<String> create(SObject[] records) {
		MyListIteratorRaw it = new MyListIteratorRaw(records, DML_BATCH_SIZE);

		List<String> newlyCreatedIds = new ArrayList<String>();

		// bigIndex runs across batches so that each result maps back onto the original records
		// array. This relies on the service returning one result per record, in input order.
		int bigIndex = 0;
		List<String> allErrors = new ArrayList<String>();
		while (it.hasNextBatch()) {
			SObject[] sobjects = it.nextBatch();
			logger.info("BATCH " + it.getBatchId() + ": trying to create " + sobjects.length + " records out of " + records.length);
			SaveResult[] sr = service.create(sobjects);
			List<String> errors = checkCreateErrors(sr);
			// Errors are only collected here. All batches are sent before anything is thrown, and
			// earlier successful batches are not undone.
			allErrors.addAll(errors);

			for (int i = 0; i < sr.length; i++) {
				// One entry is added per result, whether or not that record succeeded.
				newlyCreatedIds.add(sr[i].getId());
				SObject obj = records[bigIndex++];
				obj.setId(sr[i].getId());
			}
		}

		if (allErrors.size() > 0) {
			throwException(allErrors, "", null);
		}
		return newlyCreatedIds;
	}

	/**
	 * Execute a single UPDATE statement
	 * 
	 * @param sobject
	 *            SObject
	 */
	public void update(SObject sobject) {
		logger.info("trying to update 1 record");
		SaveResult[] sr = service.update(new SObject[] { sobject });

		List<String> errors = checkUpdateErrors(sr);
		if (errors.size() > 0) {
			throwException(errors, "", null);
		}
	}

	/**
	 * Execute multiple UPDATE statements. SObject[] contains all records, it will be split in batches and the records will be updated for each batch
	 * 
	 * @param records
	 *            The SObjects to update
	 */
	public void update(SObject[] records) {
		MyListIteratorRaw ite = new MyListIteratorRaw(records, DML_BATCH_SIZE);

		List<String> allErrors = new ArrayList<String>();
		// As with create, every batch is attempted and failures are reported together at the end.
		while (ite.hasNextBatch()) {
			SObject[] sub = ite.nextBatch();
			logger.info("BATCH " + ite.getBatchId() + ": trying to update " + sub.length + " records out of " + records.length);
			SaveResult[] sr = service.update(sub);
			List<String> errors = checkUpdateErrors(sr);
			allErrors.addAll(errors);
		}

		if (allErrors.size() > 0) {
			throwException(allErrors, "", null);
		}
	}

	/**
	 * Execute multiple DELETE statements. Only ids are given to WS call, Salesforce will delete those records <br>
	 * 
	 * @param ids
	 *            The array of ids
	 */
	public void delete(String[] ids) {
		MyListIterator it = new MyListIterator(StringUtils.getListFromStringArray(ids), DML_BATCH_SIZE);
		List<String> allErrors = new ArrayList<String>();
		while (it.hasNextBatch()) {
			List sub = it.nextBatch();
			logger.info("BATCH " + it.getBatchId() + ": trying to delete " + sub.size() + " records out of " + ids.length + " records");
			String[] arr = new String[sub.size()];
			// The presized array keeps the result typed as String[] for the service call.
			arr = (String[]) sub.toArray(arr);
			DeleteResult[] dr = service.delete(arr);
			List<String> errors = checkErrors(dr);
			allErrors.addAll(errors);
		}
		if (allErrors.size() > 0) {
			// A null alias appears as the text "null" in the exception message.
			throwException(allErrors, null, null);
		}
	}

	/**
	 * Returns the reference fields of the given object
	 * 
	 * @param sobjectName
	 *            The object name
	 * @return The reference fields
	 */
	public Map<String, Field> getReferenceFieldsMetaData(String sobjectName, boolean excludeNativeActivityFields, boolean excludeOwnerField, boolean excludeRecordTypeField) {
		return MetaDataCacheRaw.getReferenceFieldNames(sobjectName, excludeNativeActivityFields, excludeOwnerField,
				excludeRecordTypeField, service);
	}

	/**
	 * Returns the details about the custom and standard fields of the given object
	 * 
	 * @param sobjectName
	 *            The object name
	 * @return The field information
	 */
	public Map<String, Field> getFieldsMetaData(String sobjectName) {
		return MetaDataCacheRaw.getFieldNames(sobjectName, service);
	}

	/**
	 * Executes the anonymous Apex.
	 * 
	 * @param apexStatements
	 *            APEX to execute
	 * @return The JSON result parsed from API execution
	 */
	public JSONObject execAnonymousApex(String apexStatements) {
		try {
			// The Apex text is URL-encoded because it travels as a query-string parameter of the
			// REST call.
			apexStatements = URLEncoder.encode(apexStatements, "UTF-8");
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}

		// The instance URL and API version come from properties stored on the binding stub.
		String instanceURL = service.getBinding()._getProperty("InstanceURL").toString();
		ToolingAPI tooling = new ToolingAPI(instanceURL, service.getSessionId(), service.getBinding()._getProperty("APIVersion").toString());

		return tooling.makeRestCall("executeAnonymous/?anonymousBody=" + apexStatements);
	}

	/**
	 * Executes the deploy process.
	 * 
	 * @param zipFile
	 *            The zip with metadata to deploy
	 */
	public void deployZip(File zipFile) {
		try {
			// The metadata server URL and API version are also read from binding properties. The
			// version string must parse as a double.
			FileBasedDeployAndRetrieve dep = new FileBasedDeployAndRetrieve(service.getSessionId(), service.getBinding()._getProperty("MetaDataServerURL").toString(), Double.valueOf(service.getBinding()._getProperty("APIVersion").toString()));
			dep.deployZip(zipFile);
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}
	}

	/**
	 * Executes the describeSObject API
	 * 
	 * @param sObjectType
	 *            The object to describe
	 * @return The description of the individual object
	 */
	public DescribeSObjectResult describeSObject(String sObjectType) {
		try {
			return service.describeSObject(sObjectType);
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}
	}
	
	/**
	 * Executes the describeGlobal API
	 * 
	 * @return a list of available objects and their metadata for the organization's data.
	 */
	public DescribeGlobalResult describeGlobal() {
		try {
			return service.describeGlobal();
		} catch (Exception e) {
			throw new UnCheckedException(e);
		}
	}

	

	/**
	 * Applies the query parameters into the raw query
	 * 
	 * @param query
	 *            The parameterized query without param values
	 * @param params
	 *            The param list
	 * @return The massaged query substituting query parameter values
	 */
	private String applyParams(String query, List params) {
		// Substitutes params in order, one per "?". Each value is formatted according to the word
		// just before its placeholder.
		String massagedParam = null;
		int paramPos = 0;
		for (int i = 0; params != null && i < params.size(); i++) {
			paramPos = query.indexOf("?", paramPos + 1);
			// For example, in "where Name like ?" the operator is "like", so a String value
			// becomes '%value%'.
			String sqlOperator = findPreviousWord(query, paramPos);
			massagedParam = massageQueryParam(params.get(i), sqlOperator);
			query = query.substring(0, paramPos) + massagedParam + query.substring(paramPos + 1);

			// set the current parameter pos after substituting the param value
			// in the query
			paramPos += massagedParam.length();
		}
		return query;
	}

	/**
	 * Finds the previous word before ? including spaces or brackets. Shifts the position till the beginning of the previous word before the space.
	 */
	private String findPreviousWord(String query, int pos) {
		// Scans backwards from pos, first over spaces and "(", then to the preceding space. For
		// example, "Id in (?" yields "in (" and "Id in ?" yields "in".
		int i = pos - 1;
		// skip spaces and opening brackets
		for (; i > 0; i--) {
			if (query.charAt(i) == ' ' || query.charAt(i) == '(') {
				continue;
			} else {
				break;
			}
		}

		// now get the preceding word
		for (; i > 0; i--) {
			if (query.charAt(i) == ' ') {
				return query.substring(i, pos).trim().toLowerCase();
			}
		}

		throw new UnCheckedException("Couldn't find the sql operator in query [" + query + "] before position[" + pos + "]");
	}

	/**
	 * Masssages the query parameter value. Surrounds String params by single-quotes; numbers are left unquoted.
	 * 
	 * @param param
	 *            The parameter
	 * @return The massaged String literal query term
	 */
	private String massageQueryParam(Object param, String sqlOperator) {
		StringBuffer buf = new StringBuffer();
		if (param instanceof String) {
			buf.append("'");
			// "like" wraps String values in %, e.g. abc becomes '%abc%'.
			if (sqlOperator.equals("like")) {
				buf.append("%");
			}
			// escape backslashes and quotes so the value stays inside the literal
			buf.append(String.valueOf(param).replace("\\", "\\\\").replace("'", "\\'"));
			if (sqlOperator.equals("like")) {
				buf.append("%");
			}
			buf.append("'");
		} else if (param instanceof List) {
			// Each element is formatted with the same operator, and the brackets that the "in"
			// rule below put around it are stripped; brackets inside the values stay. For
			// example, ["a","b"] gives 'a','b'.
			List list = (List) param;
			for (int i = 0; i < list.size(); i++) {
				String subVal = massageQueryParam(list.get(i), sqlOperator);
				if (sqlOperator.startsWith("in") && !sqlOperator.endsWith("(")) {
					subVal = subVal.substring(1, subVal.length() - 1);
				}
				buf.append(subVal);

				if (i + 1 < list.size()) {
					buf.append(",");
				}
			}
		} else if (param instanceof Number) {
			// it's a number datatype(can be integer, long, double, float etc).
			// no additional quotes needed
			buf.append(String.valueOf(param));
		} else if (param instanceof Date) {
			buf.append(ForceUtils.convertDateToString((Date) param));
		} else {
			// append as object
			buf.append(param);
		}

		// put brackets for "in" operator
		if (sqlOperator.startsWith("in") && !sqlOperator.endsWith("(")) {
			buf.insert(0, "(");
			buf.append(")");
		}

		return buf.toString();
	}

	/**
	 * Checks result of create
	 */
	private List<String> checkCreateErrors(SaveResult[] result) {
		List<String> errors = new ArrayList<String>();
		for (int i = 0; (result != null) && (i < result.length); i++) {
			// Null results are skipped, and only the first error message per record is kept,
			// formatted as "id; message".
			if ((result[i] != null) && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}

		if (errors.size() > 0) {
			logger.error(errors.size() + " records failed to create out of " + result.length);
		} else {
			logger.info(result.length + " records successfully created");
		}

		return errors;
	}

	/**
	 * Checks result of update
	 */
	private List<String> checkUpdateErrors(SaveResult[] result) {
		List<String> errors = new ArrayList<String>();
		for (int i = 0; (result != null) && (i < result.length); i++) {
			if ((result[i] != null) && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}

		if (errors.size() > 0) {
			logger.error(errors.size() + " records failed to update out of " + result.length);
		} else {
			logger.info(result.length + " records successfully updated");
		}

		return errors;
	}

	/**
	 * Finds the object name following " from " in the query.
	 */
	private String findObjectName(String query) {
		// The match ignores case, so " FROM " is found too. In "select * from Account where
		// x" the name starts at i + 6, and the next space is searched from i + 8, giving
		// "Account".
		int i = query.toLowerCase().indexOf(" from ");
		int j = query.indexOf(" ", i + 8);
		// With no trailing clause, the name runs to the end of the query.
		if (j == -1) {
			j = query.length();
		}
		return query.substring(i + 6, j).trim();
	}

	/**
	 * Populates errors into a grand exception which is thrown at the end of the batch.
	 */
	private void throwException(List<String> errors, String repositoryAlias, String msg) {
		// The exception is thrown only when at least one error string exists. Each error is placed
		// on its own line.
		logger.info("Grand errors count: " + errors.size());
		StringBuffer buf = new StringBuffer();
		for (String error : errors) {
			buf.append(error + "\n");
		}

		if (buf.length() > 0) {
			String exceptionMsg = "Error Occurred for Repository Alias: " + repositoryAlias;
			if (StringUtils.isNonEmpty(msg)) {
				exceptionMsg += ", Additional Info: " + msg;
			}
			exceptionMsg += ", Exception: \n" + buf.toString();
			throw new UnCheckedException(exceptionMsg);
		}

	}

	private void modifySOQL(SelectVO svo) {
		// Uses cached field metadata for the object named after " from ".
		Map<String, Field> fieldNames = MetaDataCacheRaw.getFieldNames(findObjectName(svo.getQuery()), service);
		String fieldsString = StringUtils.getCommaSeparatedString(fieldNames.keySet());
		svo.setQuery(svo.getQuery().replace("*", fieldsString));
	}

	/**
	 * Same rules as checkCreateErrors. Delete, undelete and recycle-bin failures are logged at
	 * info rather than error.
	 */
	private List<String> checkErrors(DeleteResult[] result) {
		List<String> errors = new ArrayList<String>();
		for (int i = 0; (result != null) && (i < result.length); i++) {
			if ((result[i] != null) && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}

		if (errors.size() > 0) {
			logger.info(errors.size() + " records failed to delete out of " + result.length);
		} else {
			logger.info(result.length + " records successfully deleted");
		}

		return errors;
	}

	/**
	 * Execute multiple UNDELETE statements. Only ids are given to WS call, Salesforce will undelete those records <br>
	 * 
	 * @param ids
	 *            The array of ids
	 */
	public void undelete(String[] ids) {
		// Batched like delete, with all failures reported after every batch has run.
		MyListIterator it = new MyListIterator(StringUtils.getListFromStringArray(ids), DML_BATCH_SIZE);
		List<String> allErrors = new ArrayList<String>();
		while (it.hasNextBatch()) {
			List sub = it.nextBatch();
			logger.info("BATCH " + it.getBatchId() + ": trying to undelete " + sub.size() + " records out of " + ids.length + " records");
			String[] arr = new String[sub.size()];
			arr = (String[]) sub.toArray(arr);
			UndeleteResult[] results = service.undelete(arr);
			List<String> errors = checkErrors(results);
			allErrors.addAll(errors);
		}
		if (allErrors.size() > 0) {
			throwException(allErrors, null, null);
		}
	}

	/**
	 * Execute multiple EMPTYRECYCLEBIN statements. Only ids are given to WS call, Salesforce will delete those records permanently. <br>
	 * 
	 * @param ids
	 *            The array of ids
	 */
	public void emptyRecycleBin(String[] ids) {
		// Batched like delete. Removal from the recycle bin is permanent.
		MyListIterator it = new MyListIterator(StringUtils.getListFromStringArray(ids), DML_BATCH_SIZE);
		List<String> allErrors = new ArrayList<String>();
		while (it.hasNextBatch()) {
			List sub = it.nextBatch();
			logger.info("BATCH " + it.getBatchId() + ": trying to emptyRecycleBin " + sub.size() + " records out of " + ids.length + " records");
			String[] arr = new String[sub.size()];
			arr = (String[]) sub.toArray(arr);
			EmptyRecycleBinResult[] results = service.emptyRecycleBin(arr);
			List<String> errors = checkErrors(results);
			allErrors.addAll(errors);
		}
		if (allErrors.size() > 0) {
			throwException(allErrors, null, null);
		}
	}

	private List<String> checkErrors(UndeleteResult[] result) {
		List<String> errors = new ArrayList<String>();
		for (int i = 0; (result != null) && (i < result.length); i++) {
			if ((result[i] != null) && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}

		if (errors.size() > 0) {
			logger.info(errors.size() + " records failed to undelete out of " + result.length);
		} else {
			logger.info(result.length + " records successfully undeleted");
		}

		return errors;
	}

	private List<String> checkErrors(EmptyRecycleBinResult[] result) {
		List<String> errors = new ArrayList<String>();
		for (int i = 0; (result != null) && (i < result.length); i++) {
			if ((result[i] != null) && !result[i].isSuccess()) {
				errors.add(result[i].getId() + "; " + result[i].getErrors()[0].getMessage());
			}
		}

		if (errors.size() > 0) {
			logger.info(errors.size() + " records failed to emptyRecycleBin out of " + result.length);
		} else {
			logger.info(result.length + " records successfully deleted from recycle bin");
		}

		return errors;
	}
	
	/**
	 * Executes the select query with SQL Count variant. Queries the number of records for the given
	 * SQL.
	 * 
	 * @param sqlAliasName
	 *            The query
	 * @param params
	 *            The query parameters to prepare statement           
	 * @return Count The number of records retrieved
	 */
	public int queryCount(String sqlAliasName, List params) {
		// get the select sql from the repository
		SQLVO vo = SQLStorage.getInstance().getSQL(sqlAliasName);

		// support for SOQL query
		if (vo == null && sqlAliasName.toLowerCase().startsWith("select ")) {
			vo = new SelectVO(sqlAliasName, sqlAliasName);
		}

		if (!(vo instanceof SelectVO)) {
			throw new UnCheckedException("Malformed repository.xml for select sqlAliasName: " + sqlAliasName
					+ ". Make sure the 'operation' attribute has the value as 'select' or 'query' to represent select queries.");
		}
		SelectVO svo = (SelectVO) vo;

		// The placeholder count here uses matchGroups rather than match, and "select *" is not
		// expanded before counting.
		int questionMarkCnt = RegexUtils.matchGroups("[\\?]", svo.getQuery()).size();
		if (questionMarkCnt > 0 && params != null && questionMarkCnt != params.size()) {
			throw new UnCheckedException("The query parameter value doesn't match with the number of question marks in the " + svo);
		}

		// apply parameters
		String newQuery = applyParams(svo.getQuery(), params);

		// execute
		return service.queryCount(newQuery);
	}
	
}
