/*
 * Decides whether a Field's value, rendered as text, begins with a Constant's value. run validates
 * the two-entry parameter list (a Field, then a Constant) before taking out both values.
 * fieldStartsWith turns the field into a string according to its type. For the constant it uses
 * toString of the raw value, not a type conversion. Both strings are upper-cased unless case
 * sensitivity is on, and then String.startsWith is applied.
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

/**
 * The StartsWithComparator class determines whether or
 * not a value associated with a particular <code>Field</code> Object starts with
 * a value provided in a <code>Constant</code> object.
 * 
 */
public class StartsWithComparator implements Comparator {
	private final static Logger LOG = Logger.getLogger(StartsWithComparator.class);
	private final static int NUM_PARAMETERS = 2;
	private final static List<Metadata> generalDescription;
	private final static String label = "com.dravavik.dataconnect.comparator.startswith";
	/**
	 * Defaults to false, so prefixes are matched ignoring case unless setCaseSensitive(true) is
	 * called.
	 */
	private boolean isCaseSensitive = false;
	/**
	 * Null until setMetatdataDescriptions is called; isValid passes it as is to
	 * RuleUtilities.validateMetadata.
	 */
	private List<Metadata> descriptions;
	
	/*
	 * Static Initializer fills out the generalDescription
	 */
	static
	{
		generalDescription = new ArrayList<Metadata>(NUM_PARAMETERS);
		generalDescription.add(new Metadata(0, ParameterType.Field));
		generalDescription.add(new Metadata(1, ParameterType.Constant));
	}

	/**
	 * Constructor.
	 * 
	 */
	public StartsWithComparator()
	{
		LOG.trace("StartsaWithComparator()");
	}
	
	public void setCaseSensitive(boolean isCaseSensitive)
	{
		this.isCaseSensitive = isCaseSensitive;
	}

	/**
	 * Gets the boolean indicating whether or not the data value is case sensitive.
	 * 
	 * @return isCaseSensitive <code>true</code> if the data value is case sensitive,
	 *     <code>false</code> if the data value is case insensitive. 
	 */
	public boolean isCaseSensitive()
	{
		return isCaseSensitive;
	}
	
	
	
	public final boolean run(List<Parameter> args)
	{
		LOG.trace("run(List<Parameter> args)");
		
		boolean retc = false;

		// Validation runs before the typed gets below, which assume this parameter order.
		RuleUtilities.validateParameters(args, getGeneralDescription());
		Field myField = args.get(0).getValueAsField();
		Constant myConst = args.get(1).getValueAsConstant();
		
		retc = fieldStartsWith(myField, myConst);
		
		return retc;
	}
	
	public static String getLabel()
	{
		LOG.trace("getLabel()");

		return label;
	}
	
	public String getDisplayLabel ()
	{
		return getLabel();
	}

	public List<Metadata> getGeneralDescription()
	{
		LOG.trace("getGeneralDescription()");
		
		return generalDescription;
	}
	
	public List<Metadata> getMetadataDescriptions()
	{
		LOG.trace("getMetadataDescriptions()");
		
		return descriptions;
	}

	public void setMetatdataDescriptions(List<Metadata> list)
	{
		LOG.trace("setMetatdataDescriptions(List<Metadata> list)");
		
		this.descriptions = list;
	}

	public boolean isValid()
	{
		LOG.trace("isValid()");		
		
		boolean retc = false;
	
		retc = RuleUtilities.validateMetadata(getMetadataDescriptions(), getGeneralDescription());
		return retc;
	}
	
	private boolean fieldStartsWith(Field field, Constant myConst)
	{
		boolean retc = true;
		String value1 = null;
		String value2 = null;
		
		// Only String, Number and Date types are handled; any other type is logged and raises
		// IllegalArgumentException.
		switch (field.getType())
		{
			case String:
				value1 = convertNullsToEmpty(field.getAsString());
				// The constant's raw value is used as text in every branch; it is never converted
				// to the field's type.
				value2 = convertNullsToEmpty(myConst.getValue());
				break;
			case Number:
				// The number is rendered by Double.toString, so a field holding 12 becomes "12.0":
				// the constants "12" and "12.0" match, while "12.5" does not.
				value1 = convertNullsToEmpty(field.getAsNumber());
				value2 = convertNullsToEmpty(myConst.getValue());
				break;
			case Date:
				// The date is rendered in the field's own format, so the constant must be written
				// in that same format to match.
				value1 = convertNullsToEmpty(getStringFromDateField(field));
				value2 = convertNullsToEmpty(myConst.getValue());
				break;
			default:
				{
					String msg = "Invalid Field Type: " + field.getType() + " for  StartsWith Comparison";
					LOG.error(msg);
					throw new IllegalArgumentException(msg);
				}
		}
		
		// Both sides are upper-cased with the default locale, so "abc" starts with "AB" when
		// case-insensitive.
		if (!isCaseSensitive())
		{
			value1 = value1.toUpperCase();
			value2 = value2.toUpperCase();
		}
		
		retc = startsWith(value1, value2);
		return retc;
	}

	private String getStringFromDateField(Field field)
	{
		String retc = null;
		String fmtString = field.getFormat();
		
		// A missing format or date gives "", which only an empty constant can prefix; getAsDate is
		// called twice here.
		if ((fmtString == null) || (field.getAsDate() == null))
		{
			retc = "";
		}
		else
		{			
			SimpleDateFormat fmt = new SimpleDateFormat(DateUtilities.reformatDateFormat(fmtString));
			retc = fmt.format(field.getAsDate());
		}
		
		return retc;
	}
	
	/**
	 * An empty value2 makes this true for any value1, so a null or empty constant matches every
	 * field.
	 */
	private boolean startsWith(String value1, String value2)
	{
		return value1.startsWith(value2);
	}
	
	private String convertNullsToEmpty(Object val)
	{
		String retc = null;
		if (val == null)
		{
			retc = "";
		}
		else
		{
			retc = val.toString();
		}
		return retc;
	}
}
