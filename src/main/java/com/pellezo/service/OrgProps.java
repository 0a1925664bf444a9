/*
 * Loads one organisation's settings from a named property file when constructed, and reads its
 * user, password and endpoint values through the inherited getString.
 */
package com.pellezo.service;

import com.lib.util.CustomProperties;

import org.apache.log4j.Logger;

public class OrgProps extends CustomProperties {

	private String orgName;
	private String propertyFilename;

	private static Logger logger = Logger.getLogger(OrgProps.class.getName());

	public OrgProps(String orgName, String propertyFilename) {
		this.orgName = orgName;
		this.propertyFilename = propertyFilename;

		// Both fields are assigned before init runs, so getFileName already returns this file name
		// during loading.
		init(this.propertyFilename);
	}

	protected String getFileName() {
		return this.propertyFilename;
	}

	public String getOrgName() {
		return this.orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getPropertyFilename() {
		return this.propertyFilename;
	}

	/**
	 * Only the stored name changes here; properties are not reloaded, since init runs only in the
	 * constructor.
	 */
	public void setPropertyFilename(String propertyFilename) {
		this.propertyFilename = propertyFilename;
	}

	public String getUsername() {
		return getString("user");
	}

	public String getPassword() {
		return getString("password");
	}

	public String getEndpoint() {
		return getString("endpoint");
	}
}
