/*
 * Exchanges both the values and the declared types of two fields. run validates two Field
 * arguments and reads them by position. If the first field's row is deleted it returns at once.
 * Otherwise both values and types are read into locals before any setter runs, and then each field
 * is written with the other's pair.
 */
package com.dravavik.dataconnect.rule.actionimpls;

import com.dravavik.dataconnect.data.Field;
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

public class SwapAction implements Action {

	private static final Logger LOG = Logger.getLogger(SwapAction.class);

	private static final int NUM_PARAMS = 2;
	/**
	 * Shared static description with two Field positions, filled once by the static block.
	 */
	private static final List<Metadata> generalDescription = new ArrayList<Metadata>(NUM_PARAMS);
	private static final String label = "com.dravavik.dataconnect.action.swap"; 
	
	// Property Impl values
	private List<Metadata> metadataDescriptions;
	
	
	static {
		generalDescription.add(new Metadata(0, ParameterType.Field));
		generalDescription.add(new Metadata(1, ParameterType.Field));		
	}

	
	public SwapAction() {
		LOG.trace( "SwapAction()");
	}
	
	
	public final void run(List<Parameter> args) {
		LOG.trace( "run(List<Parameter> args)");
		
		RuleUtilities.validateParameters ( args, getGeneralDescription());
		Field f1 = args.get(0).getValueAsField();
		Field f2 = args.get(1).getValueAsField();
		// Only the first field's row-deleted flag is consulted; the second field's flag does not
		// stop the swap.
		if (f1.isRowDeleted()) return;
		swapFieldValues ( f1, f2);

	}
	
	public static String getLabel() {
		LOG.trace( "getLabel()");
		return label;
	}

	
	public final String getDisplayLabel() {
		LOG.trace( "getDisplayLabel()");
		return getLabel();
	}

	
	public List<Metadata> getGeneralDescription() {
		LOG.trace( "getGeneralDescription()");
		return generalDescription;
	}

	
	public List<Metadata> getMetadataDescriptions() {
		LOG.trace( "getGeneralDescription()");
		return metadataDescriptions;
	}

	
	public final void setMetatdataDescriptions(List<Metadata> metaData) {
		LOG.trace( "setMetatdataDescriptions(List<Metadata> list)");
		metadataDescriptions = metaData;
	}


	
	public Properties getAsProperties(String string) {
		LOG.trace( "getAsProperties(String string)");
		return null;
	}

	
	public final Comparator setFromProperties(String string, Properties properties) {
		LOG.trace( "setFromProperties(String string, Properties properties)");
		return null;
	}
	
		
	private void swapFieldValues ( Field f1, Field f2) {
		
		LOG.trace("swapFieldValues(Field field1, Field field2)");
		
		/*
		 * we are just copying the values from each field object to a temp.
		 * and then setting the other field with the matching value...
		 */

		Object value1 = f1.getValue();
		// All four reads happen before any write, because once f1.setValue runs, f1 no longer
		// holds the value that f2 must receive.
		Field.FieldType value1Type = f1.getType();
		
		Object value2 = f2.getValue();
		Field.FieldType value2Type = f2.getType();

		// the value is set before the type on each field
		f1.setValue(value2);
		// The type is swapped along with the value so each field's type matches its new content;
		// for example, f1 "abc" (String) and f2 42 (Number) end as f1 42 (Number) and f2 "abc"
		// (String).
		f1.setType(value2Type);
		f2.setValue(value1);
		f2.setType(value1Type);
	}


	public  boolean isValid() {
		LOG.trace( "isValid()");
		boolean retc = false;

		// Compares the metadata supplied through setMetatdataDescriptions with the static
		// two-field description.
		retc = RuleUtilities.validateMetadata( getMetadataDescriptions(), getGeneralDescription());

		return retc;

	}


	public  boolean actionAddsRows() {
		// The swap only changes existing fields and adds no rows.
		return false;
	}

}
