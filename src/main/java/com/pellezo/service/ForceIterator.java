/*
 * Pages through a SOAP query result. The first hasNext call uses the records already in the
 * initial QueryResult, and each later call fetches the next page with queryMore and the stored
 * locator. The current page is then available as raw SObjects from next and as parsed objects from
 * nextObjectList. Call hasNext before each read, because next and nextObjectList only return the
 * page that hasNext loaded last.
 */
package com.pellezo.service;

import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SoapBindingStub;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ForceIterator {

	private List<SObject> records;
	private List<Object> convertedRecords;
	private boolean firstTime = true;
	private SoapBindingStub binding;
	private QueryResult qr;
	
	private static Logger logger = Logger.getLogger(ForceIterator.class.getName());

	public ForceIterator(SoapBindingStub binding, QueryResult qr) {
		this.binding = binding;
		this.qr = qr;
	}
	public boolean hasNext() {
		if (firstTime)  {
			firstTime =false;
			convert(qr.getRecords());
			if ((records==null) || (records.size()==0))
				return false;
			return true;
		}
		
		//if qr.getSize is 0 => it was already last => dont do the queryMore
		if ((qr.getSize()>0) && (!qr.isDone())) {
			try {
				// The new result replaces qr, so its locator and done flag drive the next call.
				qr = binding.queryMore(qr.getQueryLocator());
			} catch (Exception e) {
				// A failure in queryMore is rethrown unchecked, with the original exception as its
				// cause.
				throw new UnCheckedException(e);
			}
			convert(qr.getRecords());
			if ((records==null) || (records.size()==0))
				return false;
			return true;
		}	
		return false;
		
	}
	
	public List<SObject> next() {
		return records;
	}
	
	public List<Object> nextObjectList() {
		return convertedRecords;
	}
	
	private void convert(com.sforce.soap.partner.sobject.SObject[] arr) {
		// A null array leaves both page lists as they were.
		if (arr==null)
			return;
		List<SObject> result = new ArrayList<SObject>();
		 
		for (SObject obj: arr) {
			result.add(obj);
		}
		records = result;
        // The parsed list is built from the same array, so both views cover the same page.
        convertedRecords = new RecordsParser(arr, null).parseRecords();
	}
	
	
}
