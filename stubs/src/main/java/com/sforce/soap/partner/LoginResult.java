/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class LoginResult {
	private String sessionId;
	private String serverUrl;
	private String metadataServerUrl;
	public LoginResult(String sessionId, String serverUrl, String metadataServerUrl) {
		this.sessionId = sessionId;
		this.serverUrl = serverUrl;
		this.metadataServerUrl = metadataServerUrl;
	}
	public String getSessionId() {
		return sessionId;
	}
	public String getServerUrl() {
		return serverUrl;
	}
	public String getMetadataServerUrl() {
		return metadataServerUrl;
	}
}
