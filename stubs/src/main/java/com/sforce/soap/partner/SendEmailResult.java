/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class SendEmailResult {
	private boolean success;
	private Error[] errors;
	public SendEmailResult(boolean success, Error[] errors) {
		this.success = success;
		this.errors = errors;
	}
	public boolean isSuccess() {
		return success;
	}
	public Error[] getErrors() {
		return errors;
	}
	public Error getErrors(int i) {
		return errors[i];
	}
}
