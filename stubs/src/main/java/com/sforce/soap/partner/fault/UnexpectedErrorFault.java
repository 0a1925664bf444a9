/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner.fault;

import com.sforce.soap.partner.ExceptionCode;

import org.apache.axis.AxisFault;

public class UnexpectedErrorFault extends AxisFault {
	private ExceptionCode exceptionCode;
	public UnexpectedErrorFault(ExceptionCode exceptionCode, String message) {
		super(exceptionCode.getValue() + ": " + message);
		this.exceptionCode = exceptionCode;
	}
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
