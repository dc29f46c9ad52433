/*
 * Sorts the rows of the work item's main table by their RESELLER_NUMBER field during execute,
 * comparing lowercased text; cleanUp does nothing. The list returned by getRows is sorted in
 * place.
 */
package com.dravavik.dataconnect.plugins.hp_lar_inv.operations;

import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sorts the rows of the main table by reseller number, ignoring case.
 */
public class SortTableByOID  implements Operation {
	private static final Logger LOG = Logger.getLogger(SortTableByOID.class);
	private Logger mfgLog = null;
	private final String fieldToSortBy = "RESELLER_NUMBER";

	public SortTableByOID() {
		LOG.trace("SortTableByOID()");
	}

	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem workItem)");
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Sorting the output on RESLLER_NUMBER column");
		mfgLog.debug("--------------------------------------------------------------------------------");
		List<Row> rows = workItem.getTable("table").getRows();
		// Collections.sort is stable, so rows with equal keys keep their earlier order.
		Collections.sort(rows, new OidComparator());

	}
	
	private class OidComparator implements Comparator<Row>
	{
		
		public int compare(Row row1, Row row2)
		{
			String oid = row1.getField(fieldToSortBy).getAsString();
			// A null value counts as an empty string, so it sorts before any non-empty value; e.g.
			// "abc" and "ABD" compare as "abc" and "abd", giving a negative result.
			String oid1 = oid != null ? oid.toLowerCase() : "";
			oid = row2.getField(fieldToSortBy).getAsString();
			String oid2 = oid != null ? oid.toLowerCase() : "";
			return oid1.compareTo(oid2);
		}
	}

	public void cleanUp(WorkItem workItem) {
		LOG.trace("cleanUp(WorkItem workItem)");

	}

}
