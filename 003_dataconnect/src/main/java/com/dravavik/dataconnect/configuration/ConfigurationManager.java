package com.dravavik.dataconnect.configuration;

import com.dravavik.crypto.AesCipher;
import com.dravavik.dataconnect.configuration.update.ConfigurationUpdateManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.log4j.Logger;

/**
 * ConfigurationManager is a singleton that manages access to configuration information about the
 * DataConnect service. Configuration information includes: 
 *   . The version of the application
 *   
 * @see #getVersion() 
 *   . The language used to display the user interface.
 *     
 * @see #getDisplayLanguage()
 *   . The state of the user interface
 *   
 * @see #getLookAndFeel() 
 *   . The schedule information for automated polling
 *   
 * @see #getSchedules()
 *   . General strings used to prompt the user for values that enable automated polling
 *   
 * @see #getPromptedValues(String) 
 *   . Fields for a particular manufacturer
 *   
 * @see #getFields(String) 
 *   . The configuration properties used to initialize a WorkItem for a given manufacturer.
 *   
 * @see #retrieveManufacturerWorkItem(String)    
 * @see #saveManufacturerWorkItem(String, WorkItem)
 *   . Operations for a particular manufacturer
 * 
 * @see com.dravavik.dataconnect.operation.Operation
 * @see #getOperations(String) 
 */
public final class ConfigurationManager 
{
  private static final Logger LOG = Logger.getLogger(ConfigurationManager.class);

  /**
   * Eagerly created. All state below is static, so every caller of getInstance() shares the same
   * schedules, registrations and installation directory.
   */
  private static final ConfigurationManager      instance             = new ConfigurationManager();
  
  /*
   *  The following constants specify the location of the DataConnect installation directory.
   *  
   *  SERVICE_INSTALL_DIR_KEY - The Preferences key used to hold the installation dir
   *  ALT_INSTALL_DIR         - The fixed installation dir used by all Linux and Mac installations
   *  
   *  On other systems, the installation directory is read from the Preferences key above.
   *  
   *  On Linux/Mac systems, ALT_INSTALL_DIR will be used as the installation directory.
   * @see Preferences
   */
  private static final String             SERVICE_INSTALL_DIR_KEY = "ServiceInstallDir";
  private static final String                  ALT_INSTALL_DIR    = "/opt/inow/DataConnect";
  
  private static final String      BACKUP_FILE_EXTENSION         = ".backup";  //Appended to backup file
   
  public static final String             CONFIG_ROOT_KEY         = "dataconnect";              //common prefix for properties
  public static final String                  NAME_KEY           = ".name"; 
  public static final String                 VALUE_KEY           = ".value"; 
  public static final String               ENABLED_KEY           = ".enabled"; 
  public static final String                NUMBER_KEY           = ".{0}"; 
  public static final String              MNEMONIC_KEY           = ".mnemonic"; 
  public static final String           ACCELERATOR_KEY           = ".accelerator"; 
  public static final String               TOOLTIP_KEY           = ".tooltip"; 
  public static final String     PROPERTY_SPLIT_STRING           = "~";
  public static final String              CONFIG_DIR             = "config";   
  private static final String     SCHEDULE_CONFIG_FILE           = "Schedule.properties";
  private static final String             SCHEDULES_KEY          = ".schedules";
  private static final String        CRON_EXPRESSION_KEY         = ".cronExpression";
  private static final int                INDEX_NOT_FOUND        = -1;
  private static final String       PROPERTIES_EXTENSION         = ".properties";
  
  private static final String             VERSION_KEY            = "dataconnect.version"; //Application version 
  private static final String          LOOK_AND_FEEL_KEY         = "LookAndFeel";
  
  public static final String CONFIGURATION_VERSION_KEY           = "dataconnect.configuration.version";
  
  /**
   * The resource bundle that holds the general configuration strings (including: app version,
   * prompts, etc).
   */
  private static ResourceBundle   resourceBundle;
  
  /*
   * Holds the implementation's schedule properties that are used to determine when automated 
   * polling takes place for each manufacturer.
   * @see #loadSchedules()
   */
  private static final Properties          scheduleProperties    = new Properties();   
  
  /**
   * A collection of configuration objects, each knowing how to configure itself for a particular
   * manufacturer. The "key" of the map is the manufacturerId.
   * @see #registerManufacturer(String, ManufacturerConfiguration) 
   */
  private static final ConcurrentHashMap<String, ManufacturerConfiguration> 
                                            manufacturerConfigs   = new ConcurrentHashMap<String, ManufacturerConfiguration>(); 
  
  private static       String                  rootDir                = null;   //root installation dir
  
  /**
   * One AesCipher serves every configuration read and write, so a file can only be read back with
   * the same cipher that encrypted it.
   */
  private static       AesCipher               cipher                 = new AesCipher();
  
  private ConfigurationManager()
  {
    LOG.trace("ConfigurationManager()");
  }
  
  /**
   * Registers the configuration strategy to be applied for a particular manufacturer.
   * @param manufacturerId
   * @param manufacturerConfiguration
   */
  public static void registerManufacturer(String manufacturerId, 
                                          ManufacturerConfiguration manufacturerConfiguration)
  {
    LOG.trace("registerManufacturer(String, ManufacturerConfiguration)");
	  
    // An existing registration for the same manufacturerId is kept
    manufacturerConfigs.putIfAbsent(manufacturerId, manufacturerConfiguration);
  }
  
  /**
   * Initializes the ConfigurationManager with the specified bundleName
   * @param bundleName the resource bundle used to store 'resources'
   */
  public synchronized static void initialize(String bundleName)
  {
	  LOG.trace("initialize()");
    // The directory is resolved before delegating, so a value cached by an earlier
    // getInstallationDir() call, or the OS/Preferences lookup, is reused here.
    ConfigurationManager.initialize(bundleName, ConfigurationManager.getInstallationDir());
  }
  
  /**
   * Initializes the ConfigurationManager with the specified bundleName and installation dir
   * @param bundleName the resource bundle used to store 'resources'
   * @param rootDirectory the root installation directory
   */
  public synchronized static void initialize(String bundleName, String rootDirectory)
  {
	  LOG.trace("initialize(String, String)");
	  
    // ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be found;
    // the installation directory and schedules are then left unchanged.
    resourceBundle = ResourceBundle.getBundle(bundleName);
    setInstallationDir(rootDirectory);  //ALWAYS overwrite the rootDir
    rootDir = rootDirectory;
    
    // The installation directory must be set before this call, because the schedule file path is
    // built from it.
    loadSchedules();
  }
  
  /**
   * Gets and returns the installation directory
   * @return a String representing the installation directory
   */
  public static String getInstallationDir()
  {
	LOG.trace("getInstallationDir()");	


	// Cached after the first non-null lookup. A null from Preferences is not cached, so the next
	// call looks again.
	if (rootDir != null)
      return rootDir;
    
    String osName = System.getProperty("os.name");
    String installDir;
    // Only os.name values starting with "Mac" or "Linux" use the fixed directory. Every other
    // system, including a missing os.name, reads the Preferences key.
    if (osName != null && 
        (osName.startsWith("Mac") || osName.startsWith("Linux")))
    {
      installDir = ALT_INSTALL_DIR;
    }
    else
    {
      installDir = getInstallDirFromPreferences();
    }
    
    rootDir = installDir;
    return installDir;
  }
  
  /**
   * Sets the installation directory to the specified value. This method always overwrites an 
   * existing value.
   * @param installationDir
   */
  public static void setInstallationDir(String installationDir)
  {
    LOG.trace("setInstallationDir(String)");
    LOG.debug("  Setting Preferences Install Dir - " + installationDir);
    rootDir = installationDir;
  }
  
  /*
   * Gets and returns the installation directory from the system Preferences
   * @return a String representing the installation directory
   */
  private static String getInstallDirFromPreferences()
  {
    LOG.trace("getInstallDirFromPreferences()");

    // Returns null when the key has not been set in the system node.
    String installDir = ConfigurationManager.getPreferences().get(SERVICE_INSTALL_DIR_KEY, 
                                                                  null);
    LOG.debug("   Preferences Install Dir - " + installDir);
    return installDir;
  }
  
  /*
   * Gets and returns the Preferences object. 
   * @return the Preferences object.
   * @see Preferences
   */
  private static Preferences getPreferences()
  {
    LOG.trace("getPreferences()");
    
    // System node for this class's package, shared by the installation directory and the Look &
    // Feel key.
    Preferences node = Preferences.systemNodeForPackage(ConfigurationManager.class);
    return node;
  }
  
  /**
   * Gets and returns the singleton reference to the ConfigurationManager
   * @return the singleton reference to the ConfigurationManager
   */
  public static ConfigurationManager getInstance()
  {
    return ConfigurationManager.instance;
  }
  
  /*
   * Gets the schedule properties from the configuration file and stores it from internal reference.
   * @see #scheduleProperties 
   */
  private static void loadSchedules()
  {
	LOG.trace("loadSchedules()");  
    try
  {
      File scheduleFile = getScheduleFile();
      Properties properties = loadPropertiesFile(scheduleFile);
      
      // Cleared only after the file has loaded, so a missing or unreadable file leaves the
      // previously loaded schedules in place.
      scheduleProperties.clear();
      scheduleProperties.putAll(properties);
    }
    catch(Exception e)
    {
      LOG.warn("Unable to load the schedule properties file", e);
    }
  }
  
  /*
   * Gets and returns a File reference to the schedule configuration file.
   * @return a File reference to the schedule configuration file.
   */
  private static File getScheduleFile()
  {
	LOG.trace("getScheduleFile()");  
    
	// Resolves to <installDir>/config/Schedule.properties.
	StringBuilder buf = new StringBuilder(ConfigurationManager.getInstallationDir());
    buf.append(File.separator);
    buf.append(CONFIG_DIR);
    buf.append(File.separator);
    buf.append(SCHEDULE_CONFIG_FILE);
    
    File scheduleFile = new File(buf.toString());
    // Only a warning; the later load fails on the missing file and reports it.
    if (!scheduleFile.exists())
    {
        LOG.warn("Unable to find Schedule.properties - " + buf.toString());
    }
    return scheduleFile;
  }
  
  /**
   * Loads the specified properties file and returns a Properties reference containing its
   * contents
   * @return a Properties reference loaded from the specified propertiesFile
   */
  public static Properties loadPropertiesFile(File propertiesFile)
  {
	LOG.trace("loadPropertiesFile(File)");  
    
    Properties props = new Properties();
    InputStream in = null;
    try
    {
      in = getInputStream(propertiesFile);
      props.load(in);
    }
    catch(Exception e)
    {
      String msg = "Unable to load the properties file - " + propertiesFile.toString();
      LOG.error( msg, e);
      // Every failure, including a missing file or failed decryption, surfaces as a
      // RuntimeException naming the file. Errors on close are ignored.
      throw new RuntimeException(msg, e);
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch(Exception ioe)
        {
        } 
      }
    }
    
    return props;
  }
  
  /**
   * Stores the Properties reference to the specified properties file.
   * @param propertiesFile the properties file to save to
   * @param properties the Properties reference to persist
   */
  public static void savePropertiesFile(File propertiesFile, Properties properties)
  {
	  LOG.trace("savePropertiesFile(File, Properties)");  
    
    OutputStream out = null;
    try
    {
      // Output is encrypted whenever enableEncryption() returns true, so a file that was read as
      // plain text is written back encrypted.
      out = getOutputStream(propertiesFile);
      properties.store(out, "ConfigurationManager.savePropertiesFile()");
      // closing here reports a failure to write the last encrypted block
      out.close();
    }
    catch(Exception ioe)
    {
      String msg = "Unable to save the properties file - " + propertiesFile.toString();
      LOG.error(msg, ioe);
      throw new RuntimeException(msg, ioe);
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch(Exception e)
        {
        }
      }
    }
  }

  /*
   * Returns a Properties object containing the configuration properties for the specified
   * manufacturerId.
   * @param manufacturerId
   * @return a Properties object containing the configuration properties for the specified
   *         manufacturerId.
   * @see {@link #createManufacturerFile(String)}
   * @see {@link #loadPropertiesFile(File)}
   */
  private static Properties loadProperties(String manufacturerId)
  {
	LOG.trace("loadProperties(String)");  
    
    File mfgPropertiesFile = createManufacturerFile(manufacturerId);
    return loadPropertiesFile(mfgPropertiesFile);
  }
  
  /*
   * Creates and returns the properties file used to configure the specified manufacturer.
   * @param manufacturerId the id used to identify a particular manufacturer.
   * @return the properties file used to configure the specified manufacturer.
   * @see #loadProperties(String)
   */
  private static File createManufacturerFile(String manufacturerId)
  {
	LOG.trace("createManufacturerFile(String)");  
    
    // Example: id "m1" gives <installDir>/m1/m1.properties.
    StringBuilder buf = new StringBuilder(ConfigurationManager.getInstallationDir());
    buf.append(File.separator);
    buf.append(manufacturerId);
    buf.append(File.separator);
    buf.append(manufacturerId);
    buf.append(PROPERTIES_EXTENSION);
    
    File file = new File(buf.toString());
    // Only a warning; loading a missing file throws later in loadPropertiesFile.
    if (!file.exists())
    {
      LOG.warn("Unable to find the Manufacturer's configuration file - " + buf.toString());
    }
    return file;
  }

  /**
   * Returns a List of all of the manufacturers that are known by the ConfigurationManager
   * @return a List of all of the manufacturers that are known by the ConfigurationManager
   */
  public List<String> getManufacturerIds()
  {
    LOG.trace("getManufacturerIds()");

    Set<String> mfgSet = manufacturerConfigs.keySet();
    // Copies the live key set so later registrations do not change the returned list. The order is
    // not defined.
    return new ArrayList<String>(mfgSet);
  }
  
  /**
   * Saves the current Schedule information to the schedule configuration file.
   */
  public void saveSchedules()
  {
	LOG.trace("saveSchedules()");  
    
    File file = getScheduleFile();
    // The current file is moved aside before writing, so if the save fails the previous contents
    // survive only in the .backup file.
    this.backupPropertiesFile(file.getAbsolutePath());
    savePropertiesFile(file, scheduleProperties);
  }
  
  /**
   * Returns the ScheduleDescription for the specified manufacturer
   * @param manufacturerId the id used to identify a particular manufacturer.
   * @return the ScheduleDescription for the specified manufacturer
   */
  public ScheduleDescription getSchedule(String manufacturerId)
  {
	LOG.trace("getSchedule(String)");  
     
    this.verifyManufacturerId(manufacturerId);
    ScheduleDescription scheduleDescription = new ScheduleDescription(manufacturerId);
    
    if (scheduleProperties != null)
    {
      // With no stored entry the description keeps a null cron expression and enabled false.
      int scheduleIndex = findManufacturerScheduleIndex(manufacturerId);
      if (scheduleIndex != INDEX_NOT_FOUND)
      {
        String baseKey = this.createSchedulesKey(scheduleIndex);
        String cronExpression = scheduleProperties.getProperty(baseKey + CRON_EXPRESSION_KEY);
        //Make sure we only set the cronExpression if it's a valid value!!!!
        if (!ScheduleDescription.isValidCronExpression(cronExpression))
        {
          // A null expression is later read as RunOnce by ScheduleDescription.getFrequency().
          cronExpression = null;
        }
        // parseBoolean gives false for a missing value or for anything other than "true", ignoring
        // case.
        boolean enabled = Boolean.parseBoolean(scheduleProperties.getProperty(baseKey + ENABLED_KEY));
        
        scheduleDescription.setCronExpression(cronExpression);
        scheduleDescription.setEnabled(enabled);
      }
    }
    
    return scheduleDescription;
  }
  
  /*
   * Returns the index matching the schedule information for the specified manufacturer. When this 
   * method finds a match, the index can be used as part of a key to pull back specific schedule 
   * information for the manufacturer.
   * @param manufacturerId the id used to identify a particular manufacturer.
   * @return the index matching the schedule information for the specified manufacturer, or -1 when 
   *         no match can be found.
   */
  private int findManufacturerScheduleIndex(String manufacturerId)
  {
    LOG.trace("findManufacturerSchedule(String)");  	
    
    int index = INDEX_NOT_FOUND;
    
    if (scheduleProperties == null)
    {
      return index;
    }
    
    // Entries are scanned from index 0, and the scan stops at the first missing name. Indices must
    // therefore be contiguous; an entry after a gap is never found.
    int count = 0;
    String name;
    do
    {
    	 String key = this.createSchedulesKey(count) + NAME_KEY;
      name = scheduleProperties.getProperty(key);
      if (name != null && name.equals(manufacturerId))
      {
        index = count;
        break;
      }
      
      count++;
    }
    while (name != null);
    
    return index;
  }
  
  /*
   * Create the key (using the schedule index) used to lookup the schedule specific information.
   * @param index the current (or discovered) schedule index.
   * @return a key used to pull back a specific schedule.
   */
  private String createSchedulesKey(int index)
  {
    LOG.trace("createSchedulesKey(int)");  	
    
    // Example: index 2 gives "dataconnect.schedules.2". MessageFormat formats numbers in the
    // default locale, so from 1000 up a grouping separator appears in the key (for example "1,000"
    // in English locales).
    return (CONFIG_ROOT_KEY + SCHEDULES_KEY + MessageFormat.format(NUMBER_KEY, index)); 
  } 
  
  /**
   * Returns a List of ScheduleDescriptions, one for each registered manufacturer.
   * @return a List of ScheduleDescriptions, one for each registered manufacturer.
   */
  public List<ScheduleDescription> getSchedules()
  {
	  LOG.trace("getSchedules()");  
    
	  List<ScheduleDescription> schedules = new ArrayList<ScheduleDescription>();
    
    Set<String> keys = manufacturerConfigs.keySet();
    if (keys == null)
    {
    	String msg = "There are no manufacturers registered with the ConfigurationManager";
      LOG.warn(msg);
      return schedules;
    }

    // One description per registered manufacturer, including those with no stored schedule, which
    // come back with default values.
    for(String mfg : keys)
    {
    	ScheduleDescription sd = this.getSchedule(mfg);
      schedules.add(sd);
    }
      
    return schedules;
  }
  
  /**
   * Reloads the schedule configuration file and returns the ScheduleDescriptions for all
   * registered manufacturers.
   * @see #loadSchedules()
   * @return a List of ScheduleDescriptions, one for each registered manufacturer.
   */
  public synchronized List<ScheduleDescription> getUpdatedSchedules()
  {
	LOG.trace("getUpdatedSchedules()");  
    
    //Reload all of the schedules...
    loadSchedules();
    
    // The reload above replaces the in-memory schedules with the file's contents. If it succeeds,
    // setSchedule() changes not yet written by saveSchedules() are discarded.
    return this.getSchedules();
  }
  
  /**
   * Sets the schedule information for a particular manufacturer to the specified values.
   * @param description the description information to be used as part of setting the desired schedule.
   */
  public void setSchedule(ScheduleDescription description)
  {
	  LOG.trace("setSchedule(ScheduleDescription)");  
    
	  this.verifyManufacturerId(description.getManufacturerId());
    // Reuses the existing slot for a known manufacturer; otherwise the entry is appended at the
    // next index.
    int index = findManufacturerScheduleIndex(description.getManufacturerId());
    if (index == INDEX_NOT_FOUND)
    {
      index = getNextScheduleIndex();
    }
    
    String baseKey = this.createSchedulesKey(index);
    // Changes stay in memory until saveSchedules(). A null cron expression is stored as "", and
    // getSchedule() later reads it back as null because it fails validation.
    scheduleProperties.setProperty(baseKey + NAME_KEY, 
    		                          nullToEmptyString(description.getManufacturerId()));
    scheduleProperties.setProperty(baseKey + CRON_EXPRESSION_KEY, 
    		                          nullToEmptyString(description.getCronExpression()));
    scheduleProperties.setProperty(baseKey + ENABLED_KEY, 
    		                          Boolean.toString(description.isEnabled()));
  }
  
  /*
   * Gets the next available schedule index.
   * @see #getSchedule(String) 
   */
  private int getNextScheduleIndex()
  {
    LOG.trace("getNextScheduleIndex()");
    
    // Counts keys ending in ".name". With contiguous entries 0..n-1 this is n (entries 0, 1, 2
    // give 3), which keeps the index sequence gap-free.
    int count = 0;
    Set<Object> keySet = scheduleProperties.keySet();
    if (keySet == null)
    {
      return count;
    }
    
    Iterator<Object> i = keySet.iterator();
    while(i.hasNext())
    {
    	// Keys are Strings whether loaded from a file or set through setProperty.
    	String key = (String)i.next();
      if (key.endsWith(NAME_KEY))
        count++;
    }
    
    return count;
  }
  
  private String nullToEmptyString(String input)
  {
    LOG.trace("nullToEmptyString(String)");	
    
    return (input == null ? "" : input);
  }
  
  /** 
   * Returns the String representation of the value specified by the specified key. 
   * 
   * @param key the name of the "key/value" pair used to prompt for user specified values.
   * 
   * @return the String representation of the value specified by the specified key. 
   * @see ConfigurationManager#getPromptedValues(String) 
   */
  public String getString(String key)
  {
	  LOG.trace("getString(" + key + ")");  
    
    if (key == null)
      throw new IllegalArgumentException("Null 'key' provided to getString()");
    
    String value = null;
    try
    {
      // Requires initialize() to have run, since resourceBundle is only assigned there. A missing
      // key is logged and yields null instead of throwing.
      value = resourceBundle.getString(key);
    }
    catch(MissingResourceException mre)
    {
      LOG.error("Unable to get value for key - " + key, mre);
    }
    
    return value;
  }
  
  /**
   * Returns a String array representation of the values specified by the specified (delimited key). 
   * 
   * @param key the name of the "key/value" pair used to prompt for user specified values.
   * 
   * @return the String array representation of the value specified by the specified (delimited) key. 
   */
  public String[] getStrings(String key)
  {
	  LOG.trace("getStrings(String)");  
    
    String str = this.getString(key);
    // split takes a regex, and "~" has no special meaning in one. Trailing empty values are
    // dropped: "a~b~" gives ["a", "b"].
    return (str != null ? str.split(ConfigurationManager.PROPERTY_SPLIT_STRING) : null);
  }
  
  /** 
   * Returns the Integer representation of the value specified by the specified key. This method 
   * will return 'null' if the specified String cannot be converted into an Integer.
   * 
   * @param key the name of the "key/value" pair used to prompt for user specified values.
   * 
   * @return the Integer representation of the value specified by the specified key. 
   * @see ConfigurationManager#getPromptedValues(String) 
   */
  public Integer getInteger(String key)
  {
	  LOG.trace("getInteger(" + key + ")");  
    
	  String str = this.getString(key);
    Integer integer = null;
    if (str == null)
      return integer;
    
    try
    {
      // The value is not trimmed. " 5", "5.0" or a value beyond the int range fails conversion and
      // yields null.
      integer = new Integer(str);
    }
    catch(NumberFormatException nfe)
    {
      LOG.error("Error converting '" + str + "' to an Integer for key - " + key, nfe);
    }
    
    return integer;
  }
  
  /** 
   * Returns the default value, if the specified key cannot be converted into an Integer. Otherwise 
   * this method returns the value extracted for the specified key.
   * 
   * @param key the name of the "key/value" pair used to prompt for user specified values.
   * @param defaultValue the default value to be used if the value cannot be extracted based on the
   *                     specified key.
   * 
   * @return the Integer representation of the value specified by the specified key.
   * @see ConfigurationManager#getPromptedValues(String)
   * @see ConfigurationManager#getInteger(String) 
   */
  public Integer getInteger(String key, Integer defaultValue)
  {
	  LOG.trace("getInteger(String, Integer)");  
    
    Integer value = this.getInteger(key);
    if (value == null)
      value = defaultValue;
    
    return value;
  }
  
  /** 
   * Gets and returns the String value associated with the specified manufacturer AND key.
   * @param manufacturerId the unique identifier of the manufacturer
   * @param key the key used to lookup the prompted value
   * @return the String value associated with the specified manufacturer AND key
   */
  public String getManufacturerSpecificString(String manufacturerId, String key)
  {
	LOG.trace("getManufacturerSpecificString(String, String)");  
    
    this.verifyManufacturerId(manufacturerId);
    ManufacturerConfiguration mfgCfg = manufacturerConfigs.get(manufacturerId);
    // verifyManufacturerId rejects only null. The id must also be registered, since the looked-up
    // configuration is used without a null check.
    return mfgCfg.getString(key);
  }
  
  /**
   * Returns the version of the application.
   * @return the version of the application.
   */
  public String getVersion()
  {
    LOG.trace("getVersion()");
    
    return getString(VERSION_KEY);
  }
  
  /**
   * Returns the WorkItem associated with the specified manufacturer.
   * @param manufacturerId the manufacturer used to identify a WorkItem.
   * @return the WorkItem associated with the specified manufacturer.
   */
  public WorkItem retrieveManufacturerWorkItem(String manufacturerId)
  {
	LOG.trace("retrieveManufacturerWorkItem(String)");  
    
    this.verifyManufacturerId(manufacturerId);
    
    Properties existingProperties = null;
    try
    {
      // A missing or unreadable manufacturer file is not fatal; the update then runs with null
      // existing properties.
      existingProperties = loadProperties(manufacturerId);
    }
    catch(RuntimeException ignore)
    {
    }
    
    Properties defaultProperties = null;
    ManufacturerConfiguration mfgCfg = null;
    try
    {
      // For an unregistered id both mfgCfg and defaultProperties stay null. A failing
      // getDefaultProperties() also leaves defaultProperties null.
      mfgCfg = manufacturerConfigs.get(manufacturerId);
      defaultProperties = mfgCfg.getDefaultProperties();
    }
    catch(Exception e)
    {
      LOG.warn("Unable to load the default properties for manufacturer - " + manufacturerId);
    }
    
    LOG.info("Updating configuration for manufacturer - " + manufacturerId);
    Properties updatedProperties = null;
    try
    {
      updatedProperties = ConfigurationUpdateManager.update(existingProperties, 
    		
                                                            defaultProperties, 
                                                            mfgCfg);
    }
    catch(RuntimeException re)
    {
      // The manufacturer id is prefixed to the message. The new exception keeps the original's
      // cause, not the original exception itself.
      throw new RuntimeException("For Manufacturer '" + manufacturerId + "' - " + re.getMessage(), 
                                 re.getCause());
    }
    
    WorkItem item = new WorkItem();
    item.addProperties(updatedProperties);
    // Set after addProperties so it replaces any manufacturerId key read from the file.
    item.setProperty("manufacturerId", manufacturerId);
    
    return item;
  }
  
  /**
   * Stores the specified WorkItem using the specified manufacturerId.
   * @param manufacturerId the manufacturerId used to identify the WorkItem
   * @param workItem the WorkItem to store.
   */
  public void saveManufacturerWorkItem(String manufacturerId, WorkItem workItem)
  {
	LOG.trace("saveManufacturerWorkItem(String, WorkItem)");  
    
    this.verifyManufacturerId(manufacturerId);
    
    File propertiesFile = createManufacturerFile(manufacturerId);
    // The backup is taken before writing. Backup failures are only logged, so the save still
    // proceeds.
    backupPropertiesFile(propertiesFile.getAbsolutePath());
    
    Properties properties = workItem.getProperties();
    savePropertiesFile(propertiesFile, properties);
  }
  
  /*
   * Backup the existing properties file before persisting in changes made to the properties
   * @param propertiesFileName the name of the properties file on disk
   * @see #saveManufacturerWorkItem(String, WorkItem)
   */
  private void backupPropertiesFile(String propertiesFileName)
  {
	LOG.trace("backupConfigFile(String)");  
    
    // Example: ".../m1/m1.properties" becomes ".../m1/m1.properties.backup". Only one backup
    // generation is kept.
    String backupFileName = propertiesFileName + BACKUP_FILE_EXTENSION;
	try
	{
      // The old backup is deleted first so the move below has a free target.
      if (FileUtilities.fileExists(backupFileName))
        FileUtilities.deleteFile(backupFileName);
    }
    catch(Exception e)
    {
      LOG.error("Unabled to delete the existing backup file - " + backupFileName, e);
    }
    
    try
    {
      FileUtilities.moveFile(propertiesFileName, backupFileName);
    }
    catch(Exception e)
    {
      LOG.error("Unable to backup the existing properties file - " + propertiesFileName, e);
    }
  }
  
    /**
     * Returns a List of Operations for the specified manufacturer.
     * @return a List of Operations for the specified manufacturer.
     * @see Operation
     */
	public List<Operation> getOperations(String manufacturerId)
	{
	  LOG.trace("getOperations(String)");  
    
	  this.verifyManufacturerId(manufacturerId);
	  // As in getManufacturerSpecificString, the id must be registered.
	  ManufacturerConfiguration mfgCfg = manufacturerConfigs.get(manufacturerId);
	  
	  return mfgCfg.getOperations();
	}

	/**
	 * Returns the fields (providing global context) associated with the specified manufacturer.
	 * @param manufacturerId  the manufacturer whose fields are returned
	 * @return  the fields (providing global context) associated with the specified manufacturer.
	 */
	public List<Field> getFields(String manufacturerId)
	{
	  LOG.trace("getFields(String)");
	  
	  this.verifyManufacturerId(manufacturerId);
	  ManufacturerConfiguration mfgCfg = manufacturerConfigs.get(manufacturerId);
	  
	  return mfgCfg.getFields();
	}

  /**
   * Returns the PromptedValues associated with the specified manufacturerId. 
   * @param manufacturerId the unique identifier for this particular manufacturer
   * @return a list of PromptedValues associated with the specified manufacturerId. 
   * @see PromptedValue
   */
	public List<PromptedValue> getPromptedValues(String manufacturerId)
	{
      LOG.trace("getPromptedValues(String)");
      
      this.verifyManufacturerId(manufacturerId);
  	  ManufacturerConfiguration mfgCfg = manufacturerConfigs.get(manufacturerId);
  	  
      return mfgCfg.getPromptedValues();
	}

	/**
	 * Returns the configuration version for DataConnect
	 * @return the configuration version
	 */
	public String getConfigurationVersion()
	{
	  return "1.0";
	}
	
	
	private Properties loadUIProperties()
	{
		LOG.trace("loadUIProperties()");		
		
		Properties props = null;
		
		
		
		return props;
	}
	
	private void saveUIProperties(Properties props)
	{
		LOG.trace("saveUIProperties(Properties)");
		
	}
	
	/** 
	 * Stores the Look & Feel information in the Preferences
	 */
	public void setLookAndFeel(String lookAndFeel)
	{
        LOG.trace("setLookAndFeel(String)");
        try
        {
          // Preferences.put throws on a null value; that and any storage error are only logged.
          getPreferences().put(LOOK_AND_FEEL_KEY, lookAndFeel);
        }
        catch(Exception e)
        {
          LOG.error("Error saving the Look & Feel preferences", e);
        }
	}
	
	/** 
	 * Retrieve the Look & Feel information from the Preferences, or null if not set.
	 */
	public String getLookAndFeel()
	{
      LOG.trace("getLookAndFeel()");
      this.loadUIProperties();
      // Null when no Look & Feel has been stored.
      return getPreferences().get(LOOK_AND_FEEL_KEY, null);
	}
	
	/**
	 * Returns the display language
	 * @return the display language
	 */
	public String getDisplayLanguage()
	{
      LOG.trace("getDisplayLanguage()");
      
      return null;
	}
	
	/**
	 * Set the display language to the specified language
	 * @param language the language to use during display of the UI
	 */
	public void setDisplayLanguage(String language)
	{
      LOG.trace("setDisplayLanguage(String)");
      
	}
	
	/**
	 * Returns a flag whether encryption is enabled.
	 * @return true to encrypt configuration files
	 */
	public static boolean enableEncryption()
	{
      LOG.trace("enableEncryption()");	    
	  // Fixed at true, so every file written through getOutputStream is encrypted.
	  return true;
	}
	
	private void verifyManufacturerId(String manufacturerId)
	{
      LOG.trace("verifyManufacturerId(" + manufacturerId + ")");
      // Only null is rejected; registration is not checked here.
      if (manufacturerId == null)
        throw new IllegalArgumentException("Null 'manufacturerId' provided");
	}
	
    //------------------------------
    //  Encryption methods
    //------------------------------
    
    /*
     * Return an InputStream attached to the specified File. When the file is encrypted, the 
     * InputStream is decorated to decrypt the original stream.
     * @param file the File to read
     * @return an InputStream attached to the specified File.
     * @throws Exception it there is a failure creating the streams or decryption fails
     * @see #isEncrypted(File)
     */
    private static InputStream getInputStream(final File file) throws Exception
    {

      LOG.trace("getInputStream()");
      //Do a simple check to see if the file is encrypted before using the decryption mechanism
      InputStream in = new FileInputStream(file);
      // The file is opened before isEncrypted reads its first line through a separate reader. The
      // two streams are independent.
      if (isEncrypted(file))
      {
        LOG.info("     Decrypting configuration file");
        in = new CipherInputStream(in, cipher.getDecryptCipher());
      }
      return in;
    }
    
  /*
   * Return an OutputStream attached to the specified File. When encryption is enabled, the 
   * OutputStream is decorated to encrypt the original stream.
   * @param file the File to write
   * @return an OutputStream attached to the specified File.
   * @throws Exception it there is a failure creating the streams or encryption fails
   * @see #enableEncryption()
   */
    private static OutputStream getOutputStream(final File file) throws Exception
    {
      LOG.trace("getOutputStream()");		

      OutputStream out = new FileOutputStream(file);
      if (enableEncryption())
      {
    	LOG.info("     Encrypting output");
        out = new CipherOutputStream(out, cipher.getEncryptCipher());
      }
      return out;
    }
    
  /*
   * Return true unless the first line of the File is a comment line (plain properties file)
   * @param file the file to inspect
   * @return true if the contents of the File contain encrypted information
   */
    private static boolean isEncrypted(final File file)
    {
      LOG.trace("isEncrypted(File)");

      // Defaults to encrypted, so an unreadable file or a first line not starting with "#" is
      // treated as encrypted.
      boolean encrypted = true;
      BufferedReader in = null;
      try 
      {
        in = new BufferedReader(new FileReader(file));
        
        // readLine returns null on an empty file. The resulting exception is swallowed, and the
        // file counts as encrypted.
        String line = in.readLine();
        if (line.startsWith("#"))
        {
          encrypted = false;
        }
      }
      catch(Exception ignore)
      {
      }
      finally
      {
        try
        {
          if (in != null)
            in.close();
        }
        catch(Exception e)
        {
        }
      }
      
      LOG.info("     encrypted file = " + encrypted);
      return encrypted;
    }
	
}
