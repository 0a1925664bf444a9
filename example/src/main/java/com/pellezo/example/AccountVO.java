package com.pellezo.example;

import com.pellezo.service.vo.CustomVO;

/**
 * An Account as mapper.xml maps it: each property maps the field of its name.
 */
public class AccountVO extends CustomVO {
	private String name;
	private Integer numberOfEmployees;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getNumberOfEmployees() { return numberOfEmployees; }
	public void setNumberOfEmployees(Integer numberOfEmployees) { this.numberOfEmployees = numberOfEmployees; }
}
