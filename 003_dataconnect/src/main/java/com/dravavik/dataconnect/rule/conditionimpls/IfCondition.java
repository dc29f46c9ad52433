/*
 * A condition whose outcome is the comparator's result for the runtime parameters. It cannot run
 * without a comparator, and it is valid only when one is set and reports itself valid.
 */
package com.dravavik.dataconnect.rule.conditionimpls;

import com.dravavik.dataconnect.rule.Parameter;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This condition checks if the supplied comparator is true
 */
public class IfCondition extends ConditionAdapter
{
    private static final Logger LOG = Logger.getLogger( IfCondition.class);

    private static final String label = "com.dravavik.dataconnect.condition.if";
    
    public IfCondition()
    {
        super();
    }
    
    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.rule.Condition#run(java.util.List)
     */
    public boolean run(List<Parameter> params)
    {
        boolean retc = false;
        if ( comparator != null )
        {
            retc = comparator.run( params );
        }
        else
        {
            String msg = "Unable to execute an If condition without having the comparator set";
            LOG.error( msg );
            // Running before setComparator fails here rather than returning a default.
            throw new RuntimeException( msg );
        }
        return retc;
    }

    public String getDisplayLabel()
    {
        return getLabel( );
    }

    public static String getLabel( )
    {
        return label;
    }

    public boolean isValid( )
    {        
        boolean retc = true;
        // retc starts true, so this equals the expression alone; the null test comes first so
        // isValid is never called on a missing comparator.
        retc &= comparator != null && comparator.isValid( );        
        return retc;
    }    
}
