/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class SingleEmailMessage extends Email {
	private String[] toAddresses;
	private String[] ccAddresses;
	private String[] bccAddresses;
	private String htmlBody;
	private String plainTextBody;
	private EmailFileAttachment[] fileAttachments;
	public String[] getToAddresses() {
		return toAddresses;
	}
	public void setToAddresses(String[] toAddresses) {
		this.toAddresses = toAddresses;
	}
	public void setCcAddresses(String[] ccAddresses) {
		this.ccAddresses = ccAddresses;
	}
	public void setBccAddresses(String[] bccAddresses) {
		this.bccAddresses = bccAddresses;
	}
	public String getHtmlBody() {
		return htmlBody;
	}
	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
	public String getPlainTextBody() {
		return plainTextBody;
	}
	public void setPlainTextBody(String plainTextBody) {
		this.plainTextBody = plainTextBody;
	}
	public void setFileAttachments(EmailFileAttachment[] fileAttachments) {
		this.fileAttachments = fileAttachments;
	}
}
