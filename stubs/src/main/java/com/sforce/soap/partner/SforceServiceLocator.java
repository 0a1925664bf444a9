package com.sforce.soap.partner;

import javax.xml.namespace.QName;

import org.apache.axis.client.Service;

/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
public class SforceServiceLocator extends Service {
	@Override
	public QName getServiceName() {
		return new QName("urn:partner.soap.sforce.com", "SforceService");
	}
}
