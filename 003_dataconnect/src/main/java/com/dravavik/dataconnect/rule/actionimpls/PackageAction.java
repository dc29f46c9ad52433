package com.dravavik.dataconnect.rule.actionimpls;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.RuleUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Splits a delimited list of part numbers into one row per part.
 */
public class PackageAction implements Action {
  
  private static final Logger LOG = Logger.getLogger(PackageAction.class);

  private static final int NUM_PARAMS = 4;
  private static final List<Metadata> generalDescription;
  private static final String label = "com.dravavik.dataconnect.action.package";

  static {
    // Four parameters: list field, delimiter, part number field and quantity field. The delimiter
    // values are regular expressions because they go to String.split; the pipe is escaped since a
    // bare "|" would match the empty string.
    generalDescription = new ArrayList<Metadata>(NUM_PARAMS);
    generalDescription.add(new Metadata(0,ParameterType.Field)); // Delimited List
    // regex's for each delimiters
    HashMap<String, String> values = new HashMap<String, String>();
    values.put("TAB", "\t");
    values.put("PIPE", "\\|");
    values.put("COMMA", ",");
    generalDescription.add(new Metadata(1,ParameterType.ConstrainedConstant, values)); // Delimiter
    generalDescription.add(new Metadata(2,ParameterType.Field)); // Part Number
    generalDescription.add(new Metadata(3,ParameterType.Field)); // Quantity
  }

  private List<Metadata> metadataDescriptions;
  
  public PackageAction() {
    super();
    LOG.trace("PackageAction()");
  }

  /**
   * Perform queried action logic
   * @param args - List<Parameter>
   */
  public void run( List<Parameter> args ) {	    
    
    LOG.trace("run(<Parameter> args)");
    
    // Do error checking of parameters.
    RuleUtilities.validateParameters(args,this.getGeneralDescription());
    
    Field packageListField = args.get(0).getValueAsField();
    // don't update fields if the row has been deleted
    if (packageListField.isRowDeleted()) {
      return;
    }
    // The constant is converted to a String with no format.
    String delimiter = (String)RuleUtilities.convertConstant(Field.FieldType.String, null, args.get(1).getValueAsConstant());
    Field singlePartNumberField = args.get(2).getValueAsField();
    Field quantityField = args.get(3).getValueAsField();
    
    createPackageRecords(packageListField,delimiter,singlePartNumberField,quantityField);
  }
  
  // Set validity
  public boolean isValid() {
    
    LOG.trace("isValid()");
    boolean retc = false;

    // Validate general description.
    retc = RuleUtilities.validateMetadata(getMetadataDescriptions(),this.getGeneralDescription());

    return retc;
  }
  
  /**
   * Return internal product identifier
   * @return Action Label Id
   */
  public static String getLabel() {
    
    LOG.trace("getLabel()");
    return label;	
  }
  
  /**
   * Return user Readable Label for screen display usage
   * @return Action Label 	 */
  public String getDisplayLabel() {
    
    LOG.trace("getDisplayLabel()");
    return getLabel();
  }  
  
  /**
   * @return List<Metadata> - general description of parameters for display
   */
  public List<Metadata> getGeneralDescription() {
    
    LOG.trace("getGeneralDescription()");
    return generalDescription;
  }
  
  /**
   * Return metadata description of parameters for this instance execution
   * @return List<Metada> Description Metadata
   */
  public List<Metadata> getMetadataDescriptions() {
    
    LOG.trace("getMetadataDescriptions()");
    return metadataDescriptions;
  }
  
  /**
   * Set the metadata description list for the given instance
   * @param metaData List<Metadata>
   */
  public void setMetatdataDescriptions(List<Metadata> metaData) {
    
    LOG.trace("setMetatdataDescriptions(List<Metadata> metaData)");
    this.metadataDescriptions = metaData;
  }
  
  /**
   * Break up the delimited field into single line items
   */
  public void createPackageRecords(Field packageListField, String delimiter, Field singlePartNumberField, Field quantityField) {
    
    Row rowTemplate = packageListField.getContainingRow();
    // The row must belong to a table, because the new rows are inserted into it.
    Table table = rowTemplate.getContainingTable();
    // Validation runs before anything is inserted, so a bad list or quantity leaves the table
    // untouched.
    this.validate(packageListField, quantityField, delimiter);
    
    // Validation has already made the quantity non-null and equal to the part count, so a quantity
    // of 1 means a single part and the row is kept as it is.
    if (quantityField.getAsNumber().doubleValue() == 1) {
      return;
    }
    
    // For example, "A|B|C" with PIPE gives three parts and requires a quantity of 3. Java's split
    // drops trailing empty strings, so "A|B|" gives only two.
    String[] allParts = packageListField.getAsString().split(delimiter);
    int position = rowTemplate.getRowNumber(); // this is the start position (zero based) of where to insert the new rows
    // create new rows from the current row(rowTemplate) for each package part in the packageListField 
    for (int i=0;i<allParts.length;i++) {
      Row newRow = RuleUtilities.copyRow(rowTemplate);
      Field quantity = newRow.getField(quantityField.getName());
      quantity.setValue(new Double(1));
      Field partNum= newRow.getField(singlePartNumberField.getName());
      partNum.setValue(allParts[i]);
      // The position advances after each insert, so the new rows keep the order of the list.
      table.insertRow(position++, newRow);
    }
    // delete the rowTemplate since its replaced by all the single line rows we created above.
    rowTemplate.markDeleted();
  }

  /**
   * These are the validations for the add package rows
   * @param packageListField
   * @param quantityField
   * @param delimiter
   */
  private void validate(Field packageListField, Field quantityField, String delimiter) {
    String[] allParts = null;
    // Three failures are rejected: an empty delimiter, an empty list, and a quantity that is null
    // or differs from the part count.
    if ((delimiter == null) || (delimiter.equals(""))) {
      String msg = "Delimiter must be populated for a package action\n";
      LOG.error(msg);
      throw new ChainOfCommandException(msg);
    }
    
    if ((packageListField.getAsString() == null) || (packageListField.getAsString().equals(""))) {
      String msg = "Delimited List Field must be populated for a package action\n";
      LOG.error(msg);
      throw new ChainOfCommandException(msg);
    }
    
    allParts = packageListField.getAsString().split(delimiter);
    
    if ((quantityField.getAsNumber() == null) || (quantityField.getAsNumber().doubleValue() != allParts.length)) {
      // Tells apart a delimiter missing from the string and a count mismatch. The delimiter is
      // already a regex, so it is used unquoted. Row numbers in messages are one-based.
      String delimPattern = ".*" + delimiter + ".*";
      if (! Pattern.matches(delimPattern, packageListField.getAsString())) {
        String msg = "The Delimiter defined for the part numbers can not be found " +
                     "in the string: " + packageListField.getAsString() + 
                     " in row " + (packageListField.getContainingRow().getRowNumber() + 1);
        LOG.error(msg);
        throw new ChainOfCommandException(msg);
      } else {
        String msg = "The number of part numbers in the field " +
                     packageListField.getName() + " is not equal to the value in the quantity field " +
                     quantityField.getName() + " on row " + 
                     (packageListField.getContainingRow().getRowNumber() + 1) + 
                     " of the input data.\n";
        LOG.error(msg);
        throw new ChainOfCommandException(msg);
      }
    }
  }
  
  /**
   * This action adds new rows to the table.
   */
  @Override
  public boolean actionAddsRows() {
   
    // Returning true keeps Rule from re-running this action on rows scheduled after the current
    // row.
    return true;
  }

}
