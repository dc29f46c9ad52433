/*
 * Decides whether a Field's value equals a Constant. run first validates the two-entry parameter
 * list (a Field, then a Constant) against the static shape, then takes both values out.
 * valuesEqual switches on the field's type, converts the constant to that type using the field's
 * format, and compares strings, numbers or dates, each with its own handling of nulls. String case
 * folding depends on the per-instance isCaseSensitive flag, which is false by default.
 */
package com.dravavik.dataconnect.rule.comparatorimpls;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.Constant;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.RuleUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class EqualsComparator implements Comparator {
	private final static Logger LOG = Logger.getLogger(EqualsComparator.class);
	private final static int NUM_PARAMETERS = 2;
	/**
	 * Shared by every instance and returned as is by getGeneralDescription; run and isValid both
	 * check against this same two-entry shape.
	 */
	private final static List<Metadata> generalDescription;
	private final static String label = "com.dravavik.dataconnect.comparator.equals";
	/**
	 * Defaults to false, so string values are compared ignoring case unless setCaseSensitive(true)
	 * is called first.
	 */
	private boolean isCaseSensitive = false;
	/**
	 * Stays null until setMetatdataDescriptions is called; isValid passes whatever is held here to
	 * RuleUtilities.validateMetadata.
	 */
	private List<Metadata> metadataDescriptions = null;
	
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
	public EqualsComparator()
	{
		LOG.trace("EqualsComparator()");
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
	
	public static String getLabel()
	{
		LOG.trace("getLabel()");
		return label;
	}
	
	public String getDisplayLabel ()
	{
		LOG.trace("getDisplayLabel()");
		return getLabel();
	}
	
	public boolean run(List<Parameter> args)
	{
		LOG.trace("run (List<Parameter> args)");
		// Validation runs before the typed gets below, which assume index 0 holds a Field and
		// index 1 a Constant.
		RuleUtilities.validateParameters(args, getGeneralDescription());
		Field myField = args.get(0).getValueAsField();
		Constant myConst = args.get(1).getValueAsConstant();
			
		return valuesEqual(myField, myConst);
	}

	
	public List<Metadata> getGeneralDescription()
	{
		LOG.trace("getGeneralDescription()");
		return generalDescription;
	}
	
	public List<Metadata> getMetadataDescriptions()
	{
		LOG.trace("getMetadataDescriptions()");
		return metadataDescriptions;
	}

	public void setMetatdataDescriptions(List<Metadata> metadata)
	{
		LOG.trace("setMetatdataDescriptions(List<Metadata> metadata)");
		this.metadataDescriptions = metadata;
	}
	
	public boolean isValid()
	{
		LOG.trace("isValid()");
		
		boolean retc = false;
		retc = RuleUtilities.validateMetadata(getMetadataDescriptions(), getGeneralDescription());
		return retc;
	}
	
	private boolean valuesEqual(Field field, Constant myConst)
	{
		LOG.trace("valuesEqual(Field , Constant)");
		
		boolean retc = true;

		// Only String, Number and Date types are compared; any other type is logged and raises
		// IllegalArgumentException.
		switch (field.getType())
		{
		case String:
		{
			String sValue1 = field.getAsString();
			// The constant is converted using the field's own type and format, and the cast
			// assumes convertConstant returns a String for a String field.
			String sValue2 = (String)RuleUtilities.convertConstant(field.getType(),field.getFormat(),myConst);
			// Nulls on either side become empty strings, so a null field value equals a constant
			// that converts to null or to "".
			if (sValue1 == null)
			{
				sValue1 = "";
			}
			if (sValue2 == null)
			{
				sValue2 = "";
			}
			// Both sides are upper-cased with the default locale, so "abc" and "ABC" both become
			// "ABC" and compare equal.
			if (!isCaseSensitive)
			{
				sValue1 = sValue1.toUpperCase();
				sValue2 = sValue2.toUpperCase();
			}
			retc = equals(sValue1, sValue2);
			break;
		}
		case Number:
		{
			Double dValue1 = field.getAsNumber();
			Double dValue2 = (Double) RuleUtilities.convertConstant(field.getType(), field.getFormat(), myConst);
			retc = equals(dValue1, dValue2);
			break;
		}
		case Date:
		{
			Date value1 = field.getAsDate();
			Date value2 = (Date) RuleUtilities.convertConstant(field.getType(), field.getFormat(), myConst);			
			retc = equals(value1, value2);
			break;
		}
		default:
		{
			String msg = "Invalid Field Type: " + field.getType() + " for Equals Comparison";
			LOG.error(msg);
			throw new IllegalArgumentException(msg);
		}
		}

		return retc;
	}

	/**
	 * Receives non-null strings, because valuesEqual replaces nulls with empty strings first.
	 */
	private boolean equals(String val1, String val2)
	{
		LOG.trace("equals(String, String)");
		
		return val1.equals(val2);
	}
	
	/**
	 * Two nulls count as equal and a single null as unequal; Double.equals compares bit patterns,
	 * so NaN equals NaN while 0.0 and -0.0 differ.
	 */
	private boolean equals(Double val1, Double val2)
	{
		LOG.trace("equals(Double, Double)");
		
		boolean retc = false;		
		
		if (val1 == null && val2 == null)
			retc = true;
		else if ( (val1 != null) && (val2 != null))
			retc = val1.equals(val2);
		else
			retc = false;

		return retc;
	}
	
	/**
	 * Same null rules as the Double overload; Date.equals compares millisecond values, so two
	 * dates at the same instant are equal.
	 */
	private boolean equals(Date val1, Date val2)
	{
		LOG.trace("equals(Double, Double)");
		
		boolean retc = false;		
		
		if (val1 == null && val2 == null)
			retc = true;
		else if ( (val1 != null) && (val2 != null))
			retc = val1.equals(val2);
		else
			retc = false;

		return retc;
	}
}
