/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class DeleteResult extends SaveResult {
	public DeleteResult(String id, boolean success, Error[] errors) {
		super(id, success, errors);
	}
}
