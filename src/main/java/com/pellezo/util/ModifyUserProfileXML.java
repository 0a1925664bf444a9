/*
 * Rewrites every profile file in the folder in place, replacing its run of pageAccesses entries
 * with the fixed set in newContent. main walks the folder and hands each file to process, which
 * splices the text and then overwrites the file.
 */
package com.pellezo.util;

import com.lib.util.FileUtils;

import java.io.File;

public class ModifyUserProfileXML {

	static String folder = "C:\\_Projects\\Salesforce\\"+
			"PartnerTwo\\ClientDelta\\Ant\\"+
			"prod retrieve\\retrieveUnpackaged\\profiles\\";
	
	/**
	 * Six pageAccesses entries, each enabling one page, written into every profile.
	 */
	static String newContent = "<pageAccesses>\n"+
	"<apexPage>DisplayingFAQ</apexPage>\n"+
	"<enabled>true</enabled>\n"+
	"</pageAccesses>\n"+
	"<pageAccesses>\n"+
	"<apexPage>DisplayingInformational</apexPage>\n"+
	"<enabled>true</enabled>\n"+
	"</pageAccesses>\n"+
	"<pageAccesses>\n"+
	"<apexPage>DisplayingProcess</apexPage>\n"+
	"<enabled>true</enabled>\n"+
	"</pageAccesses>\n"+
	"<pageAccesses>\n"+
	"<apexPage>DisplayingProductOrFeature</apexPage>\n"+
	"<enabled>true</enabled>\n"+
	"</pageAccesses>\n"+
	"<pageAccesses>\n"+
	"<apexPage>DisplayingRole</apexPage>\n"+
	"<enabled>true</enabled>\n"+
	"</pageAccesses>\n"+
	"<pageAccesses>\n"+
	"<apexPage>DisplayingVideo</apexPage>\n"+
	"<enabled>true</enabled>\n"+
	"</pageAccesses>\n";
	
	public static void main(String args[]){
		File dir = new File(folder);
		for(File f : dir.listFiles()){
			process(f);
		}//for
	}//main
	
	private static void process(File f){
		String data = FileUtils.readFile(f, true);
		
		// Replace everything from the first <pageAccesses> up to <userLicense> with newContent
		int start = data.indexOf("<pageAccesses>",0);
		int end = data.indexOf("<userLicense>", 0);
		
		// Only the text before the first pageAccesses and from userLicense onward is kept, so any
		// other elements between them are dropped as well.
		data = data.substring(0, start) + newContent + data.substring(end);
		FileUtils.createFile(f, data);
	}//process
}//class
