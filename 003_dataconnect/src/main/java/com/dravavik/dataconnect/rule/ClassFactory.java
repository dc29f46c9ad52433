/*
 * Maps names to Class objects in a ConcurrentHashMap. Registering only requires a non-empty name,
 * and a repeated name overwrites the earlier class. Looking up also requires the name to be
 * registered, so getClass either returns a registered class or throws an IllegalArgumentException.
 * getNames returns a new, alphabetically sorted copy of the keys.
 */
package com.dravavik.dataconnect.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

class ClassFactory 
{
    private static final Logger LOG = Logger.getLogger(ClassFactory.class);
    
    /**
     * ConcurrentHashMap rejects null keys and values. The name is checked before put, so a null
     * class is the only null that can still reach the map.
     */
    private final Map<String, Class> classMap;
    
    protected ClassFactory()
    {
        LOG.trace("ClassFactory()");
        classMap = new ConcurrentHashMap<String, Class>();
    }
    
    protected Class getClass(String name)
    {
        LOG.trace("getClass(String)");
        
        verifyName(name);
        
        return classMap.get(name);
    }
    
    protected void registerClass(String name, Class clazz)
    {
        LOG.trace("registerClass(String, Class)");
        
        // Passing false skips the existence check, so a new name is accepted and a repeated one
        // replaces its earlier class.
        verifyName(name, false);
        
        classMap.put(name, clazz);
    }
    
    protected List<String> getNames()
    {        
        LOG.trace("getNames()");
        
        Set<String> names = classMap.keySet();
        // Copying the keys into a new list detaches the result from the live map. Sorting it means
        // a registry holding "b" and "a" returns [a, b].
        List<String> list = new ArrayList<String>(names);
        Collections.sort(list);
        
        return list;
    }
    
    private void verifyName(String name)
    {
        LOG.trace("verifyName(String)");
        verifyName(name, true);
    }
    
    /**
     * An empty or null name always fails. When checkExists is true, a name that is not registered
     * fails too.
     */
    private void verifyName(String name, boolean checkExists)
    {
        if ((name == null) || (name.length() == 0))
        {
            String msg = "A null or empty 'name' was provided";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        if (checkExists == false)
        {
            return;
        }
        
        if (classMap.containsKey(name) == false)
        {
            String msg = "Unknown name '" + name + "'";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }
}
