package com.pellezo.service.vo;

/**
 * A select statement of repository.xml, or a SOQL passed in place of an alias.
 */
public class SelectVO extends SQLVO {
	private String query;
	public SelectVO(String alias, String query) {
		super(alias);
		this.query = query;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
}
