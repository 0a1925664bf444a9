package com.pellezo.example;

import com.pellezo.service.ForceDelegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Logs in to the org src, creates three accounts, queries them back by alias with a parameter,
 * updates one and logs what it got.
 */
public class Example {
	private static final Logger logger = Logger.getLogger(Example.class);

	public static void main(String[] args) {
		ForceDelegate gate = ForceDelegate.login("src");
		List<AccountVO> accounts = new ArrayList<AccountVO>();
		for (String name : new String[] { "Example Alpha", "Example Beta", "Example Gamma" }) {
			AccountVO vo = new AccountVO();
			vo.setName(name);
			vo.setNumberOfEmployees(10);
			accounts.add(vo);
		}
		logger.info("created: " + gate.createMultiple("account.insert", accounts));
		AccountVO first = (AccountVO) gate.queryMultiple("account.byName", new Object[] { "Example" }).get(0);
		first.setNumberOfEmployees(25);
		gate.updateSingle("account.update", first);
		for (Object o : gate.queryMultiple("account.byName", new Object[] { "Example" })) {
			AccountVO vo = (AccountVO) o;
			logger.info(vo.getId() + " " + vo.getName() + ": " + vo.getNumberOfEmployees() + " employees");
		}
	}
}
