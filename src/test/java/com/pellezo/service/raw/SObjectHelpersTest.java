/*
 * Checks the record helpers of ForceUtils and the SObjectWrapper and FieldWrapper classes on real
 * records: reading fields by name, namespace renaming and field copying, SOQL built from describe
 * data, date text conversion, bean property lists, field-name predicates and the rendering of each
 * field type. It logs in through ForceDelegateRawTest's setup and uses the delegate that setup
 * stores, so both classes work on one session. Most tests create a record, read it back by id and
 * compare the helper's view of it with the values sent.
 */
package com.pellezo.service.raw;

import static com.pellezo.service.ForceUtils.getSObjectFieldValue;
import static com.pellezo.service.raw.ForceDelegateRawTest.account;
import static com.pellezo.service.raw.ForceDelegateRawTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lib.util.UnCheckedException;
import com.pellezo.service.ForceUtils;
import com.sforce.soap.partner.sobject.SObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ForceUtils, SObjectWrapper and FieldWrapper on records of the stand-in org of "target".
 */
public class SObjectHelpersTest {

	/**
	 * Fixed instant for the date tests; every expected text is in GMT except the local-date check,
	 * which computes its expected value in the JVM's zone.
	 */
	private static final Date REVIEWED = new Date(1344456124000L);
	private static ForceDelegateRaw raw;

	@BeforeClass
	public static void login() {
		// Calling the other class's setup gives this class the same zeroed retry wait and a new
		// shared delegate, which also replaces ForceDelegateRawTest.raw.
		ForceDelegateRawTest.login();
		raw = ForceDelegateRawTest.raw;
	}

	/**
	 * The param is any single bound value, not only an id; account.byName is given a name.
	 */
	private static SObject byId(String soql, String param) {
		return raw.querySingle(soql, new Object[] { param });
	}

	@Test
	public void readsFieldValuesByNameIgnoringCase() {
		SObject r = byId("account.byId", raw.createSingle(account("RawGet", 3)));
		// Field names match ignoring case; an absent or unset field gives null, or "" when the
		// third argument is true.
		assertEquals("RawGet", getSObjectFieldValue(r, "name"));
		assertNull(getSObjectFieldValue(r, "AnnualRevenue"));
		assertNull(getSObjectFieldValue(r, "Phone"));
		assertEquals("", getSObjectFieldValue(r, "Phone", true));
	}

	@Test
	public void changeNamespaceCopiesTheRecordAndOptionallyItsData() {
		SObject src = byId("account.byId", raw.createSingle(account("RawNs One", 6)));
		// The fieldsToNull list of the source must carry over into the copy.
		src.setFieldsToNull(new String[] { "AnnualRevenue" });
		// Without the true flag Name keeps its value; with it the copy's Name has RawNs replaced
		// by CopyNs, as the record created from the copy shows.
		SObject same = ForceUtils.changeNamespace(src, "RawNs", "CopyNs");
		assertEquals("RawNs One", getSObjectFieldValue(same, "Name"));
		SObject copy = ForceUtils.changeNamespace(src, true, "RawNs", "CopyNs");
		assertEquals("Account", copy.getType());
		// An empty old namespace replaces nothing, with or without the flag.
		assertEquals("RawNs One", getSObjectFieldValue(ForceUtils.changeNamespace(src, "", "CopyNs"), "Name"));
		SObject plain = ForceUtils.changeNamespace(src, true, "", "CopyNs");
		assertEquals("Account", plain.getType());
		assertEquals("RawNs One", getSObjectFieldValue(plain, "Name"));
		assertEquals(Arrays.asList("AnnualRevenue"), Arrays.asList(copy.getFieldsToNull()));
		// The copy can be inserted as is and still carries NumberOfEmployees, 6 read back as "6".
		SObject created = byId("account.byId", raw.createSingle(copy));
		assertEquals("CopyNs One", getSObjectFieldValue(created, "Name"));
		assertEquals("6", getSObjectFieldValue(created, "NumberOfEmployees"));
	}

	@Test
	public void copyAllFieldsCopiesValuesAndNullsTheEmptyOnes() {
		// The source lacks NumberOfEmployees while the target has 9, so copying nulls that field
		// through fieldsToNull and the update clears it.
		SObject src = byId("account.byId", raw.createSingle(record("Account", "Name", "RawCopy Src", "AnnualRevenue", 1.5)));
		String targetId = raw.createSingle(record("Account", "Name", "RawCopy Tgt", "NumberOfEmployees", 9));
		SObject target = byId("account.byId", targetId);
		// Copying from "" to "Ns" replaces nothing, so Name arrives as "RawCopy Src".
		ForceUtils.copyAllFields(src, target, "", "Ns");
		assertEquals(Arrays.asList("NumberOfEmployees"), Arrays.asList(target.getFieldsToNull()));
		raw.updateSingle(target);
		SObject back = byId("account.byId", targetId);
		assertEquals("RawCopy Src", getSObjectFieldValue(back, "Name"));
		assertNull(getSObjectFieldValue(back, "NumberOfEmployees"));
		assertEquals("1.5", getSObjectFieldValue(back, "AnnualRevenue"));

		// The source now holds 2.5, but AnnualRevenue is in the list passed below and stays 1.5,
		// while Name gets "Src" replaced by "Moved".
		ForceUtils.setSObjectFieldValue(src, "AnnualRevenue", "2.5");
		target = byId("account.byId", targetId);
		ForceUtils.copyAllFields(src, target, true, Arrays.asList("AnnualRevenue"), "Src", "Moved");
		raw.updateSingle(target);
		back = byId("account.byId", targetId);
		assertEquals("RawCopy Moved", getSObjectFieldValue(back, "Name"));
		assertEquals("1.5", getSObjectFieldValue(back, "AnnualRevenue"));
	}

	@Test
	public void prepareSOQLSelectsTheObjectsFieldsButTheExcludedOnes() {
		raw.createSingle(account("RawSoql", 2));
		// Without a field list the query names every Account field, as its result's field count
		// shows; the bare condition gets a where added.
		String all = ForceUtils.prepareSOQL(raw, "Account", "Name = 'RawSoql'");
		assertEquals(raw.getFieldsMetaData("Account").size(), raw.querySingle(all, null).get_any().length);
		// Flags plus the lower-case exclusions leave Contact four fields; substring from index 7
		// skips "Select " to split the field list.
		String some = ForceUtils.prepareSOQL(raw, "Contact", true, true, true, true, false, Arrays.asList("accountid", "id"), "where LastName = 'x'");
		assertEquals(new HashSet<String>(Arrays.asList("Birthdate", "Email", "FirstName", "LastName")),
				new HashSet<String>(Arrays.asList(some.substring(7, some.indexOf(" from ")).split(", "))));
		// No Contact has LastName x, so the query gives null.
		assertNull(raw.querySingle(some, null));
		// This flag set with no exclusions selects only Id.
		assertEquals("Select Id from Account where Name = 'RawSoql'", ForceUtils.prepareSOQL(raw, "Account", false, false, false, false, true, null, "Name = 'RawSoql'"));
		// Given field names form the select list as they are.
		String byNames = ForceUtils.prepareSOQL("Account", new String[] { "Id", "Name" }, "Name = 'RawSoql'");
		assertEquals("RawSoql", getSObjectFieldValue(raw.querySingle(byNames, null), "Name"));
	}

	@Test
	public void convertsDatesToAndFromSalesforceText() throws Exception {
		// Output is GMT with a lower-case z; the midnight form keeps the day and sets the time to
		// its last second.
		assertEquals("2012-08-08T20:02:04z", ForceUtils.convertDateToString(REVIEWED));
		assertEquals("2012-08-08T23:59:59z", ForceUtils.convertDateToStringForMidnight(REVIEWED));
		assertEquals("2012-08-08", ForceUtils.convertDateOnlyToStringGMT(REVIEWED));
		// The expected local text is formatted in the JVM's own zone, so this holds in any zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(REVIEWED), ForceUtils.convertDateOnlyToStringLocal(REVIEWED));
		// Round trip through the server: the datetime text it returns parses back to the same
		// instant, and null parses to null.
		String id = raw.createSingle(record("Account", "Name", "RawDate", "LastReviewed__c", ForceUtils.convertDateToString(REVIEWED)));
		String text = getSObjectFieldValue(byId("select Id, LastReviewed__c from Account where Id = ?", id), "LastReviewed__c");
		assertEquals(REVIEWED, ForceUtils.convertStringToDateForSalesforce(text));
		assertNull(ForceUtils.convertStringToDateForSalesforce(null));
	}

	@Test
	public void getAllFieldsListsTheBeanProperties() {
		// Bean property names map to their type's class name, the property from getClass is left
		// out, and an unknown class fails unchecked with its name in the message.
		assertEquals("java.lang.Integer", ForceUtils.getAllFields("com.pellezo.service.AccountVO").get("numberOfEmployees"));
		assertFalse(ForceUtils.getAllFields("com.pellezo.service.AccountVO").containsKey("class"));
		try {
			ForceUtils.getAllFields("com.pellezo.NoSuchVO");
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NoSuchVO"));
		}
	}

	@Test
	public void fieldNameChecks() {
		// isNativeField is case-sensitive and rejects AccountId, while isOwnerField and
		// isNameField ignore case.
		assertTrue(ForceUtils.isNativeField("OwnerId"));
		assertFalse(ForceUtils.isNativeField("ownerid"));
		assertFalse(ForceUtils.isNativeField("AccountId"));
		assertTrue(ForceUtils.isActivityField("CreatedDate"));
		assertFalse(ForceUtils.isActivityField("Name"));
		assertTrue(ForceUtils.isOwnerField("ownerid"));
		assertTrue(ForceUtils.isNameField("NAME"));
		assertTrue(ForceUtils.isRecordTypeField("RecordTypeId"));
		// A wrapper over a record whose OwnerId is null still yields that field and judges it
		// native by name.
		SObjectWrapper contact = new SObjectWrapper(record("Contact", "OwnerId", null, "LastName", "x"), raw);
		assertTrue(contact.getField("OwnerId").isNativeField());
		assertFalse(contact.getField("LastName").isNativeField());
	}

	@Test
	public void wrapperRendersEachFieldType() {
		String id = raw.createSingle(record("Account", "Name", "RawWrap", "NumberOfEmployees", 7, "AnnualRevenue", 12.345,
				"Active__c", true, "SLAExpirationDate__c", "2024-02-29", "LastReviewed__c", ForceUtils.convertDateToString(REVIEWED)));
		SObjectWrapper w = new SObjectWrapper(byId("account.byName", "RawWrap"), raw);
		assertEquals(id, w.getId());
		// With true, numbers come out plain, AnnualRevenue with two decimals (12.345 to 12.35),
		// the date as sent, and the datetime with millis and an upper-case Z.
		assertEquals("7", w.getField("NumberOfEmployees").getValueAsString(true));
		assertEquals("12.35", w.getField("AnnualRevenue").getValueAsString(true));
		assertEquals("true", w.getField("Active__c").getValueAsString(true));
		assertEquals("2024-02-29", w.getField("SLAExpirationDate__c").getValueAsString(true));
		assertEquals("2012-08-08T20:02:04.000Z", w.getField("LastReviewed__c").getValueAsString(true));
		// Text is quoted only when the flag is true; field lookup ignores case.
		assertEquals("RawWrap", w.getField("name").getValueAsString(false));
		assertEquals("'RawWrap'", w.getField("Name").getValueAsString(true));
		assertNull(w.getField("AccountNumber").getValueAsString(true));
		SObjectWrapper empty = new SObjectWrapper(byId("account.byId", raw.createSingle(record("Account", "Name", "RawWrap 'Empty'"))), raw);
		// Single quotes inside text are escaped with a backslash within the outer quotes.
		assertEquals("'RawWrap \\'Empty\\''", empty.getField("Name").getValueAsString(true));
		// Unset fields give null, not an empty quoted string.
		assertNull(empty.getField("NumberOfEmployees").getValueAsString(true));
		assertNull(empty.getField("AnnualRevenue").getValueAsString(true));
		assertFalse(w.hasRecordType());
		assertFalse(w.isNameAutoNumber());

		String invoiceId = raw.createSingle(record("Invoice__c", "Quantity__c", 12.7, "Amount__c", 9.5));
		// Built from the field metadata map instead of the delegate.
		SObjectWrapper invoice = new SObjectWrapper(byId("select Id, Name, RecordTypeId, Quantity__c, Amount__c from Invoice__c where Id = ?", invoiceId),
				raw.getFieldsMetaData("Invoice__c"));
		// 12.7 is rendered as 13 even with the flag false, while 9.5 keeps its decimal.
		assertEquals("13", invoice.getField("Quantity__c").getValueAsString(false));
		assertEquals("9.5", invoice.getField("Amount__c").getValueAsString(true));
		// Invoice__c has a record type and an auto-number Name, both of which Account lacks.
		assertTrue(invoice.hasRecordType());
		assertTrue(invoice.isNameAutoNumber());
		assertEquals(1, invoice.getReferenceFields(false, false, false).size());
		assertEquals(0, invoice.getReferenceFields(false, false, true).size());
		SObjectWrapper contact = new SObjectWrapper(byId("select Id, OwnerId, AccountId, LastName from Contact where Id = ?",
				raw.createSingle(record("Contact", "LastName", "RawWrap", "AccountId", id))), raw);
		// The wrapper's reference fields match the delegate's metadata: two with all flags false,
		// and only AccountId with the second flag true.
		assertEquals(2, contact.getReferenceFields(false, false, false).size());
		assertEquals("AccountId", contact.getReferenceFields(false, true, false).get(0).getFieldName());
	}
}
