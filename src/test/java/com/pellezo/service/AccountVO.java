/*
 * Test value object for Account records, with one field per mapped property and two relations. A
 * list of contacts is filled from a child subquery, and a parent account is filled from
 * relationship fields; id and the error flag come from CustomVO. The date field uses DateOnly and
 * the date-time field uses Date, and that type decides how each one is written as a query
 * parameter.
 */
package com.pellezo.service;

import com.pellezo.service.vo.CustomVO;
import com.pellezo.service.vo.DateOnly;

import java.util.Date;
import java.util.List;

/**
 * The test mapping of Account in mapper.xml: each property maps the field of its name.
 */
public class AccountVO extends CustomVO {
	private String name;
	private String accountNumber;
	private Integer numberOfEmployees;
	private Double annualRevenue;
	private Boolean active__c;
	/**
	 * Held as DateOnly, so a round trip keeps the same calendar day, with no time of day involved.
	 */
	private DateOnly SLAExpirationDate__c;
	private Date lastReviewed__c;
	/**
	 * Stays null until a query with a Contacts subquery fills it; an account with no children gets
	 * an empty list.
	 */
	private List<ContactVO> contacts;
	private AccountVO parent;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAccountNumber() { return accountNumber; }
	public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }
	public Integer getNumberOfEmployees() { return numberOfEmployees; }
	public void setNumberOfEmployees(Integer numberOfEmployees) { this.numberOfEmployees = numberOfEmployees; }
	public Double getAnnualRevenue() { return annualRevenue; }
	public void setAnnualRevenue(Double annualRevenue) { this.annualRevenue = annualRevenue; }
	public Boolean getActive__c() { return active__c; }
	public void setActive__c(Boolean active__c) { this.active__c = active__c; }
	public DateOnly getSLAExpirationDate__c() { return SLAExpirationDate__c; }
	public void setSLAExpirationDate__c(DateOnly d) { this.SLAExpirationDate__c = d; }
	public Date getLastReviewed__c() { return lastReviewed__c; }
	public void setLastReviewed__c(Date lastReviewed__c) { this.lastReviewed__c = lastReviewed__c; }
	public List<ContactVO> getContacts() { return contacts; }
	public void setContacts(List<ContactVO> contacts) { this.contacts = contacts; }
	public AccountVO getParent() { return parent; }
	public void setParent(AccountVO parent) { this.parent = parent; }
}
