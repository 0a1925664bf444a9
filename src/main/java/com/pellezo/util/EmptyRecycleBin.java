/*
 * Reads record ids from the first column of a CSV file, opens a ForceDelegate session, and empties
 * those records from the recycle bin in batches of 200.
 */
package com.pellezo.util;

import com.pellezo.service.ForceDelegate;
import com.lib.util.CSVUtils;

import java.util.ArrayList;
import java.util.List;

public class EmptyRecycleBin {

	static String folder = "C:\\_Projects\\Salesforce\\Part Time\\ClientBeta\\"+
	"Testing\\";

	public static void main(String[] args) {
		String filePath = folder+"extract1.csv";
		List<String[]> records = CSVUtils.readFile(filePath, true);
		ForceDelegate delegate = ForceDelegate.login("src");
		List<String> queryIds = new ArrayList<String>();
		for(String[] record : records){			
			queryIds.add(record[0]);
			if(queryIds.size() == 200){
				// A failed full batch is only printed, so the remaining batches still run.
				try{
					delegate.emptyRecycleBin(queryIds);
				}catch(Exception ex){
					System.out.println(ex.getMessage());
				}
				// Cleared after success or failure, so each id is sent once.
				queryIds.clear();
			}//if			
		}//for
		
		if(queryIds.size() > 0){
			// Remaining ids of the last, incomplete batch
			delegate.emptyRecycleBin(queryIds);	
		}
	}//main
}//class
