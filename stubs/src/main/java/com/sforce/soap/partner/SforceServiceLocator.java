/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

import javax.xml.namespace.QName;

import org.apache.axis.client.Service;

public class SforceServiceLocator extends Service {
	@Override
	public QName getServiceName() {
		return new QName("urn:partner.soap.sforce.com", "SforceService");
	}
}
