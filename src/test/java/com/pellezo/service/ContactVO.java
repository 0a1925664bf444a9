/*
 * Test value object for Contact: the last name, the parent's id used on insert, and the parent
 * account as a nested object that relationship fields fill, or leave null when there is no parent.
 */
package com.pellezo.service;

import com.pellezo.service.vo.CustomVO;

/**
 * The test mapping of Contact in mapper.xml.
 */
public class ContactVO extends CustomVO {
	private String lastName;
	private String accountId;
	private AccountVO account;

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public AccountVO getAccount() { return account; }
	public void setAccount(AccountVO account) { this.account = account; }
}
