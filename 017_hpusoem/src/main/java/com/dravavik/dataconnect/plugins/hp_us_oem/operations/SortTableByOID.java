/*
 * Reorders the rows of the work item's "table" by the SELL_FROM_ID field, compared without regard
 * to case, during execute, while cleanUp does nothing. The row list is sorted in place by a
 * comparator that reads the field from each row.
 */
package com.dravavik.dataconnect.plugins.hp_us_oem.operations;

import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sorts the rows of the resulting table by the SELL_FROM_ID column (case-insensitive),
 * so that the records are written to the output file in that order.
 */
public class SortTableByOID implements Operation {
	private static final Logger LOG = Logger.getLogger(SortTableByOID.class);
	
	private Logger mfgLog = null;
	private final String fieldToSortBy = "SELL_FROM_ID";

	public SortTableByOID() {
		LOG.trace("SortTableByOID()");
	}

	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem workItem)");

		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Sorting the output on SELL_BY_OID column");
		mfgLog.debug("--------------------------------------------------------------------------------");

		List<Row> rows = workItem.getTable("table").getRows();
		// Collections.sort is stable, so rows whose keys match after lowercasing keep their
		// earlier relative order.
		Collections.sort(rows, new OidComparator());
	}

	public void cleanUp(WorkItem workItem) {
		LOG.trace("cleanUp(WorkItem workItem)");
		// No post job activities necessary.
	}
	
	private class OidComparator implements Comparator<Row> {
		public int compare(Row row1, Row row2) {
			String oid = row1.getField(fieldToSortBy).getAsString();
			// A null value becomes the empty string, so such rows sort before any non-empty key;
			// e.g. "b1", null, "A2" sort as null, "A2", "b1".
			final String string1 = oid != null ? oid.toLowerCase() : ""; 
			oid = row2.getField(fieldToSortBy).getAsString();
			final String string2 = oid != null ? oid.toLowerCase() : ""; 
			return string1.compareTo(string2);
		}
	}

}
