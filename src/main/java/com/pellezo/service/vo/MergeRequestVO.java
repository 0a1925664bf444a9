/*
 * Carries a master record and the ids of the records to merge into it. Both setRecordToMergeIdList
 * overloads replace the id array completely.
 */
package com.pellezo.service.vo;

import java.util.List;

public class MergeRequestVO {
	private CustomVO masterRecord;
	private String[] recordToMergeIds;
	public CustomVO getMasterRecord() {
		return masterRecord;
	}
	public void setMasterRecord(CustomVO masterRecord) {
		this.masterRecord = masterRecord;
	}
	public String[] getRecordToMergeIds() {
		return recordToMergeIds;
	}
	public void setRecordToMergeIds(String[] recordToMergeIds) {
		this.recordToMergeIds = recordToMergeIds;
	}
	public void setRecordToMergeIdList(List<String> ids) {
		// The result keeps the list's iteration order.
		String[] idArr=new String[ids.size()];
		int i=0;
		for (String id:ids) {
			idArr[i++]=id;
		}
		this.recordToMergeIds = idArr;
	}
	public void setRecordToMergeIdList(String id) {
		this.recordToMergeIds = new String[1];
		this.recordToMergeIds[0]=id;
	}
}
