/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner.sobject;

import org.apache.axis.message.MessageElement;

public class SObject {
	private String type;
	private String id;
	private String[] fieldsToNull;
	private MessageElement[] _any;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String[] getFieldsToNull() {
		return fieldsToNull;
	}
	public void setFieldsToNull(String[] fieldsToNull) {
		this.fieldsToNull = fieldsToNull;
	}
	public MessageElement[] get_any() {
		return _any;
	}
	public void set_any(MessageElement[] _any) {
		this._any = _any;
	}
}
