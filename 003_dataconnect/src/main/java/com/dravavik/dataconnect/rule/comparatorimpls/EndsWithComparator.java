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

/**
 * Comparator that is true when the field's text ends with the constant's text. It is
 * case-insensitive unless setCaseSensitive(true) is called.
 */
public class EndsWithComparator implements Comparator {

	private static final Logger LOG = 
		Logger.getLogger( EndsWithComparator.class);
	
	private static final int NUM_PARAMETERS = 2;
	
	private static final List<Metadata> generalDescription =
		new ArrayList<Metadata>( NUM_PARAMETERS);
	// Label that refers to this Comparator
	private static final String label = "com.dravavik.dataconnect.comparator.endswith";
	
	// Property Impl values
	private boolean isCaseSensitive = false;
	private List<Metadata> metadataDescription;

	static {
		// Positional: arg 0 must be the field and arg 1 the constant.
		generalDescription.add( new Metadata( 0, ParameterType.Field));
		generalDescription.add( new Metadata( 1, ParameterType.Constant));		
	}
	
	public EndsWithComparator() {
		LOG.trace( "EndsWithComparator()");
	}
	
	public void setCaseSensitive ( boolean val) {
		isCaseSensitive = val;
	}
	

	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}


	
	public final boolean run(List<Parameter> args) {
		LOG.trace( "run(List<Parameter> args)");
		
		RuleUtilities.validateParameters( args, getGeneralDescription());
		Field myField = 
			args.get(0).getValueAsField();
		
		Constant myConst = 
			args.get(1).getValueAsConstant();
		
		return fieldEndsWith( myField, myConst);
		
	}
	
	
	public static String getLabel() {
		LOG.trace( "getLabel()");
		return label;
	}

	
	public String getDisplayLabel() {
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

	
	public void setMetatdataDescriptions(List<Metadata> list) {
		LOG.trace( "setMetatdataDescriptions(List<Metadata> list)");
		metadataDescription = list;
	}


	
	public boolean isValid() {
		LOG.trace( "isValid()");
		boolean retc = false;

		retc = RuleUtilities.validateMetadata( getMetadataDescriptions(), getGeneralDescription());

		return retc;

	}
	

	/**
	 * Return true if field value ends with constant value
	 * @param field
	 * @param myConst
	 * @return boolean - true if the field value ends with the constant value
	 */
	private boolean fieldEndsWith ( Field field, Constant myConst) {
		boolean retc = true;
		String value1 = null;
		String value2 = null;
		
		 // Nulls become "" on both sides, so an empty constant matches any field and an empty
		 // field matches only an empty constant.
		 switch ( field.getType()) {
		 case String :
			 value1 = convertNullsToEmpty( field.getAsString());
			 value2 = convertNullsToEmpty( myConst.getValue());
			 break;
		 case Number : 
			 // A trailing ".0…" is removed from number text first, so a Double 12 reads "12" and
			 // ends with "2".
			 value1 = trimTrailingZeros ( getStringFromNumberField( field));
			 value2 = convertNullsToEmpty( myConst.getValue());
			 break;
			 
			 
		 case Date:
			 // Dates are rendered in the field's own format pattern, so the constant must match
			 // the end of that text, e.g. the two-digit year under "MM/DD/YY".
			 value1 = convertNullsToEmpty( getStringFromDateField( field));
			 value2 = convertNullsToEmpty( myConst.getValue());
			 break;
		 default:
			 String msg = "Invalid Field Type: " + field.getType()+ " for  EndsWith Comparison";
	 		 LOG.error( msg);		 		 		 		
	 		 throw new IllegalArgumentException( msg);
		 }

		// convert them to same case if not doing an case sensitive comparison
		if ( !isCaseSensitive()) {
			// Upper-casing uses the default locale, so "abc" ends with "C" when the comparison is
			// not case-sensitive.
			value1 = value1.toUpperCase();
			value2 = value2.toUpperCase();
		}
		
		retc = endswith ( value1, value2);
		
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
			retc = f.getAsNumber().toString();
		}
		
		return retc;
	}
	
	// this method is necessary sometimes when comparing a field value that  
	// is of type Double
	
	private String trimTrailingZeros ( String doubleVal) {
		// Only a dot followed solely by zeros at the very end is removed: "12.0" and "12." become
		// "12", while "12.50" and "120" stay unchanged.
		return doubleVal.replaceAll("\\.0*$", "");
	}
	
	private boolean endswith ( String value1, String value2) {
		return value1.endsWith( value2);
	}
	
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
