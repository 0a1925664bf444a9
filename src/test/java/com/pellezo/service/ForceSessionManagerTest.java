/*
 * Runs ForceSessionManager's main with an empty session cache and captures System.out. It checks
 * that a login line was printed for each of the orgs src and target. The original stream is
 * restored in finally, so a failure cannot leave later tests printing into the buffer.
 */
package com.pellezo.service;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * ForceSessionManager's program, which logs in to the orgs src and target.
 */
public class ForceSessionManagerTest {

	@Test
	public void mainLogsInToSrcAndTarget() {
		ForceService.WAIT_SECONDS_BEFORE_RETRY = 0;
		ForceSessionManager.getInstance().clearSessionCache();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ForceSessionManager.main(null);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("OrgName=src userName =src@standin.test"));
		assertTrue(printed.toString(), printed.toString().contains("OrgName=target userName =target@standin.test"));
	}
}
