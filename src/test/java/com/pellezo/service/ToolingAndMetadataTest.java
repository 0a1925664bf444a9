/*
 * Runs anonymous Apex through ForceDelegate and the raw delegate, calls the Tooling REST endpoint
 * directly, and deploys and retrieves metadata zips. One helper builds zips from name and content
 * pairs. Another retrieves a package.xml into a map from entry name to text, so tests can compare
 * file contents. Both retry waits are zeroed, one per service class, before the shared login.
 */
package com.pellezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lib.util.UnCheckedException;
import com.pellezo.service.raw.ForceDelegateRaw;
import com.pellezo.service.raw.ForceServiceRaw;
import com.pellezo.util.ToolingAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Anonymous Apex through the Tooling REST call, and metadata deploy and retrieve through the
 * Metadata API, against the stand-in org's port on localhost.
 */
public class ToolingAndMetadataTest {

	/**
	 * %s takes the types elements, while the version stays fixed at 58.0.
	 */
	private static final String PACKAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">%s<version>58.0</version></Package>";

	private static ForceDelegate gate;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void login() {
		ForceService.WAIT_SECONDS_BEFORE_RETRY = 0;
		ForceServiceRaw.WAIT_SECONDS_BEFORE_RETRY = 0;
		gate = ForceDelegate.login("src");
	}

	/**
	 * Arguments alternate entry name and UTF-8 content, so ("package.xml", xml, "classes/A.cls",
	 * body) gives two entries; an odd count throws ArrayIndexOutOfBoundsException on the last
	 * name.
	 */
	private File zip(String... namesAndContents) throws Exception {
		File zip = folder.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes("UTF-8"));
			}
		}
		return zip;
	}

	/**
	 * TemporaryFolder.newFile throws when the name already exists, so each test can call this only
	 * once. Every entry of the returned zip is read as UTF-8 text. A read failure is rethrown
	 * unchecked because the lambda cannot throw checked exceptions.
	 */
	private Map<String, String> retrieve(String types) throws Exception {
		File packageXML = folder.newFile("package.xml");
		Files.write(packageXML.toPath(), String.format(PACKAGE, types).getBytes("UTF-8"));
		File retrieved = gate.retrieveMetaData(packageXML, folder.getRoot().getPath() + "/retrieved");
		Map<String, String> contents = new HashMap<String, String>();
		try (ZipFile zip = new ZipFile(retrieved)) {
			zip.stream().forEach(e -> {
				try {
					contents.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
				} catch (Exception ex) {
					throw new UnCheckedException(ex);
				}
			});
		}
		return contents;
	}

	@Test
	public void execAnonymousApexAnswersCompiledOrTheProblemLine() {
		JSONObject good = gate.execAnonymousApex("Integer i = 1;\nif (i > 0) {\n\tSystem.debug('one; {' + i);\n}");
		assertEquals(Boolean.TRUE, good.get("compiled"));
		assertEquals(Boolean.TRUE, good.get("success"));

		JSONObject bad = gate.execAnonymousApex("Integer i = 1;\nif (i > 0) {\n\tSystem.debug(i)\n}");
		assertEquals(Boolean.FALSE, bad.get("compiled"));
		assertEquals(Boolean.FALSE, bad.get("success"));
		assertEquals(3L, bad.get("line"));
		assertTrue(bad.get("compileProblem").toString().contains("Missing ';'"));
	}

	@Test
	public void toolingCallWithAnUnknownSessionIsRefused() {
		try {
			// Pairs the binding's instance URL with an unknown session id; the server's 401 must
			// appear in the UnCheckedException message.
			new ToolingAPI(gate.getBinding()._getProperty("InstanceURL").toString(), "00Dunknown", "58.0")
					.makeRestCall("executeAnonymous/?anonymousBody=Integer+i+%3D+1%3B");
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	@Test
	public void deployedComponentsAreRetrievedByMemberAndByWildcard() throws Exception {
		// Deploys Hello, Other and a page while package.xml lists only Hello. The retrieve asks
		// for Hello by name and for every page by *, so Other must be absent.
		gate.deployMetaData(zip("package.xml", String.format(PACKAGE, "<types><members>Hello</members><name>ApexClass</name></types>"),
				"classes/Hello.cls", "public class Hello {}", "classes/Hello.cls-meta.xml", "<ApexClass/>",
				"classes/Other.cls", "public class Other {}", "pages/Start.page", "<apex:page/>"));

		Map<String, String> retrieved = retrieve("<types><members>Hello</members><name>ApexClass</name></types>"
				+ "<types><members>*</members><name>ApexPage</name></types>");
		assertEquals("public class Hello {}", retrieved.get("classes/Hello.cls"));
		assertEquals("<apex:page/>", retrieved.get("pages/Start.page"));
		assertTrue(retrieved.containsKey("classes/Hello.cls-meta.xml"));
		assertTrue(retrieved.get("package.xml").contains("<members>Hello</members>"));
		assertTrue(!retrieved.containsKey("classes/Other.cls"));
	}

	@Test
	public void deployWithoutPackageXmlFails() throws Exception {
		try {
			// Without package.xml the deploy is refused and nothing from the zip is stored, which
			// the wildcard retrieve below confirms.
			gate.deployMetaData(zip("classes/Lonely.cls", "public class Lonely {}"));
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No package.xml found"));
		}
		assertTrue(!retrieve("<types><members>*</members><name>ApexClass</name></types>").containsKey("classes/Lonely.cls"));
	}

	@Test
	public void rawDelegateRunsApexAndDeploysAZip() throws Exception {
		ForceDelegateRaw raw = ForceDelegateRaw.login("src");
		assertEquals(Boolean.TRUE, raw.execAnonymousApex("System.debug('raw');").get("compiled"));
		// A package.xml with no types still deploys the trigger, and retrieving it by member name
		// returns its exact body.
		raw.deployZip(zip("package.xml", String.format(PACKAGE, ""), "triggers/OnAccount.trigger", "trigger OnAccount on Account (before insert) {}"));
		assertEquals("trigger OnAccount on Account (before insert) {}",
				retrieve("<types><members>OnAccount</members><name>ApexTrigger</name></types>").get("triggers/OnAccount.trigger"));
	}
}
