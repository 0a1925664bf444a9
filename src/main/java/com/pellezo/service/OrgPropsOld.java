/*
 * Holds one org's name and property file name, passes that file name to the inherited init on
 * construction, and reads the "user", "password" and "endpoint" keys through getString.
 */
package com.pellezo.service;

import com.lib.util.CustomProperties;

import org.apache.log4j.Logger;

/**
 * Properties class for this library.
 */
public class OrgPropsOld extends CustomProperties {
	private String orgName;
	
	/**
	 * Name of the file containing props.
	 */
	private String propertyFilename;
	
	/**
	 * Logger instance for OrgPropsOld.
	 */
	private static Logger logger = Logger.getLogger(OrgPropsOld.class.getName());

	public OrgPropsOld(String orgName, String propertyFilename) {
		this.orgName = orgName;
		this.propertyFilename = propertyFilename;
		// Both fields are assigned before init runs, so getFileName already returns the given file
		// name during loading.
		init(this.propertyFilename);
	}

	@Override
	protected String getFileName() {
		return this.propertyFilename;
	}


	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getPropertyFilename() {
		return propertyFilename;
	}

	/**
	 * Only the field changes here; nothing in this class rereads properties after construction.
	 */
	public void setPropertyFilename(String propertyFilename) {
		this.propertyFilename = propertyFilename;
	}
	
	/**
	 * Gets SFDC username.
	 * @return
	 */
	public String getUsername() {
		return getString("user");
	}

	/**
	 * Gets SFDC password.
	 * @return
	 */
	public String getPassword() {
		return getString("password");
	}
	
	public String getEndpoint() {
		return getString("endpoint");
	}

}
