/*
 * Keeps a static registry of Comparator classes keyed by name, backed by its own private
 * ClassFactory. Registration rejects classes that do not implement Comparator. getComparator
 * builds a new instance through the no-argument constructor on each call, and the display keys
 * come back sorted alphabetically.
 */
package com.dravavik.dataconnect.rule;

import java.util.List;

import org.apache.log4j.Logger;

public class ComparatorFactory extends ClassFactory
{
    private static final Logger LOG = Logger.getLogger(ComparatorFactory.class);
    
    /**
     * This map is separate from the Action and Condition registries, so the same name can be
     * registered in each without clashing.
     */
    private static final ClassFactory factory = new ClassFactory();
    
    public static Comparator getComparator(String comparatorName)
    {
        LOG.trace("getComparator(String)");
        // An empty or unregistered name fails here with an IllegalArgumentException. Only
        // instantiation failures become the RuntimeException below.
        Class clazz = factory.getClass(comparatorName);
        Comparator comparator = null;
        
        try
        {            
            comparator = (Comparator)clazz.newInstance();
        }
        catch (Exception e)
        {
            String msg = "Unable to create an instance of '" + comparatorName + "'";
            LOG.error(msg);
            throw new RuntimeException(msg);
        }
        
        return comparator;
    }
    
    public static void registerComparator(String comparatorName, Class<? extends Comparator> clazz)
    {
        LOG.trace("registerComparator(String, Class)");
        
        // A null class or a raw Class that does not implement Comparator is rejected before it
        // reaches the map.
        if ((clazz == null) || !Comparator.class.isAssignableFrom(clazz))
        {
            String msg = "Attempting to register a condition class that doesn't implement 'Comparator'";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        factory.registerClass(comparatorName, clazz);
    }
    
    public static List<String> getComparatorDisplayKeys()
    {
        LOG.trace("getComparatorDisplayKeys()");
        return factory.getNames();
    }
}
