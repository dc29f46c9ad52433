/*
 * Decides whether a field's value, rendered as text, contains a constant's text. run validates a
 * field argument followed by a constant and passes both to fieldContains. That method renders the
 * value by field type: String as is, Number by toString, Date through the field's format pattern.
 * Null values become empty strings. Unless the per-instance case flag (default false) is set, both
 * strings are upper-cased before String.contains decides the result.
 */
package com.dravavik.dataconnect.rule.comparatorimpls;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.Constant;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.DateUtilities;
import com.dravavik.dataconnect.utilities.RuleUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ContainsComparator implements Comparator {

	private static final Logger LOG = 
		Logger.getLogger( ContainsComparator.class);
	
	private static final int NUM_PARAMETERS = 2;
	
	/**
	 * Static and shared by all instances; position 0 must be a field and position 1 a constant.
	 */
	private static final List<Metadata> generalDescription =
		new ArrayList<Metadata>( NUM_PARAMETERS);
	
	// Label that refers to this Comparator
	private static final String label = "com.dravavik.dataconnect.comparator.contains";
	
	// Property Impl values
	private boolean isCaseSensitive = false;
	private List<Metadata> metadataDescription;
	
	
	
	static {
		generalDescription.add( new Metadata( 0, ParameterType.Field));
		generalDescription.add( new Metadata( 1, ParameterType.Constant));		
	}
	
	public ContainsComparator() {
		LOG.trace( "ContainsComparator()");
	}
	
	/**
	 * The flag is read on each later run call, so it changes only comparisons made after it is
	 * set.
	 */
	public void setCaseSensitive ( boolean val) {
		isCaseSensitive = val;
	}
	

	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}


	
	public final boolean run(List<Parameter> args) {
		LOG.trace( "run(List<Parameter> args)");
		
		RuleUtilities.validateParameters( args, getGeneralDescription());
		
		// Arguments are read by position after validation, field first, then constant.
		Field myField = args.get(0).getValueAsField();
		Constant myConst = args.get(1).getValueAsConstant();
		return fieldContains ( myField, myConst);
	}
	
	
	public static String getLabel() {
		LOG.trace( "getLabel()");
		return label;
	}

	
	public final String getDisplayLabel() {
		// final so this method cannot be overridden
		LOG.trace( "getDisplayLabel()");
		return getLabel();
	}

	
	public List<Metadata> getGeneralDescription() {
		LOG.trace( "getGeneralDescription()");
		return generalDescription;
	}

	
	public List<Metadata> getMetadataDescriptions() {
		LOG.trace( "getMetadataDescriptions()");
		return metadataDescription;
	}

	
	public final void setMetatdataDescriptions(List<Metadata> list) {
		LOG.trace( "setMetadataDescriptions()");
		metadataDescription = list;
	}


	
	public boolean isValid() {
		LOG.trace( "isValid()");
		boolean retc = false;

		retc = RuleUtilities.validateMetadata( getMetadataDescriptions(), getGeneralDescription());

		return retc;

	}
	

	/**
	 * Return true if field value contains constant value
	 * @param field
	 * @param myConst
	 * @return boolean - true if the field value contains the constant value
	 */
	private boolean fieldContains ( Field field, Constant myConst) {
		boolean retc = true;
		String value1 = null;
		String value2 = null;
		
		 // Any type other than String, Number or Date throws IllegalArgumentException, so no
		 // comparison is made.
		 switch ( field.getType()) {
		 case String :
			 // A null value or constant becomes "", so the later toUpperCase and contains calls
			 // always get a string.
			 value1 = convertNullsToEmpty( field.getAsString());
			 value2 = convertNullsToEmpty( myConst.getValue());
			 break;
		 case Number : 
			 value1 = getStringFromNumberField( field);
			 value2 = convertNullsToEmpty( myConst.getValue());
			 break;
		 case Date:
			 value1 = getStringFromDateField( field);
			 value2 = convertNullsToEmpty( myConst.getValue());
			 break;
		 default:
			 String msg = "Invalid Field Type: " + field.getType()+ " for  Contains Comparison";
	 		 LOG.error( msg);		 		 		 		
	 		 throw new IllegalArgumentException( msg);
		 }

		// convert them to same case if not doing an case sensitive comparison
		if ( !isCaseSensitive()) {
			// With case-insensitive matching, "Widget" and constant "dg" become "WIDGET" and "DG",
			// so the result is true.
			value1 = value1.toUpperCase();
			value2 = value2.toUpperCase();
		}
		
		// An empty constant gives true for every value, including a null one, because any string
		// contains "".
		retc = contains ( value1, value2);
		
		return retc;
	}

	
	private String getStringFromDateField( Field f) {
		String retc = null;

		// check to see if the date is null
		if ( f.getValue() == null) {
			retc = "";
		} else {
			String fmtString = f.getFormat();
		
			//now get the first field value as a string
			SimpleDateFormat fmt = 
				new SimpleDateFormat ( DateUtilities.reformatDateFormat( fmtString));
				retc = fmt.format( f.getAsDate());
		}
		
		return retc;
	}
	
	
	private String getStringFromNumberField( Field f) {
		String retc = null;

		// check to see if the number is null
		if ( f.getValue() == null) {
			retc = "";
		} else {
			// The number's own toString is used, so a Double 5 renders as "5.0" and constant "5.0"
			// or ".0" would match.
			retc = f.getAsNumber().toString();
		}
		
		return retc;
	}
	
	
		
	private boolean contains ( String val1, String val2) {
		return val1.contains( val2);
	}

	/**
	 * Works for any object through toString, with null giving an empty string.
	 */
	private String convertNullsToEmpty ( Object val) {
		String retc = null;
		
		if ( val == null) {
			retc = "";
		} else {
			retc = val.toString();
		}
		
		return retc;
	}
				
}
