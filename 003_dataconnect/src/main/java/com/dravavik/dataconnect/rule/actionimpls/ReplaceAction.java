package com.dravavik.dataconnect.rule.actionimpls;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.Constant;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.RuleUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Replaces the value of a field with a constant.
 */
public class ReplaceAction implements Action {

	private static final Logger LOG = Logger.getLogger(ReplaceAction.class);
    private static final int NUM_PARAMS = 2;
	private static final List<Metadata> generalDescription;
	private static final String label = "com.dravavik.dataconnect.action.replace";
    
	static {
        // The field is at order zero and the typed constant at order one; validation of both the
        // arguments and the metadata checks against this list.
        generalDescription = new ArrayList<Metadata>(NUM_PARAMS);
        // the field whose value is replaced
		generalDescription.add(new Metadata(0,ParameterType.Field));
        // the typed in constant to put in the field
		generalDescription.add(new Metadata(1,ParameterType.Constant));
	}

    private List<Metadata> metadataDescriptions;
  
	public ReplaceAction() {
	  super();
	  LOG.trace("ReplaceAction()");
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
	public final String getDisplayLabel() {
        LOG.trace("getDisplayLabel()");
		return getLabel();
	}


  
	/**
	 * Perform queried action logic
	 * @param args - List<Parameter>
	 */
	public final void run(List<Parameter> args) {  
      LOG.trace("run(List<Parameter> args)");
    	  
      RuleUtilities.validateParameters(args,this.getGeneralDescription());
      
      Field field = args.get(0).getValueAsField();
      Constant myConst = args.get(1).getValueAsConstant();
      
      // don't update fields if the row has been deleted
      if (field.isRowDeleted()) {
        return;
      }
      
      replaceFieldValue(field, myConst);

	}
  
	/**
	 * @return List<Metadata> - general description of parameters for display
	 */
	public final List<Metadata> getGeneralDescription() {
      LOG.trace("getGeneralDescription()");
	  return generalDescription;
	}
  
	/**
	 * Return metadata description of parameters for this instance execution
	 * @return List<Metada> Description Metadata
	 */
	public final List<Metadata> getMetadataDescriptions() {
      LOG.trace("getMetadataDescriptions()");
	  return metadataDescriptions;
	}
  
	/**
	 * Set the metadata description list for the given instance
	 * @param metadata List<Metadata>
	 */
	public final void setMetatdataDescriptions(List<Metadata> metadata) {
      LOG.trace("setMetatdataDescriptions(List<Metadata> metadata)");
	  metadataDescriptions = metadata;
	}
  

    public final Properties getAsProperties(String prefix) {
        LOG.trace("getAsProperties(String string)");
        return null;
    }
  
    public final Comparator setFromProperties(String prefix, Properties properties) {
        LOG.trace("setFromProperties(String string, Properties properties)");
        return null;
    }

	/**
	 * Converts the constant using the field's own type and format. Each cast must match what
	 * convertConstant returns for that type: String, Double or Date. Any other field type raises
	 * IllegalArgumentException.
	 */
	private void replaceFieldValue(Field field, Constant myConst) {
    switch (field.getType()) {
    case String:
      field.setValue((String) RuleUtilities.convertConstant(field.getType(), field.getFormat(), myConst));
      break;
    case Number:
      field.setValue((Double) RuleUtilities.convertConstant(field.getType(), field.getFormat(), myConst));
      break;
    case Date:
      field.setValue((Date) RuleUtilities.convertConstant(field.getType(), field.getFormat(), myConst));
      break;
    default:
      String msg = "Invalid Field Type: " + field.getType() + " for Replace Action";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }
  }
	
  // Set validity
  public boolean isValid() {
	LOG.trace("isValid()");
	boolean retc = false;
		
	// Validate general description.
	retc = RuleUtilities.validateMetadata(getMetadataDescriptions(),this.getGeneralDescription());
		
	return retc;
  }
  
  @Override
  public boolean actionAddsRows() {
   
    // Returning false lets Rule also apply the replacement to rows scheduled for addition after
    // the current row.
    return false;
  }
  	
}
