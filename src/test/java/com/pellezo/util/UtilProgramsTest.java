/*
 * Runs each program of com.pellezo.util through its main on files written into a temporary folder,
 * after pointing the program's static folder field, and any other static input, at it. The
 * TemporaryFolder rule gives each test a fresh folder and deletes it afterwards. The last test
 * also logs in to the "src" org to create and delete accounts, then lets EmptyRecycleBin purge
 * them by the ids in a CSV file.
 */
package com.pellezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellezo.service.AccountVO;
import com.pellezo.service.ForceDelegate;
import com.pellezo.service.ForceService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The programs of com.pellezo.util, each run by its main on files made in a temporary folder.
 */
public class UtilProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String folder() {
		// Ends with the separator, as assigned to each program's folder field.
		return tmp.getRoot().getPath() + File.separator;
	}

	private File file(String name, String data) throws Exception {
		// Writes the text with the platform's default charset and returns the file; read() decodes
		// the same way.
		return Files.write(new File(tmp.getRoot(), name).toPath(), data.getBytes()).toFile();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void generatePackageXMLListsTheMembersByName() throws Exception {
		// Only Foo.cls and Bar.trigger become members; the -meta.xml companion adds none, so
		// All.txt has two lines.
		file("Foo.cls", "");
		file("Foo.cls-meta.xml", "");
		file("Bar.trigger", "");
		GeneratePackageXMLFromFileName.folder = folder();
		GeneratePackageXMLFromFileName.main(null);
		String all = read(new File(tmp.getRoot(), "All.txt"));
		assertEquals(all, 2, all.split("\n").length);
		assertTrue(all, all.contains("\t<members>Foo</members>\n") && all.contains("\t<members>Bar</members>\n"));
	}

	@Test
	public void modifyUserProfileReplacesThePageAccesses() throws Exception {
		File f = file("A.profile", "<Profile><pageAccesses><apexPage>Old</apexPage></pageAccesses><userLicense>X</userLicense></Profile>");
		ModifyUserProfileXML.folder = folder();
		ModifyUserProfileXML.main(null);
		// The pageAccesses block is replaced by newContent and the rest of the profile is kept.
		assertEquals("<Profile>" + ModifyUserProfileXML.newContent + "<userLicense>X</userLicense></Profile>", read(f));
	}

	@Test
	public void removeIpRangeCutsTheBlocksAndSkipsProfilesWithout() throws Exception {
		// Every loginIpRanges block is cut; a profile with none is left as it was.
		File with = file("A.profile", "<Profile><loginIpRanges>1</loginIpRanges><loginIpRanges>2</loginIpRanges><x/></Profile>");
		File without = file("B.profile", "<Profile><x/></Profile>");
		RemoveIpRangeFromProfiles.folder = folder();
		RemoveIpRangeFromProfiles.main(null);
		assertEquals("<Profile><x/></Profile>", read(with));
		assertEquals("<Profile><x/></Profile>", read(without));
	}

	@Test
	public void replaceBlockSkipsTheExcludedProfiles() throws Exception {
		File a = file("A.profile", "<allowRead>false</allowRead>");
		File b = file("B.profile", "<allowRead>false</allowRead>");
		ReplaceBlockInProfiles.folder = folder();
		// Excluded by file name without extension; the static set is cleared after main so later
		// tests don't skip B.
		ReplaceBlockInProfiles.profilesToExclude.add("B");
		ReplaceBlockInProfiles.main(null);
		ReplaceBlockInProfiles.profilesToExclude.clear();
		assertEquals("<allowRead>true</allowRead>", read(a));
		assertEquals("<allowRead>false</allowRead>", read(b));
	}

	@Test
	public void addBlockGoesBeforeTheClosingTag() throws Exception {
		File f = file("A.profile", "<Profile><a/></Profile>\n");
		AddBlockToProfiles.folder = folder();
		// The block goes right before the closing tag, and the trailing newline stays.
		AddBlockToProfiles.block = "<b/>";
		AddBlockToProfiles.main(null);
		assertEquals("<Profile><a/><b/></Profile>\n", read(f));
	}

	@Test
	public void emptyRecycleBinEmptiesFullAndLastBatches() throws Exception {
		// The retry wait of the non-raw service is zeroed, as in the raw tests.
		ForceService.WAIT_SECONDS_BEFORE_RETRY = 0;
		ForceDelegate gate = ForceDelegate.login("src");
		List<AccountVO> accounts = new ArrayList<AccountVO>();
		for (int i = 0; i < 201; i++) {
			AccountVO vo = new AccountVO();
			vo.setName("Recycled " + i);
			accounts.add(vo);
		}
		List<String> ids = gate.createMultiple("account.insert", accounts);
		gate.delete(ids);
		// All 201 deleted ids go into extract1.csv under an Id header for EmptyRecycleBin to read
		// from the folder.
		file("extract1.csv", "Id\n" + String.join("\n", ids) + "\n");
		EmptyRecycleBin.folder = folder();
		EmptyRecycleBin.main(null);
		// queryAllMultiple also sees records in the recycle bin, so zero means every one was
		// purged.
		assertEquals(0, gate.queryAllMultiple("account.byName", new Object[] { "Recycled %" }).size());
	}
}
