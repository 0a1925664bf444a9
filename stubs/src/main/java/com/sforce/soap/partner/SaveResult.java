/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class SaveResult {
	private String id;
	private boolean success;
	private Error[] errors;
	public SaveResult(String id, boolean success, Error[] errors) {
		this.id = id;
		this.success = success;
		this.errors = errors;
	}
	public String getId() {
		return id;
	}
	public boolean isSuccess() {
		return success;
	}
	public Error[] getErrors() {
		return errors;
	}
}
