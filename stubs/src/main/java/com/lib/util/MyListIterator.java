// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out consecutive slices of the list, each holding at most size elements, the same way
 * com.pellezo.service.raw.MyListIteratorRaw slices an array. A null list gives no batches; size
 * must be positive.
 */
public class MyListIterator {
	private List<?> list;
	private int size;
	private int lastProcessedIndex = -1;
	private int currentBatchNumber = 0;
	private int totalBatches = 0;

	public MyListIterator(List<?> list, int size) {
		this.list = list;
		this.size = size;
		if (list != null) {
			this.totalBatches = list.size() / size;
			if (list.size() % size > 0) {
				this.totalBatches++;
			}
		}
	}

	public boolean hasNextBatch() {
		return list != null && lastProcessedIndex + 1 < list.size();
	}

	/**
	 * The next slice as a new list; call only while hasNextBatch is true (null for a null list,
	 * empty once exhausted).
	 */
	public List<Object> nextBatch() {
		if (list == null) {
			return null;
		}
		int from = lastProcessedIndex + 1;
		int to = Math.min(from + size, list.size());
		List<Object> batch = new ArrayList<Object>(list.subList(from, to));
		lastProcessedIndex = to - 1;
		currentBatchNumber++;
		return batch;
	}

	public String getBatchId() {
		return "#" + this.currentBatchNumber + "/" + this.totalBatches;
	}
}
