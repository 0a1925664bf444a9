package com.pellezo.service;

import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RecordsParser {
	private String soql;
	private static Logger logger = Logger.getLogger(RecordsParser.class.getName());
	private SObject[] records;
	
	private List<Object> list = new ArrayList<Object>();
	
	public RecordsParser(SObject[] records, String soql) {
		this.records = records;
		this.soql = soql;
	}
	
	/**
	 * Parses all records passed in the constructor.
	 * @return Value Object Object List.
	 */
	public List<Object> parseRecords() {
		// Null records give an empty list. The list is a field, so a second call appends the same
		// records again.
		for (int i=0;records != null && i<records.length;i++) {
			String sfObjectName = records[i].getType();
			
			// Aggregate rows report their type as AggregateResult, so the object name is taken
			// from the SOQL FROM clause.
			if (sfObjectName.equalsIgnoreCase("AggregateResult")) {
				sfObjectName = fetchObjectNameFromSOQL();
			}
			
			RecordParser parser = new RecordParser(records[i], sfObjectName, this.soql);

			Object recordVO = parser.parseFields();
			list.add(recordVO);
		}
		return this.list;
	}
	
	/**
	 * When the aggregate results are returned, the XML element <type> tells that the
	 * returned entity is of type AggregateResult, but having separate objects within 
	 * one node is bad from contract's support viewpoint. Therefore, we extract the 
	 * SF Object from SOQL from clause and refurbish the entity 
	 * @return string value for entity object. e.g. Activity
	 */
	private String fetchObjectNameFromSOQL() {
		// Matches " from " in any case. For "select count(id) from Task group by x", the name
		// starts at i+6 and ends at the next space, giving "Task". With nothing after the name it
		// runs to the end.
		int i = soql.toLowerCase().indexOf(" from ");
		int j = soql.indexOf(" ",i+8);
		if (j == -1) {
			j = soql.length();
		}
		return soql.substring(i+6,j).trim();
	}
}
