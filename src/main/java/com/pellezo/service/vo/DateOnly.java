package com.pellezo.service.vo;

import java.util.Date;

/**
 * A date without its time of day: ForceBean sends dt as the value, and a query parameter of this
 * type is written as yyyy-MM-dd.
 */
public class DateOnly {
	public Date dt;
	public DateOnly(Date dt) {
		this.dt = dt;
	}
}
