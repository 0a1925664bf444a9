package com.pellezo.service;

import com.sforce.soap.partner.SforceServiceLocator;

import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;

/**
 * Service locator that delegates call creation to the SforceServiceLocator.
 */
public class SforceServiceLocatorProxy extends SforceServiceLocator {
	
	/**
	 * Logger instance for this class.
	 */
	private static Logger logger = Logger.getLogger(SforceServiceLocatorProxy.class.getName());

	/**
	 * Returns the superclass call unchanged.
	 */
	@Override
	public Call createCall() throws ServiceException {
		return super.createCall();
	}
	
}
