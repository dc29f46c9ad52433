package com.dravavik.dataconnect.configuration.update;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ManufacturerConfiguration;
import com.dravavik.dataconnect.data.Field;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This class is responsible for registering ConfigurationUpdaters and
 * executing them as required.
 */
public class ConfigurationUpdateManager {

  private static final Logger LOG = Logger.getLogger(ConfigurationUpdateManager.class);

  
  /**
   * Version reported when the key is missing or not an integer. Any parsed version is compared
   * against it, so a file without a version is updated whenever the defaults carry a version of 0
   * or more.
   */
  private static final int DEFAULT_VERSION = -1;
  private static final String PARTNER_KEY_PREFIX = "partner";

  /**
   * Updaters are kept sorted by input version. Two updaters with the same input version count as
   * the same element, so only the first one registered is kept.
   */
  private static final Comparator<ConfigurationUpdater> updateComparator = new ConfigurationUpdaterComparator();
  private static final Set<ConfigurationUpdater> updaterSet = new TreeSet<ConfigurationUpdater>(updateComparator);
  

  /** There shouldn't be any instantiations of this class - this is a static utility **/
  private ConfigurationUpdateManager() {
    LOG.trace("ConfigurationUpdateManager() should NOT have been called");
  }
  
  /**
   * Registers the given ConfigurationUpdater
   * @param updater the ConfigurationUpdater to register
   * @return <code>true</code> if the ConfigurationUpdater was registered, <code>false</code> otherwise
   */
  public static boolean registerConfigurationUpdater(final ConfigurationUpdater updater) {
    LOG.trace("registerConfigurationUpdater(ConfigurationUpdater)");
    boolean added = false;
    
    if(updater != null) {
      // Returns false when an updater with the same input version is already registered.
      added = updaterSet.add(updater);
    }
    
    return added;
  }

  /**
   * This method examines the existing and default properties objects to determine
   * if the existing properties object is out of date (i.e., the default properties
   * version is higher than the existing properties version).  If it does need to be 
   * updated, then we also update the partner properties using the new partner properties.
   * @param existingProperties the existing properties or <code>null</code> if the properties could not be loaded
   * @param defaultProperties the default properties
   * @return the updated properties object (if any changes were made)
   */
  public static Properties update(final Properties existingProperties, final Properties defaultProperties, final ManufacturerConfiguration mfgCfg) {
    LOG.trace("update(Properties, Properties)");
    // A null existing object returns the defaults, and null defaults return the existing object.
    // Equal versions return the existing object unchanged.
    if(!needsUpdating(existingProperties, defaultProperties)) {
      return (existingProperties == null ? defaultProperties : existingProperties);
    }
    // Partner keys are replaced before the updaters run, so the updaters see the new partner set.
    replacePartnerProperties(existingProperties, defaultProperties);
    updateUserProperties(existingProperties, defaultProperties);
    updateRequiredFieldProperties(existingProperties, mfgCfg);
    // Stamps the default version even when no chain of updaters reaches it, so the next call finds
    // the properties current.
    setVersion(existingProperties, getVersion(defaultProperties));
    return existingProperties;
  }
  
  
  /**
   * Determines if the given properties need to be updated
   * @param existingProperties - the existing properties for a given manufacturer
   * @param defaultProperties - the default properties for a given manufacturer
   * @return <code>true</code> if the properties need to be updated, <code>false</code> otherwise
   */
  private static boolean needsUpdating(final Properties existingProperties, final Properties defaultProperties) {
    LOG.trace("needsUpdating(Properties, Properties)");
    boolean update = false;
    
    // With either side null there is nothing to compare, and the result is no update.
    if(existingProperties != null && defaultProperties != null) {
      
      final int existingVersion = getVersion(existingProperties);
      final int defaultVersion = getVersion(defaultProperties);
      LOG.info("The existing version = " + existingVersion + ", the default version = " + defaultVersion);
      
      if(existingVersion < defaultVersion) {
        update = true;
      }
      else if(existingVersion > defaultVersion) {
        String msg = "The existing properties file is newer than the default properties for this manufacturer.  This should NEVER happen and something is seriously wrong.";
        LOG.error(msg);
        throw new RuntimeException(msg);
      }
    }
    
    LOG.info("Configuration needs updating = "  + update);
    return update;
  }
  
  /**
   * Returns the version information based on the given Properties object.  If no
   * version information could be found (or parsed) then the default version information
   * is returned.
   * @param properties The Properties object to extract the version from
   * @return the version contained in the given properties
   */
  private static int getVersion(final Properties properties) {
    LOG.trace("getVersion(Properties)");
    int version = DEFAULT_VERSION;
    
    if(properties != null) {
      // This key is the same one written by setVersion.
      final String s = properties.getProperty(ConfigurationManager.CONFIGURATION_VERSION_KEY);
      
      if(s != null) {
        try {
          version = Integer.parseInt(s);
        }
        catch(NumberFormatException nfe) {
          LOG.warn("Unable to parse the configuration version information - '" + s + "'", nfe);
        }
      }
    }
    
    return version;
  }

  /**
   * For the existing properties, we replace all partner properties with any given
   * in the default properties.
   * @param existingProperties the Properties object loaded from a user's hard drive
   * @param defaultProperties the default Properties object for this manufacturer
   */
  private static void replacePartnerProperties(final Properties existingProperties, final Properties defaultProperties) {
    LOG.trace("extractPartnerProperties(Properties)");
    
    // All old partner keys are dropped first, so a partner key found only in the existing file
    // does not survive. The partner set ends up exactly as in the defaults.
    deletePartnerProperties(existingProperties);

    List<String> newPartnerKeys = getPartnerKeys(defaultProperties);
    String value = null;
    
    for(String key: newPartnerKeys) {
      value = defaultProperties.getProperty(key);
      existingProperties.setProperty(key, value);
    }
  }
    
  /**
   * Removes any properties from the given Properties object that contain partner configuration details
   * @param properties Properties object - partner properties are removed from this object
   */
  private static void deletePartnerProperties(final Properties properties) {
    LOG.trace("deletePartnerProperties(Properties)");
  
    if(properties != null) {
      final List<String> deleteKeys = getPartnerKeys(properties);
      
      if(deleteKeys.size() > 0) {
        for(String k : deleteKeys) {
          properties.remove(k);
        }
      }
    }
  }

  /**
   * Returns every key that is part of the partner's configuration
   * @param properties Properties object to extract the list of partner keys from
   * @return a List of String objects that match partner configuration information
   */
  private static List<String> getPartnerKeys(final Properties properties) {
    LOG.trace("getParnerKeys(Properties)");
    final List<String> keys = new ArrayList<String>();
    
    if(properties != null) {
      final Set<Object> propKeys = properties.keySet();
      String key = null;
      
      for(Object o : propKeys) {
        key = o.toString();
        // The match is a plain case-sensitive prefix with no separator, so a key such as
        // "partners.x" counts too.
        if(key.startsWith(PARTNER_KEY_PREFIX)) {
          keys.add(key);
        }
      }
    }
    
    return keys;
  }
  
  
  /**
   * Executes the ConfigurationUpdater instances that match the version of the existing configuration
   * information and update them.
   * @param existingProperties Properties object containing the existing properties
   * @param defaultProperties Properties objects containing the default properties
   */
  private static void updateUserProperties(final Properties existingProperties, final Properties defaultProperties) {
    LOG.trace("updateUserProperties(Properties, Properties)");
    
    int currentVersion = getVersion(existingProperties);
    final int finalVersion = getVersion(defaultProperties);
    
    try {
      // Runs in ascending input version. An updater runs when input <= current < output, and each
      // one advances current, so a chain runs in one pass. Example: current 1, final 3, updaters
      // 1->2 and 2->3 both run, then the loop stops.
      for(ConfigurationUpdater updater : updaterSet) {
        if(currentVersion >= updater.getInputVersion() && currentVersion < updater.getOutputVersion()) {
          updater.update(existingProperties);
          // The version is written after each step so the properties record how far the chain got.
          setVersion(existingProperties, updater.getOutputVersion());
          currentVersion = updater.getOutputVersion();
        }
        
        if(currentVersion >= finalVersion) {
          break;
        }
      }
    }
    catch(Exception e) {
      // Any updater failure is rethrown unchecked. Steps already applied stay in
      // existingProperties.
      final String msg = "Unable to update the configuration - " + e.getMessage();
      LOG.error(msg, e);
      throw new RuntimeException(msg, e);
    }
 
  }
  
  /**
   * Updates the configuration version information in the given properties obkect
   * @param properties Properties object containing configuration properties
   * @param newVersion the configuration version information to set
   */
  private static void setVersion(final Properties properties, final int newVersion) {
    LOG.trace("setVersion(Properties, int)");
    
    if(properties != null) {
      final String v = Integer.toString(newVersion);
      properties.setProperty(ConfigurationManager.CONFIGURATION_VERSION_KEY, v);
    }
  }
  

  
  
  
  /**
   * Used to enforce order of the ConfigurationUpdater instances (stored in
   * a SortedSet) based on the input version of the ConfigurationUpdater.
   */
  private static class ConfigurationUpdaterComparator implements Comparator<ConfigurationUpdater> {

    @Override
    public int compare(ConfigurationUpdater o1, ConfigurationUpdater o2) {
      
      if(o1 == null) {
        return -1;
      }
      
      if(o2 == null) {
        return 1;
      }
      
      // Sorts ascending by input version, with null ordered first.
      return o1.getInputVersion() - o2.getInputVersion();
    }
    
  }
  
  /**
   * This method iterates over all user-required fields for this Manufacturer and overlays
   * the isRequired attribute from the Field object.
   * 
   * @param existingProperties the existing properties for a given manufacturer
   * @param mfgCfg The Manufacturer Configuration properties
   */
  private static void updateRequiredFieldProperties(Properties existingProperties, ManufacturerConfiguration mfgCfg) {
    LOG.trace("updateRequiredFieldProperties(Properties existingProperties, ManufacturerConfiguration mfgCfg)");
    String existReq = null;
    String fieldName = null;
    String fieldPrefix = "dataconnect.fields.";
    String fieldRequired = ".required";
    String fieldNamePostfix = ".name";
    Field defaultField = null;
    // Walks indices 0, 1, 2... and stops at the first index with no ".required" key. Example: with
    // indices 0, 1 and 3 present, only 0 and 1 are visited.
    for(int counter = 0;(existReq = existingProperties.getProperty(fieldPrefix + counter + fieldRequired)) != null; counter ++) {
      fieldName = existingProperties.getProperty(fieldPrefix + counter + fieldNamePostfix);
      defaultField = mfgCfg.getFieldByName(fieldName);
      // Fields the manufacturer configuration does not know keep their existing required value.
      if (defaultField != null) {
        LOG.trace("Setting the field " + fieldName + " isRequired to " + defaultField.isRequired());
        existingProperties.put(fieldPrefix + counter + fieldRequired, Boolean.toString(defaultField.isRequired()));
      }
    }
  }

 
  
}
