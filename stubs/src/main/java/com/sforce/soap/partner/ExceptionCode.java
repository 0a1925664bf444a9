/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class ExceptionCode {
	private String value;
	public ExceptionCode(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
}
