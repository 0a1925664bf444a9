/*
 * Exercises ForceDelegateRaw against a live org reached by one login by org name. It covers
 * credential login, queries by alias or SOQL text with bound parameters, paging, create and update
 * with read-only fields, batch failures, delete, undelete and the recycle bin, and describe
 * metadata. Each test creates its own records with a distinct name prefix, and the alias queries
 * match names by substring, so one test's data doesn't disturb another's counts. The static
 * session set up here is reused by SObjectHelpersTest. A static flag changed by one test is reset
 * after every test.
 */
package com.pellezo.service.raw;

import static com.pellezo.service.ForceUtils.getSObjectFieldValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lib.util.UnCheckedException;
import com.pellezo.service.ForceIterator;
import com.pellezo.service.ForceUtils;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of ForceDelegateRaw on the stand-in org of "target". Every test makes the records it
 * reads, under names of its own.
 */
public class ForceDelegateRawTest {

	/**
	 * Shared session for every test here and in SObjectHelpersTest; each call of login replaces
	 * it.
	 */
	static ForceDelegateRaw raw;

	@BeforeClass
	public static void login() {
		// The static retry wait is zeroed before logging in, so any retry during the run doesn't
		// sleep.
		ForceServiceRaw.WAIT_SECONDS_BEFORE_RETRY = 0;
		raw = ForceDelegateRaw.login("target");
	}

	/**
	 * Runs after every test, because one test turns the static flag on; left on, later tests would
	 * get server errors for read-only fields instead of having them dropped.
	 */
	@After
	public void checkReadOnlyFieldsAgain() {
		ForceDelegateRaw.skipReadyOnlyFieldsCheck = false;
	}

	/** A record of the type with the given field name and value pairs. */
	static SObject record(String type, Object... namesAndValues) {
		SObject r = new SObject();
		r.setType(type);
		// Arguments are read in name/value pairs; length / 2 rounds down, so an odd trailing name
		// is ignored (five arguments give two fields).
		MessageElement[] fields = new MessageElement[namesAndValues.length / 2];
		for (int i = 0; i < fields.length; i++) {
			// The value goes to MessageElement as given, so ints, doubles and booleans aren't
			// turned into text here.
			fields[i] = new MessageElement(new QName((String) namesAndValues[2 * i]), namesAndValues[2 * i + 1]);
		}
		r.set_any(fields);
		return r;
	}

	/**
	 * The int is boxed into the varargs array as an Integer.
	 */
	static SObject account(String name, int employees) {
		return record("Account", "Name", name, "NumberOfEmployees", employees);
	}

	/**
	 * Names keep the array's order, so comparisons with expected lists depend on the query's
	 * ordering; a record without Name gives null in its place.
	 */
	private static List<String> names(SObject[] records) {
		List<String> names = new ArrayList<String>();
		for (SObject r : records) {
			names.add(getSObjectFieldValue(r, "Name"));
		}
		return names;
	}

	@Test
	public void logsInByOrgNameAndByCredentials() {
		assertEquals("target", raw.getOrgName());
		assertEquals("target@standin.test", raw.getUsername());
		// A session opened by explicit credentials has no org name, and a differing session id
		// shows it is separate from the shared one.
		ForceDelegateRaw byCredentials = ForceDelegateRaw.login("rawcred@standin.test", "secret", false, 58.0);
		assertNull(byCredentials.getOrgName());
		assertEquals("rawcred@standin.test", byCredentials.getUsername());
		assertNotEquals(raw.getSessionId(), byCredentials.getSessionId());
		String id = byCredentials.createSingle(account("RawCred", 1));
		assertEquals(id, byCredentials.querySingle("account.byId", new Object[] { id }).getId());
		// The record made through the second session isn't counted through the first one.
		assertEquals(0, raw.queryCount("account.byName", new Object[] { "RawCred" }));
	}

	@Test
	public void queriesByAliasOrSoqlWithParameters() {
		// The alias matches by substring: "RawQ " matches the first two names but not "Other
		// RawQ", which has no space after RawQ, while "RawQ" matches all three.
		raw.createMultiple(Arrays.asList(account("RawQ One", 1), account("RawQ Two", 2), account("Other RawQ", 3)));
		assertEquals(Arrays.asList("RawQ One", "RawQ Two"), names(raw.queryMultiple("account.byName", new Object[] { "RawQ " })));
		// A List bound to "in ?" becomes a list of values; order by makes the expected order
		// fixed.
		SObject[] in = raw.queryMultiple("select Id, Name from Account where Name in ? order by Name", new Object[] { Arrays.asList("RawQ Two", "Other RawQ") });
		assertEquals(Arrays.asList("Other RawQ", "RawQ Two"), names(in));
		assertEquals("RawQ One", getSObjectFieldValue(raw.querySingle("account.byName", new Object[] { "RawQ O" }), "Name"));
		// With no match both querySingle and queryMultiple give null, not an empty result.
		assertNull(raw.querySingle("account.byName", new Object[] { "RawQ None" }));
		assertNull(raw.queryMultiple("account.byName", new Object[] { "RawQ None" }));
		assertEquals(3, raw.queryCount("account.byName", new Object[] { "RawQ" }));
		assertEquals(1, raw.queryCount("select count() from Account where Name = ?", new Object[] { "RawQ Two" }));
		// A "?" inside a bound value isn't taken as another placeholder: the second ? still
		// receives "RawQ Two".
		assertEquals(1, raw.queryCount("select count() from Account where Name != ? and Name = ?", new Object[] { "RawQ?", "RawQ Two" }));
		// Parentheses inside a value bound into an in list are matched literally.
		raw.createSingle(account("RawQ (3)", 3));
		assertEquals(Arrays.asList("RawQ (3)"), names(raw.queryMultiple("select Id, Name from Account where Name in ?", new Object[] { Arrays.asList("RawQ (3)") })));
	}

	@Test
	public void selectStarSelectsEveryFieldOfTheObject() {
		raw.createSingle(account("RawStar", 4));
		// "*" is expanded to every field of Account, so the result has as many fields as the
		// describe lists; the upper-case query below shows keyword case doesn't matter.
		SObject r = raw.querySingle("select * from Account where Name = ?", new Object[] { "RawStar" });
		assertEquals(raw.getFieldsMetaData("Account").size(), r.get_any().length);
		// Values come back as text, so the int 4 reads as "4".
		assertEquals("4", getSObjectFieldValue(r, "NumberOfEmployees"));
		assertEquals("false", getSObjectFieldValue(r, "IsDeleted"));
		assertEquals("4", getSObjectFieldValue(raw.querySingle("SELECT * FROM Account WHERE Name = ?", new Object[] { "RawStar" }), "NumberOfEmployees"));
	}

	@Test
	public void iteratorPagesThroughTheResult() {
		List<SObject> accounts = new ArrayList<SObject>();
		for (int i = 0; i < 5; i++) {
			accounts.add(account("RawPg " + i, i));
		}
		raw.createMultiple(accounts);
		// Page size 2 over five matches gives pages of 2, 2 and 1, each returned by one next().
		ForceIterator it = raw.queryMultiple("account.byName", new Object[] { "RawPg " }, 2);
		List<String> pages = new ArrayList<String>();
		while (it.hasNext()) {
			pages.add(names(it.next().toArray(new SObject[0])).toString());
		}
		assertEquals(Arrays.asList("[RawPg 0, RawPg 1]", "[RawPg 2, RawPg 3]", "[RawPg 4]"), pages);
	}

	@Test
	public void readOnlyFieldsAreDroppedUnlessTheCheckIsSkipped() {
		// CreatedDate can't be created and Unknown__c isn't an Account field, so create removes
		// both from the record object itself: four fields go in, two remain.
		SObject r = record("Account", "Name", "RawRO", "NumberOfEmployees", 5, "CreatedDate", "2020-01-01T00:00:00Z", "Unknown__c", "x");
		String id = raw.createSingle(r);
		assertEquals(2, r.get_any().length);
		// CreatedDate is read back, so the update below must drop it again.
		SObject back = raw.querySingle("select Id, Name, NumberOfEmployees, CreatedDate from Account where Id = ?", new Object[] { id });
		ForceUtils.setSObjectFieldValue(back, "Name", "RawRO Updated");
		// A null value puts the field in fieldsToNull instead of sending a value, and the update
		// then clears it on the server.
		ForceUtils.setSObjectFieldValue(back, "NumberOfEmployees", null);
		assertEquals(Arrays.asList("NumberOfEmployees"), Arrays.asList(back.getFieldsToNull()));
		raw.updateSingle(back);
		SObject updated = raw.querySingle("account.byId", new Object[] { id });
		assertEquals("RawRO Updated", getSObjectFieldValue(updated, "Name"));
		assertNull(getSObjectFieldValue(updated, "NumberOfEmployees"));
		// A value set after the null is written by the next update, so the field reads "7" again.
		ForceUtils.setSObjectFieldValue(back, "NumberOfEmployees", "7");
		raw.updateSingle(back);
		assertEquals("7", getSObjectFieldValue(raw.querySingle("account.byId", new Object[] { id }), "NumberOfEmployees"));

		// With the check skipped, non-writable fields reach the server and the call throws
		// UnCheckedException naming the field; fail() catches the case where it doesn't throw.
		ForceDelegateRaw.skipReadyOnlyFieldsCheck = true;
		try {
			raw.createSingle(record("Account", "Name", "RawRO Kept", "CreatedDate", "2020-01-01T00:00:00Z"));
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CreatedDate: it is not createable"));
		}
		try {
			// Same for update, on a fresh record holding only Id and CreatedDate.
			raw.updateSingle(raw.querySingle("select Id, CreatedDate from Account where Id = ?", new Object[] { id }));
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CreatedDate: it is not updateable"));
		}
	}

	@Test
	public void createsAndUpdatesManyAndReportsFailedRecords() {
		SObject good = account("RawMulti Good", 1);
		// Lacking Name, this record is rejected; the batch still creates good and then throws with
		// the server's message.
		SObject bad = record("Account", "NumberOfEmployees", 2);
		try {
			raw.createMultiple(new SObject[] { good, bad });
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Required fields are missing: [Name]"));
		}
		// The new id is written back onto the record object that succeeded; the failed one keeps a
		// null id.
		assertTrue(good.getId().startsWith("001"));
		assertNull(bad.getId());
		Map<String, Object> values = new HashMap<String, Object>();
		// Lower-case key: field names are matched ignoring case, as the NumberOfEmployees value
		// read back shows.
		values.put("numberofemployees", 20);
		values.put("Name", "RawMulti Updated");
		// A Double that reads back as the text "3.5".
		values.put("AnnualRevenue", 3.5);
		ForceUtils.setSObjectFieldValues(good, values);
		raw.updateMultiple(Arrays.asList(good));
		SObject back = raw.querySingle("account.byId", new Object[] { good.getId() });
		assertEquals("RawMulti Updated", getSObjectFieldValue(back, "Name"));
		assertEquals("20", getSObjectFieldValue(back, "NumberOfEmployees"));
		assertEquals("3.5", getSObjectFieldValue(back, "AnnualRevenue"));
	}

	@Test
	public void deleteUndeleteAndEmptyRecycleBin() {
		String id = raw.createSingle(account("RawBin", 1));
		// A deleted record drops out of normal queries but queryAllMultiple still sees it until
		// the recycle bin is emptied; after that it finds none and returns null.
		raw.delete(Arrays.asList(id));
		assertEquals(0, raw.queryCount("account.byName", new Object[] { "RawBin" }));
		assertEquals(1, raw.queryAllMultiple("account.byName", new Object[] { "RawBin" }).length);
		raw.undelete(new String[] { id });
		assertEquals(1, raw.queryCount("account.byName", new Object[] { "RawBin" }));
		raw.delete(Arrays.asList(id));
		raw.emptyRecycleBin(new String[] { id });
		assertNull(raw.queryAllMultiple("account.byName", new Object[] { "RawBin" }));
	}

	@Test
	public void readsFieldAndReferenceMetadata() {
		assertTrue(raw.getFieldsMetaData("Account").get("Name").isCreateable());
		assertFalse(raw.getFieldsMetaData("Account").get("Id").isUpdateable());
		// With all flags false, Contact has AccountId and OwnerId; the second flag true leaves
		// only AccountId, and the third flag true leaves Invoice__c with no reference fields.
		assertEquals(new HashSet<String>(Arrays.asList("AccountId", "OwnerId")), raw.getReferenceFieldsMetaData("Contact", false, false, false).keySet());
		assertEquals(Collections.singleton("AccountId"), raw.getReferenceFieldsMetaData("Contact", false, true, false).keySet());
		assertEquals(Collections.singleton("RecordTypeId"), raw.getReferenceFieldsMetaData("Invoice__c", false, false, false).keySet());
		assertEquals(0, raw.getReferenceFieldsMetaData("Invoice__c", false, false, true).size());
		assertEquals("Contact", raw.describeSObject("Contact").getName());
		List<String> objects = new ArrayList<String>();
		for (DescribeGlobalSObjectResult o : raw.describeGlobal().getSobjects()) {
			objects.add(o.getName());
		}
		assertTrue(objects.toString(), objects.containsAll(Arrays.asList("Account", "Contact", "Invoice__c")));
	}
}
