/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

import com.sforce.soap.partner.sobject.SObject;

public class MergeRequest {
	private SObject masterRecord;
	private String[] recordToMergeIds;
	public MergeRequest(SObject masterRecord, String[] recordToMergeIds) {
		this.masterRecord = masterRecord;
		this.recordToMergeIds = recordToMergeIds;
	}
	public SObject getMasterRecord() {
		return masterRecord;
	}
	public String[] getRecordToMergeIds() {
		return recordToMergeIds;
	}
}
