/*
 * Splits an SObject array into consecutive batches of at most size records. Callers loop on
 * hasNextBatch and call nextBatch, and the iterator tracks the last index it handed out. A null
 * array yields no batches.
 */
package com.pellezo.service.raw;

import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MyListIteratorRaw {
	private SObject[] records;
	private int size,lastProcessedIndex,currentBatchNumber,totalBatches;
	private static Logger logger=Logger.getLogger(MyListIteratorRaw.class.getName());
	public MyListIteratorRaw(SObject[] records,int size){
		this.records=records;
		this.size=size;
		this.lastProcessedIndex=-1;
		this.currentBatchNumber=0;
		if (records!=null){
			// Ceiling division, for example 5 records with size 2 gives 2 and then 3 for the
			// remainder.
			this.totalBatches=records.length/size;
			if (records.length%size>0) this.totalBatches++;

		}
	}
	public boolean hasNextBatch(){
		if (records==null) return false;
		if (lastProcessedIndex+1<records.length) return true;
		else return false;
	}

	/**
	 * The loop adds at least one record, then stops once size records are taken or the array ends.
	 * With 5 records and size 2 the batches are 2, 2 and 1.
	 */
	public SObject[] nextBatch(){
		if (records==null) return null;
		List<SObject> batch=new ArrayList<SObject>();
		int count=1;
		int i=lastProcessedIndex+1;
		do{
			
			batch.add(records[i++]);
			lastProcessedIndex=lastProcessedIndex+1;
			count++;	
		}while (count<=size && lastProcessedIndex+1!=records.length);
		currentBatchNumber++;
		SObject[] arr=new SObject[batch.size()];
		int j=0;
		for (SObject obj:batch) {
			arr[j++]=obj;
		}
	
		return arr;
	}
	public int getBatchNumber() {
		return currentBatchNumber;
	}
	public int getTotalBatches() {
		return totalBatches;
	}
	public String getBatchId(){
		return "#"+this.currentBatchNumber+"/"+this.totalBatches;
	}
	public static void main(String[] args){

	}

}
