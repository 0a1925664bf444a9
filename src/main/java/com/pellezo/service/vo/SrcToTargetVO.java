package com.pellezo.service.vo;

/**
 * The prefix and alternate owner id of the target org, read from a "srcToTarget" JSON array.
 */
public class SrcToTargetVO {
	private String targetOrgPrefix;
	private String targetOrgAlternateOwnerId;
	public void setTargetOrgPrefix(String targetOrgPrefix) {
		this.targetOrgPrefix = targetOrgPrefix;
	}
	public void setTargetOrgAlternateOwnerId(String targetOrgAlternateOwnerId) {
		this.targetOrgAlternateOwnerId = targetOrgAlternateOwnerId;
	}
}
