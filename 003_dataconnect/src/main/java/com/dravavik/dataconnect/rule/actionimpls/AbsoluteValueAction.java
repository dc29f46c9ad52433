package com.dravavik.dataconnect.rule.actionimpls;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.RuleUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Replaces the value of a numeric field with its absolute value.
 */
public class AbsoluteValueAction implements Action {
	
  private static final Logger LOG = Logger.getLogger(AbsoluteValueAction.class);
  private static final int NUM_PARAMS = 1;
	private static final List<Metadata> generalDescription;
	private static final String label = "com.dravavik.dataconnect.action.absolutevalue";
	static {
		// One Field parameter at order zero. This list is static and shared by every instance and
		// checked by both validateParameters and validateMetadata, so it must not be changed per
		// instance.
		generalDescription = new ArrayList<Metadata>(NUM_PARAMS);
		generalDescription.add(new Metadata(0,ParameterType.Field));
	}
	private List<Metadata> metadataDescriptions;
  
	public AbsoluteValueAction() {
	  super();
	  LOG.trace("AbsoluteValueAction()");
	}
      
	/**
	 * Return internal product identifier
	 * @return Action Label Id
	 */
	public static String getLabel() {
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
	 * Perform queried action logic
	 * @param args - List<Parameter>
	 */
	public void run(List<Parameter> args) {  
      LOG.trace("run(List<Parameter> args");

      // Validation runs before get(0), so a short or mistyped argument list fails there rather
      // than here.
      RuleUtilities.validateParameters(args,this.getGeneralDescription());
      
      Field field = args.get(0).getValueAsField();
      // don't update fields if the row has been deleted
      if (field.isRowDeleted()) {
        return;
      }
      // ignore non-numeric fields
      if (field.getType() != Field.FieldType.Number) {
        return;
      }
      setAbsoluteValue(field);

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
	 * @param metadata List<Metadata>
	 */
	public void setMetatdataDescriptions(List<Metadata> metadata) {
    LOG.trace("setMetatdataDescriptions(List<Metadata> list)");
    this.metadataDescriptions = metadata;
	}
  
	// Set validity
  public boolean isValid() {
    LOG.trace("isValid()");
    boolean retc = false;

    // Validate general description.
    retc = RuleUtilities.validateMetadata(getMetadataDescriptions(),this.getGeneralDescription());

    return retc;
  }
  
	// Replace the field value with its absolute value
  private void setAbsoluteValue(Field field) {
    LOG.trace("setAbsoluteValue(Field field)");
    
    // A null number is left as it is. For example, -12.5 becomes 12.5 and -0.0 becomes 0.0.
    Double fieldVal = field.getAsNumber();
    if(fieldVal != null) {
      double absVal = Math.abs(fieldVal.doubleValue());
      field.setValue(new Double(absVal));
    }
   
    return;
  }
  /**
   *  This action only changes the value of a field within an existing row it does not add new rows in a table. 
   */
  @Override
  public boolean actionAddsRows() {
   
    // Returning false lets Rule also run this action on rows scheduled for addition after the
    // current row.
    return false;
  }
  	
}
