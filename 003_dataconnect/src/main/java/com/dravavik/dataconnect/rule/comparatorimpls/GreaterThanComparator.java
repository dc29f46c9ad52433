/*
 * Decides whether a Field's value is strictly greater than a Constant. run validates the two-entry
 * parameter list (a Field, then a Constant) against the static shape and then takes out both
 * values. greaterThan(Field, Constant) converts the constant to the field's type and format, then
 * hands the pair to a typed overload for strings, numbers or dates. For numbers and dates, a null
 * on either side gives false. Strings are upper-cased before comparison unless case sensitivity
 * has been switched on.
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

/**
 * The GreaterThanComparator class determines whether or
 * not a value associated with a particular <code>Field</code> Object is greater than
 * a value provided in a <code>Constant</code> object.
 * 
 */
public class GreaterThanComparator implements Comparator {
	private final static Logger LOG = Logger.getLogger(GreaterThanComparator.class);
	private final static int NUM_PARAMETERS = 2;
	/**
	 * Static and shared by all instances; getGeneralDescription returns this list itself, and both
	 * run and isValid check against it.
	 */
	private final static List<Metadata> generalDescription;
	private final static String label = "com.dravavik.dataconnect.comparitor.greaterthan";
	/**
	 * Null until setMetatdataDescriptions is called; isValid passes it unchanged to
	 * RuleUtilities.validateMetadata.
	 */
	private List<Metadata>	metadataList;
	/**
	 * Defaults to false, so string ordering ignores case unless setCaseSensitive(true) is called
	 * before run.
	 */
	private boolean isCaseSensitive = false;
	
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
	public GreaterThanComparator()
	{
		LOG.trace("GreaterThanComparator()");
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

	
	public boolean run(List<Parameter> args)
	{
		LOG.trace("run(List<Parameter> args)");
		
		boolean retc = false;

		// Validation runs before the typed gets below, which assume this parameter order.
		RuleUtilities.validateParameters(args, getGeneralDescription());		
		Field myField = args.get(0).getValueAsField();
		Constant myConst = args.get(1).getValueAsConstant();
		
		retc = greaterThan(myField, myConst);
	
		return retc;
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
	
	public final List<Metadata> getGeneralDescription()
	{
		LOG.trace("getGeneralDescription()");
		
		return generalDescription;
	}
	
	public final List<Metadata> getMetadataDescriptions()
	{
		LOG.trace("getMetadataDescriptions()");
		
		return metadataList;
	}

	public final void setMetatdataDescriptions(List<Metadata> metaData)
	{
		LOG.trace("setMetatdataDescriptions(List<MetaData> metaData)");
		
		this.metadataList = metaData;
	}
	
	public boolean isValid()
	{
		LOG.trace("isValid()");
		
		boolean retc = false;
		retc = RuleUtilities.validateMetadata(getMetadataDescriptions(), getGeneralDescription());
		return retc;
	}
	
	private boolean greaterThan(Field field, Constant myConst)
	{
		LOG.trace("greaterThan(Field , Constant)");
		
		boolean retc = true;
		
		// Only String, Number and Date types are handled; any other type is logged and raises
		// IllegalArgumentException.
		switch (field.getType())
		{
			case String:
				{
					String sValue1 = field.getAsString();
					String sValue2 = (String)RuleUtilities.convertConstant(field.getType(),field.getFormat(),myConst);
					// A null field becomes "", which is never greater than any string, so a null
					// field string always gives false; a null constant becomes "", so any
					// non-empty field is greater than it.
					if (sValue1 == null)
					{
						sValue1 = "";
					}
					if (sValue2 == null)
					{
						sValue2 = "";
					}
					// Upper-casing changes the ordering: case-sensitively "a" (97) is greater than
					// "B" (66), but case-insensitively "A" versus "B" gives false.
					if (!isCaseSensitive())
					{
						sValue1 = sValue1.toUpperCase();
						sValue2 = sValue2.toUpperCase();
					}
					retc = greaterThan(sValue1, sValue2);
					break;
				}
			case Number:
				{
					Double dValue1 = field.getAsNumber();
					Double dValue2 = (Double) RuleUtilities.convertConstant(field.getType(),field.getFormat(),myConst);
					retc = greaterThan(dValue1, dValue2);
					break;
				}
			case Date:
				{
					Date value1 = field.getAsDate();
					Date value2 = (Date) RuleUtilities.convertConstant(field.getType(),field.getFormat(),myConst);
					retc = greaterThan(value1, value2);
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
	 * compareTo orders strings by UTF-16 code unit, so for string fields "10" is not greater than
	 * "9".
	 */
	private boolean greaterThan(String val1, String val2)
	{
		LOG.trace("greaterThan(String, String)");
		
		boolean retc = false;
		if ((val1 != null) && (val2 != null))
		{
			int compVal =  val1.compareTo(val2);
			if (compVal > 0)
			{
				retc = true;
			}
		}
		return retc;		
	}
	
	/**
	 * Either value null gives false; Double.compareTo ranks NaN above every other value and 0.0
	 * above -0.0, so NaN is greater than 5.0.
	 */
	private boolean greaterThan(Double val1, Double val2)
	{
		LOG.trace("greaterThan(Double, Double)");
		
		boolean retc = false;
		if ((val1 != null) && (val2 != null))
		{
			int compVal =  val1.compareTo(val2);
			if (compVal > 0)
			{
				retc = true;
			}
		}
		return retc;		
	}
	
	/**
	 * Date.after is strict, so equal instants give false; a null on either side also gives false.
	 */
	private boolean greaterThan(Date val1, Date val2)
	{
		LOG.trace("greaterThan(Date, Date)");
		
		boolean retc = false;
		if ((val1 != null) && (val2 != null))
		{
			retc =  val1.after(val2);
		}
		return retc;		
	}
}
