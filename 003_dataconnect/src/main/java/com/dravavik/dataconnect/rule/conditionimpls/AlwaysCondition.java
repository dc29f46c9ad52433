/*
 * A condition that always passes: run is inherited and returns true, and since no comparator is
 * required, metadata lookup returns null without one.
 */
package com.dravavik.dataconnect.rule.conditionimpls;

public class AlwaysCondition extends ConditionAdapter
{
    private static final String label = "com.dravavik.dataconnect.condition.always";

    public static String getLabel( )
    {
        return label;
    }

    public String getDisplayLabel( )
    {
        return getLabel( );
    }

    public boolean requiredComparator( )
    {
        return false;
    }
}
