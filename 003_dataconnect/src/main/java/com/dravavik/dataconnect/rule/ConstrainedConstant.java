/*
 * Extends Constant with a list of display names and a map from each display name to its stored
 * value. Both start empty of content: displayNames is null and values is unset until their setters
 * run.
 */
package com.dravavik.dataconnect.rule;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConstrainedConstant extends Constant
{
    private static final Logger LOG = Logger.getLogger(ConstrainedConstant.class);
    private Vector<String> displayNames = null;
    private HashMap<String, String> values;
    
    public ConstrainedConstant(int position, String value)
    {
        super(position, value);
    }
    
    public Vector<String> getDisplayNames()
    {
        return displayNames;
    }
    
    public void setDisplayNames(Vector<String> displayNames)
    {
        this.displayNames = displayNames;
    }
    
    /**
     * Throws a NullPointerException if setValues has not been called. Returns null for a display
     * name that is not in the map.
     */
    public String getValue(String displayName)
    {
        return values.get(displayName);
    }

    public void setValues(HashMap<String, String> values)
    {
        this.values = values;
    }
}
