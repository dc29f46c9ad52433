/*
 * Negates IfCondition's result while keeping its comparator requirement and validity check; the
 * exception for an unset comparator is rethrown, not negated.
 */
package com.dravavik.dataconnect.rule.conditionimpls;

import com.dravavik.dataconnect.rule.Parameter;

import java.util.List;

/**
 * This condition checks if the supplied comparator is false
 */
public class IfNotCondition extends IfCondition
{
    private static final String label = "com.dravavik.dataconnect.condition.ifnot";
    public final boolean run(List<Parameter> params)
    {
        return !super.run( params );
    }
    /**
     * Overridden because getLabel is static, so the inherited getDisplayLabel would still return
     * IfCondition's label.
     */
    public String getDisplayLabel()
    {
        return getLabel( );
    }
    
    public static String getLabel( )
    {
        return label;
    }
}
