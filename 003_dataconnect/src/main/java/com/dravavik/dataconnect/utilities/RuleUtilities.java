package com.dravavik.dataconnect.utilities;

import com.dravavik.dataconnect.data.ExcelRow;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.rule.Constant;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class contains utilities that apply to rules.
 */
public class RuleUtilities {
	private static final Logger LOG = Logger.getLogger(RuleUtilities.class);

	/**
	 * Validates the parameters for an action within a Rule.
	 * @throws IllegalArgumentException
	 */
	public static boolean validateParameters(List<Parameter> params,List<Metadata> generalDescription){
		// Returns true or throws; this method never returns false.
		boolean retc = true;
		LOG.trace("validateParameters(List<Parameters> params, List<Metadata> generalDescription)");
		if(params!=null && generalDescription!=null){
			// Sizes must match exactly because every metadata position is then used to index
			// params.
			if (params.size()!=generalDescription.size()){
				String msg = "The parameter list is not the same size as the metaData List. Parameter mismatch.";		
				LOG.error(msg);
				throw new IllegalArgumentException(msg);	
			}
			for(Metadata metaData:generalDescription){
				int metaPostition = metaData.getPosition();
				ParameterType metaType = metaData.getType();
				
				// The position is a zero-based index into params; one outside 0..size-1 throws
				// IndexOutOfBoundsException, not IllegalArgumentException.
				Parameter arg = params.get(metaPostition);
				ParameterType argType = arg.getType();
				
				if (metaType!=argType){
					String msg = "The parameter in postiion " + metaPostition + " is defined as a " +  argType + " and should be defined as : " + metaType;		
					LOG.error(msg);
					throw new IllegalArgumentException(msg);	
				}
				
			}
				
		}else{
			String msg = "The parameter list and/or  the metaData List is null.";		
			LOG.error(msg);
			throw new IllegalArgumentException(msg);			
		}
		return retc;
	}
	/**
	 * Validates the metadata list against the general description list. All metadata fields that are fields,
	 * must have defined values to function properly. 
	 * @return boolean if the metadata list matches the general list definition
	 */
	public static boolean validateMetadata(List<Metadata> params,List<Metadata> generalDescription){
		boolean retc = true;
		// Unlike validateParameters, every IllegalArgumentException below becomes a false return;
		// other runtime exceptions still propagate.
		try {
			LOG.trace("validateMetadata(List<Metadata> params, List<Metadata> generalDescription)");
			if(params==null || generalDescription==null){
				String msg = "One of the the metaData Lists is null.";		
				LOG.error(msg);
				throw new IllegalArgumentException(msg);				
			}
			if (params.size()!=generalDescription.size()){
				String msg = "The Actual Metadata list is not the same size as the General Metadata List.";		
				LOG.error(msg);
				throw new IllegalArgumentException(msg);	
			}
			for(Metadata metaData:generalDescription){
				int metaPostition = metaData.getPosition();
				ParameterType metaType = metaData.getType();
				
				Metadata arg = params.get(metaPostition);
				ParameterType argType = arg.getType();
				
				if (metaType!=argType){
					String msg = "The Actual Metadata in postiion " + metaPostition + " is defined as a " +  argType + " and should be defined as : " + metaType;		
					LOG.error(msg);
					throw new IllegalArgumentException(msg);	
				}
				// A Field-typed entry needs a non-null, non-empty value; other types may be empty.
				if (argType==ParameterType.Field && (arg.getValue()==null || arg.getValue().equals(""))){
					String msg = "A field must be defined for the rule to function";		
					LOG.error(msg);
					throw new IllegalArgumentException(msg);						
				}
				
			}
		} catch (IllegalArgumentException e) {
			retc=false;
		}
		
		return retc;
	}
	/**
	 * Converts a constant to a proper, expected, field type
	 * @param type the type to which we want to convert
	 * @param format - the format used to convert the data, for example, it could be a date format for a String to Date conversion.
	 * @param myConst - the constant to convert
	 * @return the converted constant to the correct field type
	 */
	public static Object convertConstant(Field.FieldType type, String format, Constant myConst){
		Object retc = null;
		// A null type throws NullPointerException from the switch itself.
		switch (type) {
			// String constants are returned unchanged and the format is ignored.
			case String: retc = myConst.getValue();break;
			case Number: retc = convertToNumber(myConst.getValue(),format);break;
			case Date: retc = convertToDate(myConst.getValue(), format);break;
			default:
				String msg = "Unable to convert constant to Unknown Field Type: " + type;
				LOG.error(msg);
				throw new IllegalArgumentException(msg);
		}
		return retc;
	} 

	/* Helper Methods */
	/**
	 * Converts a value to a number
	 */
	private static Double convertToNumber(String value, String fmt){
		Double retc = null;
		// A null or empty value yields null, not zero, for every caller.
		if ((value==null || value.equals(""))) return retc; 
		// Any non-empty format is rejected; only plain Double syntax such as "12.5" or "1e3" is
		// accepted.
		if (fmt!=null && !fmt.equals("")){
			String msg = "Number Formats not currently supported";
			LOG.error(msg);
			throw new IllegalArgumentException(msg);
		}
		try {
			retc = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			String msg = "Unable to Convert value '" + value + "' to a number.";
			LOG.error(msg);
			throw new IllegalArgumentException(msg);
		}
		return retc;
	}
	/**
	 * Converts a value to a date
	 * @param value String value to convert
	 * @param pattern The pattern to use when converting from a string based date into a date object.
	 * @return The Date Object
	 */
	private static Date convertToDate(String value, String pattern) {
		LOG.trace("convertToDate(String value, String pattern)");
		Date result = null;
		// The empty check comes first, so a missing pattern fails only for non-empty values.
		if ((value==null || value.equals(""))) return result;
		if (pattern==null) {
			String msg = "You Must Specify a format for Date Fields.";
			LOG.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		result = DateUtilities.getDate(value, pattern);
		return result;	
	}
	/**
	 * Copies all of the data from one row into a new row, creating a new Field for each field.
	 * @return return the copied row
	 */
	public static Row copyRow(Row rowToCopy){
		Row retc = null;
		// ExcelRow is tested first so the copy keeps its sheet name and subclass.
		if (rowToCopy instanceof ExcelRow){
			retc = new ExcelRow(rowToCopy.getRowNumber(), ((ExcelRow) rowToCopy).getSheetName()); // create a new excel row
		}else{
			retc =  new Row(rowToCopy.getRowNumber());	// create a new normal row	
		}	
		// The containing table is the same object, not a copy.
		retc.setContainingTable(rowToCopy.getContainingTable());
				
		for (Field field: rowToCopy.getFields()){
			// Each field is rebuilt from its getters, so the copy never holds the original Field
			// objects.
			Field newField = new Field(field.getPosition(), field.getName(),field.getType(), field.getFormat(), field.isRequired(), field.getValue());
			retc.addField(newField);
		}
		return retc;
	}
	
}
