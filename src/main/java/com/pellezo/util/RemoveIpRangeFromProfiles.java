/*
 * Strips the login IP range section from each profile file in a fixed folder, rewriting the file
 * in place.
 */
package com.pellezo.util;

import com.lib.util.FileUtils;

import java.io.File;

public class RemoveIpRangeFromProfiles {

	static String folder = "C:\\_Projects\\Salesforce\\ClientCo\\PartnerCo\\Team\\Clone Sweeper Redesign\\Ant\\Delivery Package\\deploy\\profiles\\";
	
	public static void main(String[] args) {
		for (File f : new File(folder).listFiles()) {
			String data = FileUtils.readFile(f, true);
			int i = data.indexOf("<loginIpRanges>");
			if (i == -1) {
				continue;
			}
			int j = data.lastIndexOf("</loginIpRanges>");
			// 16 is the length of "</loginIpRanges>"
			String newData = data.substring(0, i) + data.substring(j + 16);
			FileUtils.createFile(f, newData);
		}

	}

}
