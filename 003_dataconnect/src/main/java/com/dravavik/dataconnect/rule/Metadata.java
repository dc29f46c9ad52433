/*
 * Describes one expected parameter slot. It holds a non-negative position, a ParameterType, an
 * optional value, and an optional map from display names to stored values for choice lists. Every
 * constructor runs verifyParameters, so a negative position or a null type never produces an
 * instance. The map is only present when a constructor that takes it was used.
 */
package com.dravavik.dataconnect.rule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Metadata
{
    private static final Logger LOG = Logger.getLogger(Metadata.class);
    
    private int position;
    private ParameterType parameterType;
    private String value;
    private HashMap<String, String> values;
    
    public Metadata(int position, ParameterType parameterType)
    {
        // The value defaults to an empty string, so getValue on this form returns "" rather than
        // null. The values map stays null.
        this(position, parameterType, new String(""));
        LOG.trace("Metadata(int, ParameterType)");
    }
    
    public Metadata(int position, ParameterType parameterType, String value)
    {
        LOG.trace("Metadata(int, ParameterType, String)");
        // Only the position and the type are checked. The value may be null or empty.
        verifyParameters(position, parameterType, value);
        
        this.position = position;
        this.parameterType = parameterType;
        this.value = value;
    }
    
    public Metadata(int position, ParameterType parameterType, String value, HashMap<String, String> values)
    {
        LOG.trace("Metadata(int, ParameterType, String)");
        verifyParameters(position, parameterType, value);
        
        this.position = position;
        this.parameterType = parameterType;
        this.value = value;
        this.values = values;
    }
    
    public Metadata(int position, ParameterType parameterType, HashMap<String, String> values)
    {
        LOG.trace("Metadata(int, ParameterType, HashMap)");
        // The value is left null for this form. The map is the only content.
        verifyParameters(position, parameterType, null);
        
        this.position = position;
        this.parameterType = parameterType;
        this.values = values;
    }
    
    public int getPosition()
    {
        return position;
    }
    
    public ParameterType getType()
    {
        return parameterType;
    }
    
    public boolean isField()
    {
        return parameterType == ParameterType.Field;
    }
    
    public boolean isConstant()
    {
        return parameterType == ParameterType.Constant;
    }
    
    public boolean isRow()
    {
        return parameterType == ParameterType.Row;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public String getValue(String displayName)
    {
        // The map is null unless a constructor taking it was used, and in that case this call
        // throws a NullPointerException.
        return values.get(displayName);
    }
    
    public HashMap<String, String> getValues()
    {
        return values;
    }
    
    /**
     * Returns the map's display names as a new Vector in alphabetical order. For example, keys
     * "No" and "Yes" give [No, Yes].
     */
    public Vector<String> getDisplayValues()
    {
        Vector<String> retc = new Vector<String>();
        Iterator iterator = values.keySet().iterator();  
        
        while (iterator.hasNext())
        {   
            String name = (String)iterator.next();
            
            retc.add(name);
        }
        
        Collections.sort(retc);
        
        return retc;
    }
    
    /**
     * Reverse lookup over every entry, returning null when nothing matches. For example, with
     * {"Yes"→"Y", "No"→"N"}, getDisplayValue("N") returns "No". If several names share a value,
     * the last one visited wins, and HashMap iteration order is not defined.
     */
    public String getDisplayValue(String value)
    {
        String retc = null;
        Iterator iterator = values.keySet().iterator();  
        
        while (iterator.hasNext())
        {   
            String name = (String)iterator.next();
            
            if (values.get(name).equals(value))
            {
                retc = name;
            }
        }
        
        return retc;
    }
    
    /**
     * The value argument is accepted but not checked here.
     */
    private void verifyParameters(int position, ParameterType attributeType, String value)
    {
        LOG.trace("verifyParameters(int, AttributeType, String)");
        
        if (position < 0)
        {
            String msg = "Creating a Metadata instance with a negative position";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        if (attributeType == null)
        {
            String msg = "Creating a Metadata instance with a null AttributeType";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }
}
