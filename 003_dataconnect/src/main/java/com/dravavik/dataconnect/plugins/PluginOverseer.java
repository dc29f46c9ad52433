/*
 * Finds plugin archives ending in .zip or .jar in a directory and publishes them to a JPF
 * PluginManager. It then walks the extensions connected to the "Manufacturer" and "Rule" extension
 * points of the core plugin. For each extension it loads the named class through that plugin's
 * class loader, creates an instance and calls register() on it. The static PLUGIN_MANAGER is set
 * by loadPlugins and read by both register methods, so both load methods run these steps in a
 * fixed order: plugins, then manufacturers, then rules. Any failure is logged and rethrown as a
 * RuntimeException, which stops the remaining steps.
 */
package com.dravavik.dataconnect.plugins;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ManufacturerConfiguration;
import com.dravavik.dataconnect.configuration.RuleConfiguration;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.log4j.Logger;
import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginLocation;

public class PluginOverseer
{
    private static final Logger LOG                                     = Logger.getLogger(PluginOverseer.class);
    /**
     * The single instance is created eagerly when the class loads, and getInstance hands it out.
     */
    private static final PluginOverseer instance                        = new PluginOverseer();
    
    private static final String PLUGINS_DIR                             = "plugins";
    private static final String ZIP_EXTENSION                           = ".zip";
    private static final String JAR_EXTENSION                           = ".jar";
    
    private static final String DATACONNECT_PLUGIN_NAME                 = "com.dravavik.dataconnect.plugins";
    private static final String MANUFACTURER_EXTENSION_POINT            = "Manufacturer";
    private static final String RULE_EXTENSION_POINT                    = "Rule";
    
    private static final String CLASS_NAME                              = "class";
    private static final String MANUFACTURER_ID                         = "manufacturerId";
    private static final String RULE_ID                                 = "ruleId";
    
    /**
     * This field is replaced on every load call and shared by both register methods. Until a load
     * has published plugins it is null.
     */
    private static PluginManager PLUGIN_MANAGER; 
    
    private PluginOverseer()
    {
        LOG.trace("PluginOverseer()");
    }
    
    public static PluginOverseer getInstance()
    {
        LOG.trace("getInstance()");        
        return instance;
    }
    
    public void load()
    {
        LOG.trace("load()");
        // The default directory is the installation directory plus the separator plus "plugins".
        // For example, "/opt/dc" becomes "/opt/dc/plugins" on a system that uses "/".
        String pluginDirName = ConfigurationManager.getInstallationDir() + File.separator + PLUGINS_DIR;
        File pluginDir = new File(pluginDirName);
        
        loadPlugins(pluginDir);
        registerManufacturers();
        registerRules();        
    }
    
    /**
     * Does the same work as load(), but from a directory chosen by the caller.
     */
    public void load(String pluginDirName)
    {
        LOG.trace("initialize(String)");
        File pluginDir = new File(pluginDirName);

        loadPlugins(pluginDir);        
        registerManufacturers();
        registerRules();
    }
    
    private void loadPlugins(File pluginDir)
    {
        LOG.trace("loadPlugins(File)");
        
        try
        {
            // File.listFiles returns null when the path is not a directory or cannot be read. An
            // empty directory gives an empty array, so no plugins are published but loading
            // carries on.
            File[] plugins = pluginDir.listFiles(new PluginFilenameFilter());
            
            if (plugins == null)
            {
            	String msg = "No plugins detected in plugins directory.  No reason to continue loading.";
            	LOG.warn(msg);
                // This exception is raised inside the try block, so the catch below logs it a
                // second time and wraps it in another RuntimeException.
                throw new RuntimeException(msg);
            }
            
            PluginManager.PluginLocation[] locations = new PluginManager.PluginLocation[plugins.length];
                            
            for (int i=0; i<plugins.length; i++)
            {
                LOG.info("Loading Plugin - " + plugins[i].getName());
                locations[i] = StandardPluginLocation.create(plugins[i]);
            }
    
            // A new manager is created on every call, so calling load again leaves the earlier
            // manager and its published plugins behind.
            PLUGIN_MANAGER = ObjectFactory.newInstance().createManager();
            PLUGIN_MANAGER.publishPlugins(locations);
        }
        catch (Exception e)
        {
            LOG.error("Unable to load plugins", e);
            throw new RuntimeException(e);
        }
    }
    
    @SuppressWarnings("rawtypes")
    private void registerManufacturers()
    {
        LOG.trace("registerManufacturers()");
        
        try
        {
            PluginDescriptor core = PLUGIN_MANAGER.getRegistry().getPluginDescriptor(DATACONNECT_PLUGIN_NAME);
            // The Manufacturer extension point is looked up on the core plugin by its id,
            // "com.dravavik.dataconnect.plugins".
            ExtensionPoint point = PLUGIN_MANAGER.getRegistry().getExtensionPoint(core.getId(), MANUFACTURER_EXTENSION_POINT);
        
            for (Extension extension : point.getConnectedExtensions())
            {
                PluginDescriptor descr = extension.getDeclaringPluginDescriptor();
                // The class is loaded through the class loader of the plugin that declares the
                // extension, so it is resolved from that plugin's archive.
                ClassLoader classLoader = PLUGIN_MANAGER.getPluginClassLoader(descr);
                String manufacturerId = extension.getParameter(MANUFACTURER_ID).valueAsString();
                String className = extension.getParameter(CLASS_NAME).valueAsString();
                
                LOG.info("Loading Manufacturer Plugin '" + manufacturerId + "' with class " + className);
                
                // This reads the "class" parameter again, which gives the same value as className
                // above.
                Class pluginCls = classLoader.loadClass(extension.getParameter(CLASS_NAME).valueAsString()); 
                // newInstance needs an accessible no-argument constructor. The cast fails for a
                // class that is not a ManufacturerConfiguration, and either failure reaches the
                // catch below.
                ManufacturerConfiguration mfgCfg = (ManufacturerConfiguration)pluginCls.newInstance();
                mfgCfg.register();
            }
        }
        catch (Exception e)
        {
            // Manufacturers registered before the failure stay registered. The rethrown exception
            // leaves load before registerRules runs.
            LOG.error("Unable to register manufacturers", e);
            throw new RuntimeException(e);
        }
    }
    
    @SuppressWarnings("rawtypes")
    private void registerRules()
    {
        LOG.trace("registerRules()");
        
        try
        {
            PluginDescriptor core = PLUGIN_MANAGER.getRegistry().getPluginDescriptor(DATACONNECT_PLUGIN_NAME);
            // This matches registerManufacturers, but uses the "Rule" extension point and the
            // "ruleId" parameter, and the instances are cast to RuleConfiguration.
            ExtensionPoint point = PLUGIN_MANAGER.getRegistry().getExtensionPoint(core.getId(), RULE_EXTENSION_POINT);
            
            for (Extension extension : point.getConnectedExtensions())
            {
                PluginDescriptor descr = extension.getDeclaringPluginDescriptor();
                ClassLoader classLoader = PLUGIN_MANAGER.getPluginClassLoader(descr);
                String ruleId = extension.getParameter(RULE_ID).valueAsString();
                String className = extension.getParameter(CLASS_NAME).valueAsString();
                LOG.info("Loading Rule Plugin '" + ruleId + "' with class " + className);
                Class pluginCls = classLoader.loadClass(className);
                RuleConfiguration ruleCfg = (RuleConfiguration)pluginCls.newInstance();
                ruleCfg.register();
            }
        }
        catch (Exception e)
        {
            LOG.error("Unable to register manufacturers", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Accepts entries by name only. A directory named "x.jar" would also pass.
     */
    private class PluginFilenameFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            // Lower-casing first lets names such as "A.JAR" or "b.Zip" match.
            String filename = name.toLowerCase();
            return filename.endsWith(ZIP_EXTENSION) || filename.endsWith(JAR_EXTENSION);
        }
    }
}
