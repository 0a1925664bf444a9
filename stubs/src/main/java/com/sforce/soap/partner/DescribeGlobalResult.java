/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class DescribeGlobalResult {
	private DescribeGlobalSObjectResult[] sobjects;
	public DescribeGlobalResult(DescribeGlobalSObjectResult[] sobjects) {
		this.sobjects = sobjects;
	}
	public DescribeGlobalSObjectResult[] getSobjects() {
		return sobjects;
	}
}
