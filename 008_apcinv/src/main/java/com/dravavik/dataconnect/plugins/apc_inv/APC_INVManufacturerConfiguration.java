package com.dravavik.dataconnect.plugins.apc_inv;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ManufacturerConfiguration;
import com.dravavik.dataconnect.configuration.PromptedValue;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.Operation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/** 
 * ManufacturerConfiguration for the 'APC_INV' manufacturer
 */
public class APC_INVManufacturerConfiguration implements ManufacturerConfiguration {
    private static final Logger LOG = Logger.getLogger(APC_INVManufacturerConfiguration.class);
    private static final String MANUFACTURER_ID = "APC_INVENTORY";
    /**
     * The bundle base name is the manufacturer id. If that bundle is not on the classpath,
     * ResourceBundle.getBundle throws while the class initializes, so the class cannot be used at
     * all.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
    /**
     * Resolves to "default_APC_INVENTORY.properties". It is looked up through the class loader, so
     * the name is relative to the classpath root.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";
    
    // The Promoted Values that are configurable for the 'APC_INV' manufacturer
    // NOTE: The order of the promoted values will be the order that they are prompted for
    private static final PromptedValue[] promptedValues = {new PromptedValue(0,
                                                                             "GS_NUMBER",
                                                                             PromptedValue.Type.String,
                                                                             "dataconnect.apc_inv.promptedvalue.gsnumber"),
                                                           new PromptedValue(1,
                                                                             "CLIENT_NAME",
                                                                             PromptedValue.Type.String,
                                                                             "dataconnect.apc_inv.promptedvalue.clientname")};    
         
    // The operations that the 'APC_INV' manufacturer needs to perform in the configured order
    // NOTE: The order of the operations is the order that they will be executed in, so do not change this
    //       unless you know what you are doing.
    private static final String[] operations = {"com.dravavik.dataconnect.operations.Notification",
                                                "com.dravavik.dataconnect.operations.ExtractOperation",
                                                "com.dravavik.dataconnect.operations.ArchiveSourceData",
                                                "com.dravavik.dataconnect.operations.FieldGenerator",
                                                "com.dravavik.dataconnect.operations.ApplyTransformRules",
                                                "com.dravavik.dataconnect.operations.RequiredFieldValidator",
                                                "com.dravavik.dataconnect.plugins.apc_inv.operations.FileGenerator",
                                                "com.dravavik.dataconnect.operations.InfoNowTransporter"};
    
    // The fields configured for the 'APC_INV' manufacturer
    private static final Field[] fields = {
      new Field(0, "GS_NUMBER", Field.FieldType.String, null, true),
      new Field(1, "NAME", Field.FieldType.String, null, true),
      new Field(2, "COUNTRY", Field.FieldType.String, null, true),
      new Field(3, "CLIENT_SKU", Field.FieldType.String, null, true),
      new Field(4, "REPORTER_SKU", Field.FieldType.String, null, true),
      new Field(5, "PRODUCT_NAME", Field.FieldType.String, null, false),
      new Field(6, "INVENTORY_DATE", Field.FieldType.Date, "MM/DD/YYYY", true),
      new Field(7, "QUANTITY_ON_HAND", Field.FieldType.Number, null, true),
      new Field(8, "QUANTITY_ON_ORDER", Field.FieldType.Number, null, false),
      new Field(9, "QUANTITY_COMMITTED", Field.FieldType.Number, null, false),
      new Field(10, "QUANTITY_FLOAT", Field.FieldType.Number, null, false),
      new Field(11, "QUANTITY_TRANSIT", Field.FieldType.Number, null, false),
      new Field(12, "QUANTITY_BACKORDERED", Field.FieldType.Number, null, false),
      new Field(13, "CURRENCY", Field.FieldType.String, null, false),
      new Field(14, "PRICE", Field.FieldType.String, null, false),
      new Field(15, "EXTENDED_COST", Field.FieldType.String, null, false)};      
                    
                    
          
    
    /**
     * Constructor
     */
    public APC_INVManufacturerConfiguration() {
      LOG.trace("APC_INVManufacturerConfiguration()");
    }

    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
     */
    public String getManufacturerId() {
        // This is "APC_INVENTORY", not "APC_INV". The same value is the resource bundle base name
        // and the registration key, so changing it changes all three.
        return MANUFACTURER_ID;
    }
    
    /**
     * Get the default properties for this manufacturer
     * @return A properties object representing the manufacturers default properties
     */
    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");
        Properties properties = new Properties();
        InputStream inputStream = null;
        
        try {
            // Load the default properties file
            inputStream = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            // getResourceAsStream returns null rather than throwing when the file is absent. The
            // exception thrown here is caught below and rethrown with the manufacturer message.
            if (inputStream == null) {
                String message = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
                throw new RuntimeException(message);
            }
            properties.load(inputStream);
         } catch (Exception e) {
             String message = "Unable to load the default properties for manufacturer - " + getManufacturerId();
             LOG.error(message, e);
             throw new RuntimeException(message, e);
         } finally {
             if (inputStream != null) {
                // A failure to close is swallowed so it cannot replace the loaded properties or
                // the exception already being thrown.
                try {inputStream.close();} catch (Exception e){/*ignored*/}
             }
         }

        // Every call loads a new Properties object, so a caller can change it without affecting
        // other callers.
        return properties;            
    }
    
    /**
     * Get a list of PromptedValues that are configurable for the 'APC_INV' manufacturer
     * @return An unmodifiable List of PromptedValues that are configurable for the 'APC_INV' manufacturer  
     */
    public List<PromptedValue> getPromptedValues() {
      // The list is a read-only view over the shared static array. Callers cannot add or remove
      // entries, but they get the same PromptedValue objects each time.
      return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }
  
    /**
     * Get a list of Fields that are defined for this data format
     * @return An unmodifiable List of Fields defined for this data format
     */
    public List<Field> getFields() {
      return Collections.unmodifiableList(Arrays.asList(fields));
    }
    
    /**
     * Get the Field with the specified name
     * @param fieldName The name of the field desired
     * @return The Field object for the field with the specified name OR null if none exists with that specified 
     *         name
     */
    public Field getFieldByName(String fieldName) {
      Field field = null;
      
      // A null name returns null instead of throwing. Matching ignores case and the first match
      // wins, so "gs_number" returns field 0.
      if (fieldName != null) {
        Iterator<Field> fieldIterator = getFields().iterator();        
        while(fieldIterator.hasNext()) {
          Field f = fieldIterator.next();
          if (fieldName.equalsIgnoreCase(f.getName())) {
            field = f;
            break;
          }          
        }
      }
      
      return field;
    }    
    
    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getOperations()
     */
    public List<Operation> getOperations() {
      LOG.trace("getOperations()");
      // Each call builds new Operation instances in array order. Every listed class needs a public
      // no-argument constructor and must implement Operation, or the cast fails.
      List<Operation> opList = new ArrayList<Operation>(operations.length);
      
      String operationName = null;
      try {
          // Initialize all of the Operations that this Manufacturer needs to execute
          for (String op : operations) {
              // The name is kept outside the loop so the error message names the class that
              // failed. Any single failure aborts the whole list, and no partial list is returned.
              operationName = op;
              Class<?> opClazz = Class.forName(operationName);
              Operation operation = (Operation)opClazz.newInstance();
              
              // Add the intialized operation to the list
              opList.add(operation);
          }
      } catch (Exception e) {
          String message = "Unable to create an instance of Operation - " + operationName;
          LOG.error(message, e);
          throw new RuntimeException(message, e);
      }
  
      return opList;
    }
    
    /**
     * Return the internationalized (when/if necessary) String value that corresponds with the provided key from the 
     * MANUFACTURERS resource bundle file 
     * @param key The key the value is requested for
     * @return The value that corresponds with the provided key
     */
    public String getString(String key) {
        LOG.trace("getString(" + key + ")");
        // A null key is rejected here with a clear message instead of reaching
        // ResourceBundle.getString.
        if (key == null) {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }
        
        String value = null;
        try {
            value = resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key is only logged, and null is returned, so callers must handle a null
            // value.
            LOG.error("Unable to get value for key - " + key, e);
        }
        return value;
    }   
    
    /**
     * Register this manufacturer configuration with the ConfigurationManager
     */
    public void register() {
        // Registered under MANUFACTURER_ID, which is the key other code uses to look this
        // configuration up.
        ConfigurationManager.registerManufacturer(this.getManufacturerId(), this);
    }
}
