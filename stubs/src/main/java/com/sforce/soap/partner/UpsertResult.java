/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class UpsertResult extends SaveResult {
	private boolean created;
	public UpsertResult(String id, boolean success, boolean created, Error[] errors) {
		super(id, success, errors);
		this.created = created;
	}
	public boolean isCreated() {
		return created;
	}
}
