/*
 * Holds one row of data as an ordered list of Fields, plus a deleted flag and a link to its Table.
 * Fields added through addField or setFields get a back-reference to this row, which
 * Field.markRowDeleted and isRowDeleted follow.
 */
package com.dravavik.dataconnect.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to model a single row of data.
 * 
 * 
 */
public class Row {
  private boolean deleted = false;
  private int rowNumber = -1;
  private Table containingTable;
  List<Field> fields = new ArrayList<Field>();

  /**
   * Constructor for Row
   * @param rowNumber the row's number
   */
  public Row(int rowNumber) {
    this.rowNumber = rowNumber;
  }
  
  public final Table getContainingTable() {
    return containingTable;
  }
  
  public final void setContainingTable(Table newContainingTable) {
    containingTable = newContainingTable;
  }
  
  public List<Field> getFields() {
    return fields;
  }

  /**
   * Appends to the current fields rather than replacing them.
   */
  public void setFields(List<Field> fields) {
    for(Field aField : fields) {
      addField(aField);
    }
  }

  public void addField(Field field) {
    field.setContainingRow(this);
    fields.add(field);
  }

  /**
   * With duplicate names the loop keeps the last match; it returns null if none match.
   */
  public Field getField(String name) {
    Field retc = null;
    for(Field aField : fields) {
      if(aField.getName().equals(name)) {
        retc = aField;
      }
    }
    return retc;
  }
  
  /**
   * Indexes by list order, not by each Field's own position value.
   */
  public Field getField(int position) {
    return fields.get(position);
  }
  
  public boolean isDeleted() {
    return deleted;
  }

  public void markDeleted() {
    deleted = true;
  }

  public int getRowNumber() {
    return rowNumber;
  }

  public void setRowNumber(int rowNumber) {
    this.rowNumber = rowNumber;
  }
}
