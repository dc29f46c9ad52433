package com.dravavik.dataconnect.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class is used to model multiple Row instances of data.
 * 
 * A Table is a collection of Rows.
 * 
 */
public class Table {
	
  private List<Row> rows = new ArrayList<Row>();
  /**
   * Insertion order is kept. Scheduling the same row again keeps its first place in the order but
   * takes the latest position.
   */
  private LinkedHashMap<Row,Integer> rowsToInsert = new LinkedHashMap<Row, Integer>();

  public List<Row> getRows() {
    return rows;
  }
  
  public void setRows(List<Row> rows) {
    for(Row aRow : rows) {
      addRow(aRow);
    }
  }
  
  public List<Row> getRowsScheduledForAddition(int rowNumber) {
    List<Row> retc = new ArrayList<Row>();
    Iterator<Row> rowsToInsertIter = rowsToInsert.keySet().iterator();
    while(rowsToInsertIter.hasNext()) {
      Row myRow = rowsToInsertIter.next();
      // Matches a scheduled row by its own row number, not by the position it was scheduled at.
      if(myRow.getRowNumber() == rowNumber && !myRow.isDeleted()) {
        retc.add(myRow);
      }
    }
    return retc;
  }
  
  public void addRow(Row row) {
    row.setContainingTable(this);
	rows.add(row);
  }
  
  public Row getRow(int rowNumber) {
    // The index is the list position, not Row.getRowNumber().
    return rows.get(rowNumber);
  }
  
  /**
   * The method removes rows that are marked as deleted from the collection of
   * this Table's Rows.  Any Rows marked as deleted continue to remain deleted.
   * @return number of rows removed
   */
  public int removeDeletedRows() {
	  List<Row> rowsToDelete = new ArrayList<Row>(); 
	  for(Row row : this.rows) {
		  if(row.isDeleted()) {
			  rowsToDelete.add(row);
		  }
	  }
	  
	  this.rows.removeAll(rowsToDelete);
	  return rowsToDelete.size();
  }
  
  /**
   * Add the row to the list of rows to be later inserted.  This method
   * does not actually add the row to the collection of Rows.  That is done
   * by the insertNewRows() method.
   * @param position the position the row needs to be inserted into
   * @param row the row to insert
   */
  public void insertRow(int position, Row row) {
	  this.rowsToInsert.put(row, Integer.valueOf(position));
  }
  
  /**
   * Inserts the new rows (added by calls to the insertRow(int, Row) method
   * calls) into the collection of rows.
   * @return the number of inserted rows
   * @see com.dravavik.dataconnect.data.Table#insertRow(int, com.dravavik.dataconnect.data.Row)
   */
  public int insertNewRows() {
	  Iterator<Row> rowsToInsertIter = rowsToInsert.keySet().iterator();
	  Row row = null;
	  int position = 0;
	  int rowsInserted = 0;
	  while(rowsToInsertIter.hasNext()) {
		  row = rowsToInsertIter.next();
		  // Positions are applied in scheduling order against the growing list, so earlier inserts
		  // shift later ones. Example: [A,B] with X scheduled at 1, then Y at 1, becomes
		  // [A,Y,X,B]. A position past the end appends.
		  position = rowsToInsert.get(row).intValue();
		  if (position <= rows.size())
			  rows.add(position, row);
		  else
			  rows.add(row);
		  rowsInserted++;
	  }
	  // Cleared so that a second call inserts nothing.
	  this.rowsToInsert.clear();
	  return rowsInserted;
  }
}
