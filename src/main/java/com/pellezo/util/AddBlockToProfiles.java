/*
 * Rewrites every file in the profiles folder in place, inserting block just before each closing
 * Profile tag.
 */
package com.pellezo.util;

import com.lib.util.FileUtils;

import java.io.File;

public class AddBlockToProfiles {

	static String folder = "C:\\_Projects\\Salesforce\\"+
			"PartnerOne\\ClientAlpha\\OV\\"+
			"Ant\\1. ovdev2 retrieve\\"+
			"retrieveUnpackaged\\profiles\\";

	static String block = "";
	
	public static void main(String[] args) {
		for(File file : new File(folder).listFiles()){
			// Each file is read whole and then overwritten with the replaced text.
			FileUtils.createFile(file, FileUtils.readFile(file, true).replace("</Profile>", block + "</Profile>"));
		}//for
	}//main
}//class
