package com.pellezo.service.vo;

/**
 * The credentials of one org, as ReadJSON reads them from the JSON file organizations.xml names.
 */
public class JsonVO {
	private String user;
	private String password;
	private String endpoint;
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
}
