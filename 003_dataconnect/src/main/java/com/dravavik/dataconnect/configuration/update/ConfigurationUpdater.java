package com.dravavik.dataconnect.configuration.update;

import java.util.Properties;

/**
 * This interface is used to update configuration objects
 * as the user transitions from one version to another. 
 *
 */
public interface ConfigurationUpdater {
  
  /**
   * The version of the configuration that this ConfigurationUpdater
   * can modify.
   * @return the expected input configuration version
   */
  public int getInputVersion();
  
  /**
   * The configuration version of the configuration properties after
   * being modified by this updater.  The returned version should be
   * greater than the input version.
   * @return the output configuration version after calling update(Properties)
   */
  public int getOutputVersion();
  
  /**
   * Called one time to modify the given configuration properties so that it corresponds
   * to the configuration version returned by getOutputVersion().
   * @param old the configuration properties to update to the output version
   */
  public void update(Properties old);
  

}
