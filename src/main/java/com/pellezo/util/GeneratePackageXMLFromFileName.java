package com.pellezo.util;

import com.lib.util.FileUtils;

import java.io.File;

public class GeneratePackageXMLFromFileName {

	static String folder = "C:\\Users\\devuser\\Desktop\\Workspace\\"+
	"PartnerTwo\\ClientGamma\\Ant\\"+
	"test retrieve\\retrieveUnpackaged\\classes\\";

	public static void main(String args[]){
		
		String data = "";
		File dir = new File(folder);
		for(File file : dir.listFiles()){
			String fileName = file.getName();
			// Names are cut at the first dot; Foo.cls-meta.xml is skipped, as Foo.cls gives Foo.
			if(fileName.endsWith("-meta.xml")) continue;
			int index = fileName.indexOf(".");
			fileName = fileName.substring(0,index == -1 ? fileName.length() : index);
			data = data + "\t<members>"+fileName+"</members>\n";
		}//for
		
		FileUtils.createFile(new File(folder+"All.txt"), data);
	}//main
	 
	
}//class
