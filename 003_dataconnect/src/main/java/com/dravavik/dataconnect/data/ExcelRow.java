package com.dravavik.dataconnect.data;

import org.apache.log4j.Logger;

/**
 * Models a row (or collection of Fields) in an Excel spreadsheet.  Contains
 * additional information specific to Excel spreadsheets.
 *
 */
public class ExcelRow extends Row {

  private final Logger LOG = Logger.getLogger(ExcelRow.class);
  private String sheetName;
    
  /**
   * Constructor for ExcelRow, a subclass of Row
   * @param rowNumber the row number of the object
   */
  public ExcelRow(int rowNumber) {
    // The sheet name stays null until setSheetName is called.
    super(rowNumber);
    LOG.trace("ExcelRow(int rowNumber)");
  }
  
  /**
   * Constructor for ExcelRow, a subclass of Row
   * @param rowNumber the row number of the object
   * @param sheetName the sheet's name
   */
  public ExcelRow(int rowNumber, String sheetName) {
    super(rowNumber);
    LOG.trace("ExcelRow(int rowNumber, String sheetName)");
    // The sheet name is not checked and may be null.
    this.sheetName = sheetName;
  }
  
  /**
   * The name of the sheet in which the row exists (in the workbook)
   * @return the sheet name
   */
  public final String getSheetName() {
    return sheetName;
  }
  
  /**
   * Sets the sheet name for this row
   * @param newSheetName the new name of the sheet
   */
  public final void setSheetName(String newSheetName) {
    sheetName = newSheetName;
  }
  
}
