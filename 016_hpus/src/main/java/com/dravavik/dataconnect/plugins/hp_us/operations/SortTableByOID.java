/*
 * Sorts the rows of the work item's "table" in place, ascending by the SELL_FROM_ID field, with
 * letter case ignored and null values treated as empty. execute reads the per-run logger from the
 * work item and then sorts the list returned by getRows with the inner comparator.
 */
package com.dravavik.dataconnect.plugins.hp_us.operations;

import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class sorts the table by the 'SELL_FROM_ID' Column (OID) in ascending
 * order.
 */
public class SortTableByOID implements Operation
{

    private static final Logger LOG = Logger.getLogger(SortTableByOID.class);

    private Logger mfgLog = null;

    private final String fieldToSortBy = "SELL_FROM_ID";

    /**
     * Constructor
     */
    public SortTableByOID()
    {
        LOG.trace("SortTableByOID()");
    }

    /**
     * Sorts the table by the OID
     */
    @SuppressWarnings("unchecked")
    public void execute(WorkItem workItem)
    {
        LOG.trace("execute(WorkItem workItem)");

        // The work item must carry a Logger under "mfgLogger" before execute runs.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");

        mfgLog.debug("Sorting the output on SELL_BY_OID column");
        mfgLog.debug("--------------------------------------------------------------------------------");

        List<Row> rows = workItem.getTable("table").getRows();

        // Collections.sort is stable, so rows with equal OIDs keep their existing relative order.
        Collections.sort(rows, new OidComparator());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dravavik.dataconnect.operation.Operation#cleanUp(com.dravavik.dataconnect
     * .operation.WorkItem)
     */
    public void cleanUp(WorkItem workItem)
    {
        LOG.trace("cleanUp(WorkItem workItem)");
    }

    private class OidComparator implements Comparator<Row>
    {

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Row row1, Row row2)
        {
            String oid = row1.getField(fieldToSortBy).getAsString();
            // A null OID becomes "", which sorts before any non-empty value: null against "B12"
            // gives "" against "b12", a negative result.
            String oid1 = (oid != null) ? oid.toLowerCase() : "";

            oid = row2.getField(fieldToSortBy).getAsString();
            String oid2 = (oid != null) ? oid.toLowerCase() : "";

            // Comparison is lexicographic by character, so "10" sorts before "9".
            return oid1.compareTo(oid2);
        }

    }
}
