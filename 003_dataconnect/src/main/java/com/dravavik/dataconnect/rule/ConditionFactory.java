/*
 * Keeps a static registry of Condition classes keyed by name. Registration rejects classes that do
 * not implement Condition. getCondition builds a new instance through the no-argument constructor
 * on each call, and getConditionDisplayKeys returns the names sorted alphabetically.
 */
package com.dravavik.dataconnect.rule;

import java.util.List;

import org.apache.log4j.Logger;

public class ConditionFactory extends ClassFactory
{
    private static final Logger LOG = Logger.getLogger(ConditionFactory.class);
    
    /**
     * The backing instance is a ConditionFactory rather than a plain ClassFactory. Either way it
     * has its own map, separate from the Action and Comparator registries.
     */
    private static final ClassFactory factory = new ConditionFactory();
    
    public static Condition getCondition(String conditionName)
    {
        LOG.trace("getCondition(String)");
        // An empty or unregistered name throws an IllegalArgumentException here. Only a failed
        // newInstance or a failed cast reaches the catch below.
        Class clazz = factory.getClass(conditionName);
        Condition condition = null;
        
        try
        {            
            condition = (Condition)clazz.newInstance();
        }
        catch (Exception e)
        {
            String msg = "Unable to create an instance of '" + conditionName + "'";
            LOG.error(msg);
            throw new RuntimeException(msg);
        }
        
        return condition;
    }
    
    public static void registerCondition(String conditionName, Class<? extends Condition> clazz)
    {
        LOG.trace("registerCondition(String, Class)");
        
        // A null class or a raw Class that does not implement Condition is rejected before it
        // reaches the map.
        if ((clazz == null) || !Condition.class.isAssignableFrom(clazz))
        {
            String msg = "Attempting to register a condition class that doesn't implement 'Condition'";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        factory.registerClass(conditionName, clazz);
    }
    
    public static List<String> getConditionDisplayKeys()
    {
        LOG.trace("getConditionDisplayKeys()");
        return factory.getNames();
    }
}
