package com.pellezo.service;

import com.pellezo.service.vo.AlterVO;
import com.pellezo.service.vo.SQLVO;
import com.pellezo.service.vo.SelectVO;
import com.lib.util.DocumentBuilderUtils;
import com.lib.util.ElementUtils;
import com.lib.util.StringUtils;
import com.lib.util.UnCheckedException;
import com.lib.util.html.URLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class stores the SQLs loaded from the XML.
 */
public class SQLStorage {
	
	/**
	 * Its a singleton class.
	 */
	private SQLStorage() {}
	
	/**
	 * Instance for singleton class.
	 */
	private static SQLStorage instance;
	
	/**
	 * Stores sql aliases and their correspondent SQLVO classes.
	 */
	private Map<String,SQLVO> sqlMap;

	/**
	 * Repository XML Filename.
	 */
	public final static String REPOSITORY_XML_FILENAME = "repository.xml";
	
	/**
	 * Logger instance for this class.
	 */
	private static Logger logger = Logger.getLogger(SQLStorage.class.getName());

	/**
	 * Gets singleton class instance. If this instance has not been created,
	 * it would create one.
	 */
	public static synchronized SQLStorage getInstance() {
		// init runs before instance is assigned, so callers never see a half-loaded map. A failed
		// load leaves instance null for a retry.
		if (instance == null) {
			SQLStorage st = new SQLStorage();
			st.init();
			instance = st;
		}
		return instance;
	}
	
	/**
	 * Loads the repository.xml from the classpath and stores the corresponding
	 * instances of SQLVO in the SQL map.
	 */
	private void init() {
		Document vConfigurationDocument = null;
		try {
			vConfigurationDocument = DocumentBuilderUtils.loadDocument(URLUtils.getResourceURL(REPOSITORY_XML_FILENAME));
		} catch (SAXException e) {
			throw new IllegalStateException("Error loading file: " + REPOSITORY_XML_FILENAME + ". Exception: " + e);
		}
		Element vConfiguratorElement = vConfigurationDocument.getDocumentElement();
		// LOAD ALL REPOSITORIES.
		{
			NodeList repElements = ElementUtils.getChildElements(vConfiguratorElement, "repository");
			final int size = repElements.getLength();
			for (int i=0;i<size;i++) {
				Element repElement = (Element)repElements.item(i);
				NodeList sqlElements = ElementUtils.getChildElements(repElement, "sql");
				final int j_size = sqlElements.getLength();
				for (int j=0;j<j_size;j++) {
					Element sqlElement = (Element)sqlElements.item(j);
					SQLVO vo = processSQLElement(sqlElement);
					// A duplicate alias replaces the earlier SQL.
					getSQLMap().put(vo.getSqlAliasName(), vo);
				}
			}
		}
	}
	
	/**
	 * Build SQLVO instance from corresponding XML node.
	 * @param sqlElement XML node for <sql> element.
	 * @return SQLVO instance.
	 */
	private SQLVO processSQLElement(Element sqlElement) {
		String aliasAttribute = ElementUtils.getAttribute(sqlElement, "alias", true);
		//Space characters around the sql is trimmed.
		String body = sqlElement.getTextContent().trim();
		SQLVO vo = null;
		// The kind depends only on the trimmed body starting with "select" in any case. Every
		// other statement becomes an AlterVO and reads the table attribute.
		if (body.toLowerCase().startsWith("select")) {
			vo = new SelectVO(aliasAttribute, body);
		} else {
			String tableAttribute = ElementUtils.getAttribute(sqlElement, "table", true);
			String allFieldsAttribute = ElementUtils.getAttribute(sqlElement, "allFields", false);
			String externalIdFieldNameAttribute = ElementUtils.getAttribute(sqlElement, "externalIdFieldName", false);
			List<String> fields = getFields(sqlElement);
			// allFields="true" and <field> children cannot be used together; the load fails if
			// both appear.
			if (StringUtils.isTrue(allFieldsAttribute) && fields.size() > 0) {
				throw new UnCheckedException("Error in " + REPOSITORY_XML_FILENAME + 
					". Both 'allFields' attribute and '<field>' tags can't be present at the same time.",true);
			}
			vo = new AlterVO(aliasAttribute, tableAttribute, fields, 
				StringUtils.isTrue(allFieldsAttribute), externalIdFieldNameAttribute);
		}
		return vo;
	}
	
	/**
	 * Gets fields specified in <field> elements.
	 * @param sqlElement Parent XML <sql> node.
	 * @return list of field name available under this <sql> node.
	 */
	private List<String> getFields(Element sqlElement) {
		List<String> fields = new ArrayList<String>();
			NodeList fieldElements = ElementUtils.getChildElements(sqlElement,"field");
			// Tolerates a null list, which gives no fields.
			for (int k=0; fieldElements != null && k<fieldElements.getLength(); k++) {
				Element fieldElement = (Element)fieldElements.item(k);
				String nameAttribute = ElementUtils.getAttribute(fieldElement, "name", true);
				fields.add(nameAttribute);
			}
		return fields; 
	}

	/**
	 * Get map of SQLVO instances keyed by alias.
	 */
	private Map<String,SQLVO> getSQLMap() {
		if (sqlMap == null) {
			sqlMap = new HashMap<String,SQLVO>();
		}
		return sqlMap;
	}

	/**
	 * Gets desired SQL value object corresponding to the passed alias.
	 * @param alias Alias for the desired SQL.
	 * @return SQLVO instance. Null if no SQL with such alias was found.
	 */
	public synchronized SQLVO getSQL(String alias) {
		// Synchronized with the lazy map creation. An unknown alias returns null, not an
		// exception.
		return getSQLMap().get(alias);
	}
}
