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
 * The MatchesComparator class determines whether or
 * not a value associated with a particular <code>Field</code> Object matches
 * a value provided in a <code>Constant</code> object.
 * 
 * By default MatchesComparator is case insensitive.
 * To enable matching to be case sensitive use the <code>setCaseSensitive(true)</code> function.
 * 
 * MatchesComparator uses the method <code>String.matches()</code> method to determine if a value matched.
 * It is worth noting that the Java <code>String.matches()</code> has the following qualifiers:
 * 
 * 1.)  When using <code>String.matches()</code> you must properly escape characters that are meant to
 *     be taken as literals.
 * 2.)  When using <code>String.matches()</code> regular expressions used to match a value anchor to the start
 *     and end of a string.
 */
public class MatchesComparator implements Comparator {
	private final static Logger LOG = Logger.getLogger(MatchesComparator.class);
	private final static int NUM_PARAMETERS = 2;
	private final static List<Metadata> generalDescription;
	private final static String label = "com.dravavik.dataconnect.comparator.matches";
	private boolean isCaseSensitive = false;
	private List<Metadata> metadataDescriptions = null;
	
	/*
	 * Static Initializer fills out the generalDescription
	 */
	static
	{
		// Parameter 0 must be a Field and parameter 1 a Constant. Both run and isValid check
		// against this list.
		generalDescription = new ArrayList<Metadata>(NUM_PARAMETERS);
		generalDescription.add(new Metadata(0, ParameterType.Field));
		generalDescription.add(new Metadata(1, ParameterType.Constant));
	}

	/**
	 * Constructor.
	 * 
	 */
	public MatchesComparator()
	{
		LOG.trace("MatchesComparator()");
	}
	
	public boolean run(List<Parameter> args)
	{
		LOG.trace("run(List<Parameter> args)");
		
		boolean retc = false;

		// Validation runs before the typed gets below, which assume this parameter order.
		RuleUtilities.validateParameters(args, getGeneralDescription());		
		Field myField = args.get(0).getValueAsField();
		Constant myConst = args.get(1).getValueAsConstant();
		
		retc = valueMatches(myField, myConst);
		return retc;
	}
	
	public boolean isValid()
	{
		LOG.trace("isValid()");

		boolean retc = false;
		retc = RuleUtilities.validateMetadata(getMetadataDescriptions(), getGeneralDescription());
		return retc;
	}
	
	public static String getLabel()
	{
		return label;
	}

	public String getDisplayLabel ()
	{
		LOG.trace("getDisplayLabel()");
		return getLabel();
	}
	
	public void setCaseSensitive(boolean isCaseSensitive)
	{
		LOG.trace("setCaseSensitive(boolean isCaseSensitive)");
		
		this.isCaseSensitive = isCaseSensitive;
	}
	
	public boolean isCaseSensitive()
	{
		LOG.trace("isCaseSensitive()");
		
		return isCaseSensitive;
	}

	public List<Metadata> getGeneralDescription()
	{
		LOG.trace("getGeneralDescription()");
		
		return generalDescription;
	}
	
	public List<Metadata> getMetadataDescriptions()
	{
		LOG.trace("getGeneralDescription()");
		
		return metadataDescriptions;
	}

	public void setMetatdataDescriptions(List<Metadata> metadata)
	{
		LOG.trace("setMetatdataDescriptions(List<Metadata> metadata)");
		
		this.metadataDescriptions = metadata;
	}
	
	
	private boolean valueMatches(Field field, Constant myConst)
	{
		LOG.trace("valueMatches(Field , Constant)");
		
		boolean retc = true;
		String value1 = null;
		String value2 = null;
		
		// The constant is not converted. Its raw value is used as the regular expression for every
		// field type, and only the field value is turned into text.
		switch (field.getType())
		{
			case String:
				value1 = convertNullsToEmpty(field.getAsString());
				value2 = convertNullsToEmpty(myConst.getValue());
				break;
			case Number:
				// The text comes from the number's toString, so a Double 5 reads "5.0" and the
				// pattern "5" does not match it.
				value1 = getStringFromNumberField(field);
				value2 = convertNullsToEmpty(myConst.getValue());
				break;
			// The date is formatted with the field's own format, so the pattern must match that
			// layout.
			case Date:
				value1 = getStringFromDateField(field);
				value2 = convertNullsToEmpty(myConst.getValue());
				break;
			default:
				{
					String msg = "Invalid Field Type: " + field.getType() + " for  MatchesWith Comparison";
					LOG.error(msg);
					throw new IllegalArgumentException(msg);
				}
		}
		
		// The inline (?i) flag makes the whole pattern case insensitive. Without UNICODE_CASE it
		// folds only US-ASCII letters.
		if (!isCaseSensitive())
		{
			value2 = "(?i)" + value2;
		}
		
		// matches must cover the entire value: "ab" matches "a.*" but not "b". An invalid pattern
		// throws PatternSyntaxException.
		retc = value1.matches(value2);
		return retc;
	}
	

	/**
	 * A null field value gives "", which matches only patterns that accept empty input.
	 */
	private String getStringFromDateField(Field field)
	{
		String retc = null;
		
		if (field.getValue() == null)
		{
			retc = "";
		}
		else
		{
			String fmtString = field.getFormat();
			SimpleDateFormat fmt = new SimpleDateFormat(DateUtilities.reformatDateFormat(fmtString));
			retc = fmt.format(field.getAsDate());
		}
		
		return retc;
	}
	
	private String getStringFromNumberField(Field field)
	{
		String retc = null;
	
		if (field.getValue() == null)
		{
			retc = "";
		}
		else
		{
			retc = field.getAsNumber().toString();
		}
		return retc;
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
