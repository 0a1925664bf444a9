/*
 * Runs ForceDelegate end to end against the org named src. It covers login, aliased and literal
 * queries with ? parameters, paging, DML with per-record errors, the recycle bin, merge,
 * relationship mapping, describe calls, email and session recovery. One delegate is logged in
 * before all tests and shared, so no test may rely on the order the tests run in. Each test
 * creates its own records under a name prefix of its own and filters by that prefix.
 */
package com.pellezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lib.util.UnCheckedException;
import com.pellezo.service.vo.DateOnly;
import com.pellezo.service.vo.MergeRequestVO;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.Field;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of ForceDelegate, run against the stand-in org that the partner API stand-in answers
 * from. Every test makes the records it reads, under names of its own.
 */
public class ForceDelegateTest {

	private static ForceDelegate gate;

	@BeforeClass
	public static void login() {
		// Zeroed before logging in, so the value is in force from the first call of this class on.
		ForceService.WAIT_SECONDS_BEFORE_RETRY = 0;
		gate = ForceDelegate.login("src");
	}

	private static AccountVO account(String name, Integer employees) {
		AccountVO vo = new AccountVO();
		vo.setName(name);
		vo.setNumberOfEmployees(employees);
		return vo;
	}

	/**
	 * Casts every element to AccountVO, so it suits only results mapped to that type, and it keeps
	 * the order so tests can assert sorting.
	 */
	private static List<String> names(List<?> accounts) {
		List<String> names = new ArrayList<String>();
		for (Object a : accounts) {
			names.add(((AccountVO) a).getName());
		}
		return names;
	}

	@Test
	public void logsInByOrgNameAndByCredentials() {
		assertEquals("src@standin.test", gate.getUsername());
		assertNotNull(gate.getSessionId());
		// A separate login with explicit credentials and version 58.0 gets its own session, and
		// the binding reports that version as the string "58.0".
		ForceDelegate byCredentials = ForceDelegate.login("cred@standin.test", "secret", false, 58.0);
		assertEquals("cred@standin.test", byCredentials.getUsername());
		assertEquals("58.0", byCredentials.getBinding()._getProperty("APIVersion"));
		assertNotEquals(gate.getSessionId(), byCredentials.getSessionId());
	}

	@Test
	public void loginWithAnEmptyPasswordFails() {
		try {
			// An empty password must be refused, with the server's INVALID_LOGIN fault wrapped in
			// UnCheckedException.
			ForceDelegate.login("nopassword@standin.test", "", false, 58.0);
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("INVALID_LOGIN"));
		}
	}

	@Test
	public void queriesAnAliasWithLikeAndInListParameters() throws Exception {
		AccountVO first = account("Like One", 1);
		first.setAnnualRevenue(12.345);
		first.setActive__c(true);
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29");
		first.setSLAExpirationDate__c(new DateOnly(day));
		Date reviewed = new Date(1344456124000L);
		first.setLastReviewed__c(reviewed);
		// first carries every typed field so the read-back can check each one. The revenue 12.345
		// comes back as 12.35 because the field has scale 2. The DateOnly returns the same day,
		// and the Date returns the same instant.
		gate.createMultiple("account.insert", Arrays.asList(first, account("Like Two", 2), account("Other Like", 3)));

		// "Like " matches "Like One" and "Like Two" but not "Other Like", so the value is applied
		// as a leading prefix.
		List<?> like = gate.queryMultiple("account.byName", new Object[] { "Like " });
		assertEquals(Arrays.asList("Like One", "Like Two"), names(like));
		AccountVO one = (AccountVO) like.get(0);
		assertEquals(first.getId(), one.getId());
		assertEquals(Integer.valueOf(1), one.getNumberOfEmployees());
		assertEquals(Double.valueOf(12.35), one.getAnnualRevenue());
		assertEquals(Boolean.TRUE, one.getActive__c());
		assertEquals(day, one.getSLAExpirationDate__c().dt);
		assertEquals(reviewed, one.getLastReviewed__c());

		// A list parameter becomes an IN list; "None" matches nothing, so only two names come
		// back.
		List<?> in = gate.queryMultiple("account.byNames", new Object[] { Arrays.asList("Like Two", "Other Like", "None") });
		assertEquals(Arrays.asList("Like Two", "Other Like"), names(in));
	}

	@Test
	public void dateParametersAreWrittenAsSoqlLiterals() throws Exception {
		AccountVO vo = account("Dated", 1);
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2025-03-01");
		vo.setSLAExpirationDate__c(new DateOnly(day));
		vo.setLastReviewed__c(new Date(1700000000000L));
		gate.createSingle("account.insert", vo);
		// One second before the stored instant counts 1 and the exact instant counts 0, so the
		// date-time literal keeps full seconds and the condition excludes an equal value.
		assertEquals(1, gate.queryCount("account.byDates", new Object[] { new DateOnly(day), new Date(1699999999000L), "Dated" }));
		assertEquals(0, gate.queryCount("account.byDates", new Object[] { new DateOnly(day), new Date(1700000000000L), "Dated" }));
	}

	@Test
	public void largeCreatesAndInListsGoInChunksOf200() {
		List<AccountVO> accounts = new ArrayList<AccountVO>();
		Set<String> names = new HashSet<String>();
		// 201 records is one more than a chunk of 200, so both the create and the IN list need a
		// second chunk. The last record's id shows that the second chunk's results were written
		// back onto its value object.
		for (int i = 0; i < 201; i++) {
			accounts.add(account("Chunk " + i, i));
			names.add("Chunk " + i);
		}
		List<String> ids = gate.createMultiple("account.insert", accounts);
		assertEquals(201, new HashSet<String>(ids).size());
		assertEquals(ids.get(200), accounts.get(200).getId());
		assertEquals(201, gate.queryMultiple("account.byNames", new Object[] { names }).size());
	}

	@Test
	public void queryCountCountsTheMatchingRecords() {
		gate.createMultiple("account.insert", Arrays.asList(account("Count A", 1), account("Count B", 2)));
		assertEquals(2, gate.queryCount("account.byName", new Object[] { "Count " }));
		// The quote in "Count A'" must be escaped rather than end the literal; a count of zero
		// shows it was matched as text.
		assertEquals(0, gate.queryCount("select count() from Account where Name = ?", new Object[] { "Count A'" }));
		// A ? inside a parameter value is not read as a placeholder, so the second ? still
		// receives "Count A".
		assertEquals(1, gate.queryCount("select count() from Account where Name != ? and Name = ?", new Object[] { "Count?", "Count A" }));
		// In a literal aggregate query, the alias NumberOfEmployees maps onto the property of that
		// name, so each group carries its count, here 1 per name.
		List<?> groups = gate.queryMultiple("SELECT Name, COUNT(Id) NumberOfEmployees FROM Account WHERE Name LIKE ? GROUP BY Name ORDER BY Name", new Object[] { "Count " });
		assertEquals(Arrays.asList("Count A", "Count B"), names(groups));
		assertEquals(Integer.valueOf(1), ((AccountVO) groups.get(0)).getNumberOfEmployees());
	}

	@Test
	public void iteratorPagesThroughTheResult() {
		List<AccountVO> accounts = new ArrayList<AccountVO>();
		for (int i = 0; i < 5; i++) {
			accounts.add(account("Page " + i, i));
		}
		gate.createMultiple("account.insert", accounts);
		// A page size of 2 over five records gives pages of 2, 2 and 1. Since pages gains one
		// entry per hasNext, the repeated next and nextObjectList calls inside the loop must stay
		// on the current page.
		ForceIterator it = gate.queryMultiple("account.byName", new Object[] { "Page " }, 2);
		List<String> pages = new ArrayList<String>();
		while (it.hasNext()) {
			pages.add(names(it.nextObjectList()).toString());
			assertEquals(it.next().size(), it.nextObjectList().size());
		}
		assertEquals(Arrays.asList("[Page 0, Page 1]", "[Page 2, Page 3]", "[Page 4]"), pages);
	}

	@Test
	public void queryWritesTheFieldNamesFile() throws Exception {
		gate.createSingle("account.insert", account("File One", 1));
		File file = File.createTempFile("fields", ".csv");
		// true plus a path makes the query write its upper-cased selected field names to that
		// file, here ID,NAME.
		List<?> rows = gate.queryMultiple("account.byNames", new Object[] { Collections.singletonList("File One") }, true, file.getPath());
		assertEquals(1, rows.size());
		assertEquals("ID,NAME", new String(Files.readAllBytes(file.toPath())).trim());
	}

	@Test
	public void createsAndUpdatesRecords() {
		AccountVO vo = account("Update Me", 10);
		vo.setAnnualRevenue(5.0);
		String id = gate.createSingle("account.insert", vo);
		assertTrue(id.startsWith("001"));
		vo.setId(id);
		vo.setName("Updated 日本");
		vo.setNumberOfEmployees(11);
		// A null revenue must clear the field on update rather than leave it unchanged, and the
		// non-ASCII name checks that the encoding holds both ways.
		vo.setAnnualRevenue(null);
		gate.updateSingle("account.update", vo);
		AccountVO back = (AccountVO) gate.querySingle("account.byId", new Object[] { id });
		assertEquals("Updated 日本", back.getName());
		assertEquals(Integer.valueOf(11), back.getNumberOfEmployees());
		assertNull(back.getAnnualRevenue());
	}

	@Test
	public void upsertCreatesThenUpdatesByExternalId() {
		AccountVO vo = account("Upsert Me", 1);
		vo.setAccountNumber("EXT-1");
		// The result has one entry while the external id EXT-1 is new and none once it matches.
		// The query after that finds a single record carrying the updated count.
		assertEquals(1, gate.upsertMultiple("account.upsert", Arrays.asList(vo)).size());
		vo.setNumberOfEmployees(2);
		assertEquals(0, gate.upsertMultiple("account.upsert", Arrays.asList(vo)).size());
		List<?> found = gate.queryMultiple("account.byName", new Object[] { "Upsert Me" });
		assertEquals(1, found.size());
		assertEquals(Integer.valueOf(2), ((AccountVO) found.get(0)).getNumberOfEmployees());
	}

	@Test
	public void deleteUndeleteAndEmptyRecycleBin() {
		String id = gate.createSingle("account.insert", account("Bin Me", 1));
		String[] ids = { id };
		// Once deleted, the record drops out of queryCount but stays visible to queryAllMultiple
		// until the recycle bin is emptied.
		gate.delete(ids);
		assertEquals(0, gate.queryCount("account.byName", new Object[] { "Bin Me" }));
		assertEquals(1, gate.queryAllMultiple("account.byName", new Object[] { "Bin Me" }).size());
		gate.undelete(ids);
		assertEquals(1, gate.queryCount("account.byName", new Object[] { "Bin Me" }));
		try {
			// Undeleting a record that is not deleted fails, and the message names its id.
			gate.undelete(ids);
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(id + "; undelete requires a deleted record"));
		}
		// Deleted again first, because emptying the recycle bin acts on records that are in it.
		gate.delete(ids);
		gate.emptyRecycleBin(ids);
		assertEquals(0, gate.queryAllMultiple("account.byName", new Object[] { "Bin Me" }).size());
	}

	@Test
	public void mergeKeepsTheMasterAndMovesTheChildren() {
		AccountVO master = account("Merge Master", 1);
		AccountVO loser = account("Merge Loser", 2);
		gate.createMultiple("account.insert", Arrays.asList(master, loser));
		ContactVO contact = new ContactVO();
		contact.setLastName("Child");
		contact.setAccountId(loser.getId());
		gate.createSingle("contact.insert", contact);

		master.setNumberOfEmployees(3);
		MergeRequestVO request = new MergeRequestVO();
		request.setMasterRecord(master);
		request.setRecordToMergeIdList(loser.getId());
		// The master keeps its changed employee count, the loser is gone, and the loser's contact
		// now points at the master.
		gate.merge("account.merge", Arrays.asList(request));

		assertEquals(Arrays.asList("Merge Master"), names(gate.queryMultiple("account.byName", new Object[] { "Merge " })));
		assertEquals(1, gate.queryMultiple("contact.byAccount", new Object[] { master.getId() }).size());
		assertEquals(Integer.valueOf(3), ((AccountVO) gate.querySingle("account.byId", new Object[] { master.getId() })).getNumberOfEmployees());
	}

	private static ContactVO contact(String lastName, String accountId) {
		ContactVO vo = new ContactVO();
		vo.setLastName(lastName);
		vo.setAccountId(accountId);
		return vo;
	}

	@Test
	public void parentFieldsFillTheNestedValueObject() {
		String parentId = gate.createSingle("account.insert", account("Parent Co", 1));
		// The second contact has no account, to check that a missing parent yields a null nested
		// object.
		gate.createMultiple("contact.insert", Arrays.asList(contact("Kid", parentId), contact("Lone Kid", null)));

		// Account.Name fills each ContactVO's account property, including the parent's id, which
		// the assertions below compare.
		List<?> contacts = gate.queryMultiple("select Id, LastName, Account.Name from Contact where Account.Name like ? or LastName = ? order by LastName",
				new Object[] { "%Parent Co", "Lone Kid" });
		assertEquals(2, contacts.size());
		AccountVO account = ((ContactVO) contacts.get(0)).getAccount();
		assertEquals("Parent Co", account.getName());
		assertEquals(parentId, account.getId());
		assertEquals("Lone Kid", ((ContactVO) contacts.get(1)).getLastName());
		assertNull(((ContactVO) contacts.get(1)).getAccount());
	}

	@Test
	public void deepMappingsGoThroughMissingLevels() {
		// none has an empty nested account, and deep has an account whose parent is named Grand.
		ContactVO none = contact("Deep None", null);
		none.setAccount(new AccountVO());
		ContactVO deep = contact("Deep", null);
		deep.setAccount(new AccountVO());
		deep.getAccount().setParent(account("Grand", 0));
		gate.createMultiple("contact.insert", Arrays.asList(none, deep));

		// Ordered by last name, "Deep" comes before "Deep None", so index 0 holds the nested
		// parent and index 1 the null account that the empty level reads back as.
		List<?> back = gate.queryMultiple("select Id, FirstName from Contact where LastName like ? order by LastName", new Object[] { "Deep" });
		assertEquals("Grand", ((ContactVO) back.get(0)).getAccount().getParent().getName());
		assertNull(((ContactVO) back.get(1)).getAccount());
	}

	@Test
	public void childSubqueryFillsTheList() {
		AccountVO family = account("Kin Family", 1);
		gate.createMultiple("account.insert", Arrays.asList(family, account("Kin None", 0)));
		List<ContactVO> kids = Arrays.asList(contact("Bee", family.getId()), contact("Ant", family.getId()), contact("Gone", family.getId()));
		gate.createMultiple("contact.insert", kids);
		// The third child is deleted so the subquery must skip it. The remaining two come back
		// sorted Ant then Bee, and Kin None gets an empty list.
		gate.delete(new String[] { kids.get(2).getId() });

		List<?> accounts = gate.queryMultiple("select Id, Name, (select Id, LastName from Contacts order by LastName) from Account where Name like ? order by Name",
				new Object[] { "Kin %" });
		assertEquals(Arrays.asList("Kin Family", "Kin None"), names(accounts));
		List<ContactVO> children = ((AccountVO) accounts.get(0)).getContacts();
		assertEquals(2, children.size());
		assertEquals("Ant", children.get(0).getLastName());
		assertEquals(kids.get(0).getId(), children.get(1).getId());
		assertTrue(((AccountVO) accounts.get(1)).getContacts().isEmpty());
	}

	@Test
	public void readsMetadataAndServerTime() {
		Map<String, Field> fields = gate.getFieldsMetaData("Account");
		// AnnualRevenue reports scale 2, which matches the rounding to 12.35 in the query test.
		assertEquals("double", fields.get("AnnualRevenue").getType().toString());
		assertEquals(2, fields.get("AnnualRevenue").getScale());
		assertFalse(fields.get("CreatedDate").isCreateable());
		Field name = null;
		for (Field f : gate.describeSObject("Contact").getFields()) {
			if (f.getName().equals("Name")) name = f;
			if (f.getName().equals("AccountId")) assertEquals("Account", f.getReferenceTo()[0]);
		}
		// Contact's Name is a calculated field, and AccountId must reference Account.
		assertTrue(name.isCalculated());
		List<String> objects = new ArrayList<String>();
		for (DescribeGlobalSObjectResult o : gate.describeGlobal().getSobjects()) {
			objects.add(o.getName());
		}
		assertTrue(objects.toString(), objects.containsAll(Arrays.asList("Account", "Contact", "User")));
		// The server clock must be within one minute of the local clock.
		long skew = gate.getServerTimestamp().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
		assertTrue(Math.abs(skew) < 60000);
	}

	@Test
	public void sendsEmailAndRejectsABadAddress() {
		// A text-only mail returns true; with an HTML body, the malformed recipient is rejected
		// with INVALID_EMAIL_ADDRESS.
		assertTrue(gate.sendEmail(new String[] { "to@example.com" }, null, null, "Hello", null, "plain body"));
		try {
			gate.sendEmail(new String[] { "not-an-address" }, null, null, "Hello", "<b>html</b>", null);
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("INVALID_EMAIL_ADDRESS"));
		}
	}

	@Test
	public void parameterCountMustMatchThePlaceholders() {
		try {
			// The number of values must equal the number of ? placeholders in the alias's query.
			gate.queryMultiple("account.byName", new Object[] { "a", "b" });
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("doesn't match with the number of question marks"));
		}
	}

	@Test
	public void recordLevelFailureIsFlaggedOnItsValueObject() {
		AccountVO good = account("Flag Good", 1);
		AccountVO bad = account(null, 2);
		try {
			// The call throws, yet the good record is inserted and gets its id. The record missing
			// Name is flagged with hasError and a message, so callers can tell which records
			// failed.
			gate.createMultiple("account.insert", Arrays.asList(good, bad));
			fail();
		} catch (UnCheckedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Required fields are missing: [Name]"));
		}
		assertFalse(good.isHasError());
		assertNotNull(good.getId());
		assertTrue(bad.isHasError());
		assertTrue(bad.getErrorMessage().contains("Name"));
	}

	@Test
	public void expiredSessionReconnects() throws Exception {
		String before = gate.getSessionId();
		// Logging out ends the session, so the next call must log in again by itself, get a new
		// session id and still perform the insert.
		gate.getBinding().logout();
		gate.createSingle("account.insert", account("After Expiry", 1));
		assertNotEquals(before, gate.getSessionId());
		assertEquals(1, gate.queryCount("account.byName", new Object[] { "After Expiry" }));
	}
}
