/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class DescribeSObjectResult {
	private String name;
	private Field[] fields;
	public DescribeSObjectResult(String name, Field[] fields) {
		this.name = name;
		this.fields = fields;
	}
	public String getName() {
		return name;
	}
	public Field[] getFields() {
		return fields;
	}
	public Field getFields(int i) {
		return fields[i];
	}
}
