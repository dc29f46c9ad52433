package com.dravavik.dataconnect.rule.actionimpls;

import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.RuleUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Marks a row as deleted.
 */
public class RemoveAction implements Action {

	private static final Logger LOG = Logger.getLogger(RemoveAction.class);
    private static final int NUM_PARAMETERS = 1;
	private static final List<Metadata> generalDescription;
	private static final String label = "com.dravavik.dataconnect.action.delete";
   
	static {
        // The only parameter is the Row itself, at order zero.
        generalDescription = new ArrayList<Metadata>(NUM_PARAMETERS);
        // the row to remove
		generalDescription.add(new Metadata(0,ParameterType.Row));
	}

    private List<Metadata> metadataDescriptions = null;
  
	public RemoveAction() {
	  super();
	  LOG.trace("RemoveAction()");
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
	 * Perform queried action logic
	 * @param args - List<Parameter>
	 */
	public void run(List<Parameter> args) {  
      RuleUtilities.validateParameters(args,getGeneralDescription());
      Row row = args.get(0).getValueAsRow();
      // Rows are marked rather than removed; actions that check isRowDeleted then leave the row
      // alone.
      row.markDeleted();
      LOG.trace("run(List<Parameter> args)");
	}
  
	/**
	 * @return List<Metadata> - general description of parameters for display
	 */
	public List<Metadata> getGeneralDescription() {
      LOG.trace("getGeneralDescription())");
	  return generalDescription;
	}
  
	/**
	 * Return metadata description of parameters for this instance execution
	 * @return List<Metada> Description Metadata
	 */
	public List<Metadata> getMetadataDescriptions() {
      LOG.trace("getMetadataDescriptions())");
	  return metadataDescriptions;
	}
  
	/**
	 * Set the metadata description list for the given instance
	 * @param metadata List<Metadata>
	 */
	public void setMetatdataDescriptions(List<Metadata> metadata) {
      LOG.trace("setMetatdataDescriptions(List<Metadata> metadata)");      
	  metadataDescriptions = metadata;
	}
  

    public Properties getAsProperties(String prefix) {
        LOG.trace("getAsProperties(String prefix))");
        return null;
    }
  
    public Comparator setFromProperties(String prefix, Properties properties) {
        LOG.trace("setFromProperties(String prefix, Properties properties)");
        return null;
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
   
    // Returning false lets Rule also run this action on rows scheduled for addition after the
    // current row, so those rows are marked deleted too.
    return false;
  }
  	
}
