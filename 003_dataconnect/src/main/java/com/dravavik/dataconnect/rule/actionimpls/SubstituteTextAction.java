/*
 * Rewrites a field's value by regular-expression substitution. run checks its three arguments
 * against the static description: a pattern constant, a replacement constant, then the field. It
 * leaves fields on deleted rows untouched. Otherwise the field's value is rendered as text
 * according to its type, passed through String.replaceAll, converted back using the field's type
 * and format, and written into the field.
 */
package com.dravavik.dataconnect.rule.actionimpls;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Action;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.Constant;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.DateUtilities;
import com.dravavik.dataconnect.utilities.RuleUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SubstituteTextAction implements Action {

	private static final Logger LOG = Logger.getLogger(SubstituteTextAction.class);
	
	private static final int NUM_PARAMS = 3;
	/**
	 * Shared by every instance and filled once in the static block below; positions 0 and 1 must
	 * be constants and position 2 a field.
	 */
	private static final List<Metadata> generalDescription = new ArrayList<Metadata>(NUM_PARAMS);
	private static final String label = "com.dravavik.dataconnect.action.substitutetext"; 
	
	// Property Impl values
	private List<Metadata> metadataDescriptions;
	
	
	static {
		generalDescription.add(new Metadata(0, ParameterType.Constant));
		generalDescription.add(new Metadata(1, ParameterType.Constant));
		generalDescription.add(new Metadata(2, ParameterType.Field));
	}

	
	public SubstituteTextAction() {
		LOG.trace( "SubstituteTextAction()");
	}
	
	public void run ( List<Parameter> args) {
		LOG.trace( "run(List<Parameter> args)");
		
		// Validation comes before the positional get calls below, which rely on the order pattern,
		// replacement, field.
		RuleUtilities.validateParameters ( args, getGeneralDescription());
		
		Constant valToReplace = args.get(0).getValueAsConstant();
		Constant replaceWith = args.get(1).getValueAsConstant();
		Field f = args.get(2).getValueAsField();
		
		// A field on a deleted row is returned unchanged, so no conversion or type check happens
		// for it.
		if ( f.isRowDeleted()) return;
		substituteText ( valToReplace, replaceWith, f);
	}

	
	public static String getLabel() {
		LOG.trace( "getLabel()");
		return label;
	}

	
	public String getDisplayLabel() {
		LOG.trace( "getDisplayLabel()");
		return getLabel();
	}

	
	public List<Metadata> getGeneralDescription() {
		LOG.trace( "getGeneralDescription()");
		return generalDescription;
	}

	
	public List<Metadata> getMetadataDescriptions() {
		LOG.trace( "getMetadataDescriptions()");
		return metadataDescriptions;
	}

	
	public void setMetatdataDescriptions(List<Metadata> list) {
		LOG.trace( "setMetatdataDescriptions(List<Metadata> list)");
		metadataDescriptions = list;
	}


	
	public Properties getAsProperties(String string) {
		LOG.trace( "getAsProperties( String string)");
		return null;
	}

	
	public Comparator setFromProperties(String string, Properties properties) {
		LOG.trace("setFromProperties( String string,  Properties properties)");
		return null;
	}

	

	// the value to replace is treated as a regular expression
	private void substituteText (Constant valToReplace, Constant replaceWith, Field f) {
		String o = getFieldValueAsString (f);
		String strWhat = valToReplace.getValue();
		String strWith = replaceWith.getValue();
		// In the replacement, $ and \ are special to replaceAll; for example, text "ab-12" with
		// pattern "-\d+" and replacement "" becomes "ab".
		Constant tempC = new Constant ( -1, o.replaceAll(strWhat, strWith));
		// The substituted text is handed back with the field's own type and format, so the field
		// receives a converted value rather than the raw string.
		Object newVal = RuleUtilities.convertConstant ( f.getType(), f.getFormat(), tempC);
		f.setValue(newVal);
	}
		
	private String getFieldValueAsString ( Field field) {
		
		String retc = null;
				
		 // Only String, Number and Date fields are rendered; any other type throws
		 // IllegalArgumentException before the field is changed.
		 switch ( field.getType()) {
		 case String :
			 retc = field.getAsString();
			 break;
		 case Number : 
			 retc = field.getAsNumber().toString();
			 break;
		 case Date:
			 retc = getStringFromDateField( field);
			 break;
		 default:
			 String msg = "Invalid Field Type: " + field.getType()+ " for  SubstituteTextAction";
	 		 LOG.error( msg);		 		 		 		
	 		 throw new IllegalArgumentException( msg);
		 }

		return retc;
		
	}

	
	private String getStringFromDateField( Field f) {
		String retc = null;
		
		// The date is rendered in the field's own format, so the pattern must match that text, and
		// the same format is passed again when the result is converted back.
		retc = DateUtilities.getDateString( f.getAsDate(), f.getFormat());
				
		return retc;
	}
	
	
	public boolean isValid() {
		LOG.trace( "isValid()");
		boolean retc = false;

		// metadataDescriptions stays null until setMetatdataDescriptions is called.
		retc = RuleUtilities.validateMetadata( getMetadataDescriptions(), getGeneralDescription());

		return retc;

	}


	public boolean actionAddsRows() {
		// The action edits an existing field in place and never creates rows.
		return false;
	}

	

}
