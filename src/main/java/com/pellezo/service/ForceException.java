/*
 * A runtime exception that can carry the records that failed, keyed by record id. When no message
 * was set, its message is built from their error texts.
 */
package com.pellezo.service;

import com.pellezo.service.vo.CustomVO;
import com.lib.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ForceException extends RuntimeException {

	private Map<String,CustomVO> failedRecords = new HashMap<String,CustomVO>();
	
	public ForceException () {
		super();
	}
	
	public ForceException(String errorMessage) {
		super(errorMessage);
	}
	
	public ForceException(Exception e) {
		super(e);
	}
	
	public Map<String,CustomVO> getFailedRecords() {
		return failedRecords;
	}
	
	public void setFailedRecords(Map<String,CustomVO> failedRecords) {
		this.failedRecords = failedRecords;
	}
	
	@Override
	public String getMessage() {
		String msg="";
		// A message given to the constructor wins. The constructor that takes a cause also sets a
		// message, namely the cause's text.
		if (super.getMessage()!=null) {
			return super.getMessage();
		}
		if ((failedRecords==null) || (failedRecords.size()==0))
			return msg;

		// HashMap order, so the lines come in no fixed order.
		for (String recordId: failedRecords.keySet()) {
			CustomVO vo = failedRecords.get(recordId);
			// Records without an error text are skipped, and the others each add a line such as
			// "Id=a1; bad value".
			if (StringUtils.isNonEmpty(vo.getErrorMessage()))
				msg+="Id="+recordId+"; "+vo.getErrorMessage()+"\n";
		}
		return msg;
	}

}
