package com.dravavik.dataconnect.rule;

/**
 * A fixed text value handed to a rule as a Parameter, together with its position among the
 * rule's values (-1 when it holds an intermediate result).
 */
public class Constant
{
    private final int position;
    private final String value;
    
    /**
     * Creates a Constant holding the specified value.
     * @param position the position of the value among the rule's values, or -1
     * @param value the text value, which may be null
     */
    public Constant(int position, String value)
    {
        this.position = position;
        this.value = value;
    }
    
    /**
     * Returns the text value of this Constant.
     * @return the text value, which may be null
     */
    public String getValue()
    {
        return value;
    }
}
