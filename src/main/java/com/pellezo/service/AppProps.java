/*
 * Loads the organization entries from the organizations.xml classpath resource into a map keyed by
 * organization name, once per process. The single instance is built lazily by whichever
 * synchronized static accessor is called first, and its constructor does the whole load. Both
 * accessors return entries from that shared map. Each entry's JSON file path is resolved against
 * the process working directory when it is loaded.
 */
package com.pellezo.service;

import com.pellezo.service.vo.OrgProps;
import com.lib.util.DocumentBuilderUtils;
import com.lib.util.ElementUtils;
import com.lib.util.html.URLUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppProps {
	private static final String ORGANIZATIONS_FILE_NAME = "organizations.xml";
	
	/**
	 * Stays null until the first accessor call; if loading throws, it stays null and the next call
	 * tries the load again.
	 */
	private static AppProps instance = null;
	private Map<String,OrgProps> organizationsByName = new HashMap<String,OrgProps>();
	
	private static Logger logger = Logger.getLogger(AppProps.class.getName());
	
	private AppProps() {
		loadAllOrgs();
	}
	
	public static synchronized Map<String,OrgProps> getOrgInstances() {
		if (instance == null)
			instance = new AppProps();
		
		return instance.organizationsByName;		
	}

	public static synchronized OrgProps getOrgInstanceByName(String orgName) {
		if (instance == null)
			instance = new AppProps();
		
		// An unknown name fails with a RuntimeException instead of returning null.
		if (!instance.organizationsByName.containsKey(orgName))
			throw new RuntimeException(new StringBuilder("orgName [").append(orgName).append("] couldn't located in organizations.xml file").toString());
		
		return instance.organizationsByName.get(orgName);
	}
	
	private void loadAllOrgs() {
		Document vConfigurationDocument=null;
		try {
			vConfigurationDocument = DocumentBuilderUtils.loadDocument(URLUtils.getResourceURL(ORGANIZATIONS_FILE_NAME));
		} catch (SAXException e) {
			// A SAXException is rethrown as IllegalStateException, so the constructor fails and no
			// instance is stored.
			throw new IllegalStateException(new StringBuilder("Error loading file: ").append(ORGANIZATIONS_FILE_NAME).append(". Exception: ").append(e).toString());
		} 
		Element vConfiguratorElement = vConfigurationDocument.getDocumentElement();

		// Two levels are read: each "organizations" child of the root element, and then each
		// "organization" child inside it.
		NodeList organizationsElements = ElementUtils.getChildElements(vConfiguratorElement, "organizations");
		int size = organizationsElements.getLength();
		for (int i=0;i<size;i++) {
			Element organizationElement = (Element)organizationsElements.item(i);
			NodeList orgElements = ElementUtils.getChildElements(organizationElement, "organization");
			int j_size = orgElements.getLength();
			for (int j=0;j<j_size;j++) {
				Element orgElement = (Element)orgElements.item(j);
				OrgProps vo = processOrgElement(orgElement);
				// When two entries share a name, the one read later replaces the earlier one.
				if (vo!=null)
					organizationsByName.put(vo.getOrgName(), vo);				
			}
			
		}		
	}

	private OrgProps processOrgElement(Element orgElement) {
		String orgNameAttribute = ElementUtils.getAttribute(orgElement,"orgName",true);
		String jsonFilenameAttribute = ElementUtils.getAttribute(orgElement,"jsonFilename",true);
		Path currentRelativePath = Paths.get("");
		String workingDir = currentRelativePath.toAbsolutePath().toString();
		// The path is joined with "/" onto the working directory, so a working directory of
		// /opt/app and jsonFilename conf/a.json give /opt/app/conf/a.json.
		String jsonFile = new StringBuilder(workingDir).append("/").append(jsonFilenameAttribute).toString();
		return new OrgProps(orgNameAttribute, jsonFile);
	}
}
