/*
 * Checks every row of the work item's table against the manufacturer's configured fields, and
 * fails the chain when a required field is absent, null or, for String fields, empty. Errors from
 * all rows are collected in userErrorMessages before one ChainOfCommandException is thrown, so the
 * manufacturer log lists every missing field at once. The extract type read at the start of
 * execute decides whether messages name the Excel sheet.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.ExcelRow;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This Operation looks for Required Fields and checks that they are present with a non null value,
 * and a non empty value for String fields.
 * If any required fields fail this check it throws a ChainOfCommandException.
 * 
 */
public class RequiredFieldValidator implements Operation{
   
   private static final Logger   LOG = Logger.getLogger(RequiredFieldValidator.class);
   
   private static final String newline = System.getProperty("line.separator");
   
   /**
    * Grows across every row and field of a run; nothing here clears it between execute calls.
    */
   private StringBuffer userErrorMessages = new StringBuffer("");
   private Logger mfgLog = null;
   /**
    * Set in execute before any message is built; appendErrorMessage reads it.
    */
   private String extractType = null;
   
   public RequiredFieldValidator(){
      LOG.trace("RequiredFieldValidator()");
   }
   
   public void execute(WorkItem workItem){
      LOG.trace("execute(WorkItem workItem)");
      mfgLog = (Logger) workItem.getProperty("mfgLogger");
      mfgLog.debug("Running the Required Field Validations");
      mfgLog.debug("--------------------------------------------------------------------------------");
      extractType = workItem.getString("dataconnect.extract.type");
      Table dataTable = workItem.getTable("table");
      // The configured list decides which names are required; each row is searched by name, so a
      // row without that field counts as missing.
      List<Field> defaultFields = ConfigurationManager.getInstance().getFields(workItem.getString("manufacturerId"));
      for(Row row:dataTable.getRows()){
         for(Field field : defaultFields){
            if(field.isRequired()){
               Field dataField = row.getField(field.getName());
               if(dataField == null){
                  // The row has no such field, so the configured field is reported, and its row
                  // number comes from that field's own containing row.
                  appendErrorMessage(field);
               }
               else{
                  validateField(dataField);
               }
            }           
         }
      }
      if(userErrorMessages.length() > 0){
         String msg = "One or more Required Fields are not populated.";
         LOG.error(msg);
         mfgLog.error(userErrorMessages.toString());
         throw new ChainOfCommandException(msg);
      }
   }
   
   public void cleanUp(WorkItem workItem){
      LOG.trace("cleanUp(WorkItem workItem)");  
   }
   
   private void validateField(Field field){
      LOG.trace("validateField(Field field)");
      Object fieldValue = field.getValue();
      if(fieldValue == null){
         appendErrorMessage(field);
         return;
      }
      // Only String fields get the emptiness check; other types pass once their value is not null.
      if(field.getType() == Field.FieldType.String){
         if(((String) fieldValue).length() < 1)appendErrorMessage(field);
      }
   }
   
   private void appendErrorMessage(Field field){
      LOG.trace("appendErrorMessage(Field field)");
      // Excel extracts also name the sheet, taken by casting the containing row to ExcelRow.
      if(extractType.equalsIgnoreCase("Excel")){
         String sheetName = ((ExcelRow) field.getContainingRow()).getSheetName();
         // Row numbers are shown one-based: a getRowNumber of 0 is reported as row 1. Each message
         // ends with a line separator.
         userErrorMessages.append(field.getName() + " in row " + (field.getContainingRow().getRowNumber()+1) + " of sheet "+ sheetName + " must be populated." + newline);
      }
      else{
         userErrorMessages.append(field.getName() + " in row " + (field.getContainingRow().getRowNumber()+1) + " must be populated." + newline);
      }
      
   }

}
