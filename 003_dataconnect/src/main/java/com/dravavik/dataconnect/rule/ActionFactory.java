/*
 * Keeps a static registry of Action classes keyed by name, backed by one private ClassFactory.
 * Registration checks that the class implements Action. getAction builds a fresh instance through
 * the no-argument constructor on every call, and getActionDisplayKeys lists the registered names
 * in sorted order.
 */
package com.dravavik.dataconnect.rule;

import java.util.List;

import org.apache.log4j.Logger;

public class ActionFactory extends ClassFactory
{
    private static final Logger LOG = Logger.getLogger(ActionFactory.class);
    
    private static final ClassFactory factory = new ClassFactory();
    
    public static Action getAction(String actionName)
    {
        LOG.trace("getAction(String)");

        // An empty or unregistered name throws an IllegalArgumentException from
        // ClassFactory.verifyName before any instance is created.
        Class clazz = factory.getClass(actionName);
        Action action = null;
        
        try
        {
            action = (Action)clazz.newInstance();
        }
        catch (Exception e)
        {
            String msg = "Unable to create an instance of '" + actionName + "'";
            LOG.error(msg);
            throw new RuntimeException(msg);
        }
        
        return action;
    }
    
    public static void registerAction(String actionName, Class<? extends Action> clazz)
    {
        LOG.trace("registerAction(String, Class)");

        // The generic bound is checked only at compile time, so this runtime test also rejects raw
        // Class arguments that do not implement Action.
        if ((clazz == null) || !Action.class.isAssignableFrom(clazz))
        {
            String msg = "Attempting to register an action class that doesn't implement 'Action'";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        factory.registerClass(actionName, clazz);
    }
    
    public static List<String> getActionDisplayKeys()
    {
        LOG.trace("getActionDisplayKeys()");
        return factory.getNames();
    }
}
