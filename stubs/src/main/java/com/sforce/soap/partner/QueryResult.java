/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

import com.sforce.soap.partner.sobject.SObject;

public class QueryResult {
	private boolean done;
	private String queryLocator;
	private SObject[] records;
	private int size;
	public QueryResult(boolean done, String queryLocator, SObject[] records, int size) {
		this.done = done;
		this.queryLocator = queryLocator;
		this.records = records;
		this.size = size;
	}
	public boolean isDone() {
		return done;
	}
	public String getQueryLocator() {
		return queryLocator;
	}
	public SObject[] getRecords() {
		return records;
	}
	public int getSize() {
		return size;
	}
}
