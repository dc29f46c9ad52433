/*
 * Sorts the rows of the work item's table by the REPORTED_PARTNER_ID field during execute; cleanUp
 * does nothing.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations;

import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class SortTableByOID implements Operation {
  private static final Logger LOG = Logger.getLogger(SortTableByOID.class);
  private Logger mfgLog = null;
  private final String fieldToSortBy = "REPORTED_PARTNER_ID";
  
  public SortTableByOID() {
    LOG.trace("SortTableByOID()");
  }

  public void execute(WorkItem workItem) {
    LOG.trace("execute(WorkItem workItem)");      
    mfgLog = (Logger) workItem.getProperty("mfgLogger");
    mfgLog.debug("Sorting the output on REPORTED_PARTNER_ID column");
    mfgLog.debug("--------------------------------------------------------------------------------");
    
    // A table named table must be present. The list from getRows is sorted in place, and because
    // Collections.sort is stable, rows with equal ids keep their order.
    List<Row> rows = workItem.getTable("table").getRows();
    Collections.sort(rows, new OidComparator()); 
  }

  public void cleanUp(WorkItem workItem) {
    LOG.trace("cleanUp(WorkItem workItem)");  
  }
  
  
  // Case-insensitive ordering on the partner id; missing values sort first.
  private class OidComparator implements Comparator<Row> {
    /**
     * Lower-casing before compareTo makes Ab and aa compare as ab and aa, so aa comes first.
     */
    public int compare(Row row1, Row row2) {  
      String oid = row1.getField(fieldToSortBy).getAsString();
      String oid1 = ( oid != null )? oid.toLowerCase() : "";
      oid = row2.getField(fieldToSortBy).getAsString();
      String oid2 = ( oid != null )? oid.toLowerCase() : "";
      return oid1.compareTo(oid2);
    }  
 } 
}
