/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

import java.util.Calendar;

public class GetServerTimestampResult {
	private Calendar timestamp;
	public GetServerTimestampResult(Calendar timestamp) {
		this.timestamp = timestamp;
	}
	public Calendar getTimestamp() {
		return timestamp;
	}
}
