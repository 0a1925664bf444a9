/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class Email {
	private Boolean bccSender;
	private String replyTo;
	private Boolean saveAsActivity;
	private String subject;
	private Boolean useSignature;
	public void setBccSender(Boolean bccSender) {
		this.bccSender = bccSender;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	public void setSaveAsActivity(Boolean saveAsActivity) {
		this.saveAsActivity = saveAsActivity;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setUseSignature(Boolean useSignature) {
		this.useSignature = useSignature;
	}
}
