/*
 * Rewrites each profile file in a fixed folder in place, replacing every occurrence of blockFrom
 * with blockTo unless the file's base name is listed in profilesToExclude.
 */
package com.pellezo.util;

import com.lib.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReplaceBlockInProfiles {

	static String folder = "C:\\_Projects\\Salesforce\\ClientCo\\PartnerCo\\XY\\Ant\\1. xydev2 retrieve\\retrieveUnpackaged\\profiles\\";
	static String blockFrom = "<allowRead>false</allowRead>";
	static String blockTo = "<allowRead>true</allowRead>";
	/**
	 * Empty, so no file is skipped.
	 */
	static List<String> profilesToExclude = new ArrayList<String>();
	
	public static void main(String[] args) {
		for (File f : new File(folder).listFiles()) {
			// replace removes every ".profile" occurrence in the name, not only the suffix.
			String name = f.getName().replace(".profile", "");
			if (profilesToExclude.contains(name)) {
				continue;
			}
			String data = FileUtils.readFile(f, true);
			data = data.replace(blockFrom, blockTo);
			FileUtils.createFile(f, data);
		}
	}
	
}
