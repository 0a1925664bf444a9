/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class UndeleteResult extends SaveResult {
	public UndeleteResult(String id, boolean success, Error[] errors) {
		super(id, success, errors);
	}
}
