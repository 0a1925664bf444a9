/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class EmailFileAttachment {
	private String fileName;
	private byte[] body;
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setBody(byte[] body) {
		this.body = body;
	}
}
