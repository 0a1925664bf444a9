/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class Error {
	private String message;
	public Error(String message) {
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
}
