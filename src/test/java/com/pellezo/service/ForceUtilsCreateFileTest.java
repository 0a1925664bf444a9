/*
 * Checks that ForceUtils keeps a distinct instance per org name. It also checks that createFile,
 * given an alias, parameters and a path, writes one line of the upper-cased field names the alias
 * selects. The file goes into a temporary folder that JUnit deletes after the test.
 */
package com.pellezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ForceUtils.createFile runs a query by alias and writes its field-names file.
 */
public class ForceUtilsCreateFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createFileWritesTheFieldNames() throws Exception {
		ForceService.WAIT_SECONDS_BEFORE_RETRY = 0;
		File f = new File(tmp.getRoot(), "account.csv");
		ForceUtils src = ForceUtils.getInstance("src");
		assertNotSame(src, ForceUtils.getInstance("target"));
		src.createFile("account.byId", new Object[] { "001000000000000AAA" }, f.getPath());
		assertEquals(Arrays.asList("ID,NAME,NUMBEROFEMPLOYEES,ANNUALREVENUE"), Files.readAllLines(f.toPath()));
	}
}
