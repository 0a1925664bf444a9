/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class DescribeGlobalSObjectResult {
	private String name;
	public DescribeGlobalSObjectResult(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
