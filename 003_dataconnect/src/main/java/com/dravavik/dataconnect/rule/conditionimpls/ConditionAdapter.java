/*
 * Default Condition behaviour that subclasses override piece by piece. The comparator is set
 * through setComparator and kept in a protected field that subclasses read directly.
 * getMetadataDescriptions delegates to that comparator. When none is set, requiredComparator
 * decides whether its absence is an error or simply yields null.
 */
package com.dravavik.dataconnect.rule.conditionimpls;

import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.Condition;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the base for all conditions that operate on an action
 */
public class ConditionAdapter implements Condition
{
    private static final Logger LOG = Logger.getLogger( ConditionAdapter.class);
    
    protected Comparator comparator = null;

    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.rule.Condition#run(java.util.List)
     */
    public boolean run(List<Parameter> runtimeParameters)
    {
        // Ignores the parameters and passes; IfCondition replaces this with the comparator's
        // result.
        return true;
    }

    public String getDisplayLabel()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.rule.Condition#getMetadataDescriptions()
     */
    public final List<Metadata> getMetadataDescriptions()
    {
        // With no comparator and requiredComparator returning false, as in AlwaysCondition, the
        // result stays null.
        List<Metadata> metaList = null;
        if ( comparator != null )
        {
            metaList = comparator.getMetadataDescriptions( );
        }
        else
        {
            if( requiredComparator( ) )
            {
                String msg = "Unable to obtain  meta descriptions  without having the comparator set on the If Condition";
                LOG.error( msg );
                // Thrown for every subclass that keeps the default requiredComparator of true, so
                // set the comparator before asking for metadata.
                throw new RuntimeException( msg );                
            }
        }
        return metaList;
    }

    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.rule.Condition#setComparator(com.dravavik.dataconnect.rule.Comparator)
     */
    public final void setComparator( Comparator comparator )
    {
        this.comparator = comparator;
    }

    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.rule.Condition#getComparator()
     */
    public Comparator getComparator()
    {
        return comparator;
    }
    
    /**
     * Subclasses return false when they can work without a comparator; this affects only the
     * metadata check above.
     */
    public boolean requiredComparator( )
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.rule.Condition#isValid()
     */
    public boolean isValid( )
    {
        return true;
    }    
}
