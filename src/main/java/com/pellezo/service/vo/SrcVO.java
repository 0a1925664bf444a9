package com.pellezo.service.vo;

/**
 * The first entry of the JSON array "src" of the credentials file.
 */
public class SrcVO {
	private String user;
	private String password;
	private String endPoint;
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
	public String getEndPoint() {
		return endPoint;
	}
	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}
}
