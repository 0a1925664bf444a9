package com.pellezo.service.vo;

/**
 * Base of the mapped value objects: the record id and the per-record error flag and message that
 * ForceBean sets when a DML call fails for this record.
 */
public class CustomVO {
	private String id;
	private boolean hasError;
	private String errorMessage;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isHasError() {
		return hasError;
	}
	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
