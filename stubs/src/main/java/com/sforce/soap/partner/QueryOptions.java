/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class QueryOptions {
	private Integer batchSize;
	public QueryOptions() {
	}
	public QueryOptions(Integer batchSize) {
		this.batchSize = batchSize;
	}
	public Integer getBatchSize() {
		return batchSize;
	}
	public void setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
	}
}
