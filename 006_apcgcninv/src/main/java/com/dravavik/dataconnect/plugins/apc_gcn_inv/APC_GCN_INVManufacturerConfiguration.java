/*
 * Describes the APC_GCN_INV manufacturer plugin to the configuration framework: its id, a resource
 * bundle for text lookups, default properties read from the classpath, two prompted values, a
 * 16-field record layout, and an ordered list of operation classes. register() hands this object
 * to ConfigurationManager under the manufacturer id. getOperations turns the class names into new
 * Operation instances by reflection on each call. The bundle is loaded during class
 * initialization, before any method runs.
 */
package com.dravavik.dataconnect.plugins.apc_gcn_inv;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ManufacturerConfiguration;
import com.dravavik.dataconnect.configuration.PromptedValue;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.Operation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class APC_GCN_INVManufacturerConfiguration implements ManufacturerConfiguration {
   
    private static final Logger LOG = Logger.getLogger(APC_GCN_INVManufacturerConfiguration.class);
    
    private static final String MANUFACTURER_ID = "APC_GCN_INV";
    
    /**
     * ResourceBundle.getBundle throws MissingResourceException when no bundle of this name exists,
     * so that failure surfaces during class initialization, not in getString.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);   
    
    private static final String DEFAULT_PROPERTIES_FILE = "default_APC_GCN_INV.properties";
    
    /**
     * The GS_NUMBER name matches the work item key that FileGenerator reads to name its output
     * file.
     */
    private static final PromptedValue[] promptedValues = new PromptedValue[] {
        new PromptedValue(0, "GS_NUMBER", PromptedValue.Type.String, "dataconnect.apc_gcn_inv.promptedvalue.gsnumber"),
        new PromptedValue(1, "CLIENT_NAME", PromptedValue.Type.String, "dataconnect.apc_gcn_inv.promptedvalue.clientname")};
    
    /**
     * Order matters: getOperations instantiates these in array order and returns them in that
     * order. Each class needs a public no-argument constructor and must implement Operation, or
     * getOperations throws. This plugin's own FileGenerator is the second-to-last entry.
     */
    private static final String[] operations =
        {"com.dravavik.dataconnect.operations.Notification",
         "com.dravavik.dataconnect.operations.ExtractOperation",
         "com.dravavik.dataconnect.operations.ArchiveSourceData",
         "com.dravavik.dataconnect.operations.FieldGenerator",
         "com.dravavik.dataconnect.operations.ApplyTransformRules",
         "com.dravavik.dataconnect.operations.RequiredFieldValidator",
         "com.dravavik.dataconnect.plugins.apc_gcn_inv.operations.FileGenerator",
         "com.dravavik.dataconnect.operations.InfoNowTransporter"};
    
    /**
     * Each index matches the array position, from 0 to 15. INVENTORY_DATE is the only entry with a
     * pattern. PRICE and EXTENDED_COST are typed String, not Number.
     */
    private static final Field[] fields = new Field[] {
        new Field( 0, "GS_NUMBER", Field.FieldType.String, null, true),
        new Field( 1, "NAME", Field.FieldType.String, null, true),
        new Field( 2, "COUNTRY", Field.FieldType.String, null, false),
        new Field( 3, "CLIENT_SKU", Field.FieldType.String, null, true),
        new Field( 4, "REPORTER_SKU", Field.FieldType.String, null, false),
        new Field( 5, "PRODUCT_NAME", Field.FieldType.String, null, false),
        new Field( 6, "INVENTORY_DATE", Field.FieldType.Date, "MM/DD/YYYY", true),
        new Field( 7, "QUANTITY_ON_HAND", Field.FieldType.Number, null, true),
        new Field( 8, "QUANTITY_ON_ORDER", Field.FieldType.Number, null, false),
        new Field( 9, "QUANTITY_COMMITTED", Field.FieldType.Number, null, false),
        new Field(10, "QUANTITY_FLOAT", Field.FieldType.Number, null, false),
        new Field(11, "QUANTITY_TRANSIT", Field.FieldType.Number, null, false),
        new Field(12, "QUANTITY_BACKORDERED", Field.FieldType.Number, null, false),
        new Field(13, "CURRENCY", Field.FieldType.String, null, false),
        new Field(14, "PRICE", Field.FieldType.String, null, false),
        new Field(15, "EXTENDED_COST", Field.FieldType.String, null, false),
    };
    
    public APC_GCN_INVManufacturerConfiguration() {
        LOG.trace("APC_GCN_INVManufacturerConfiguration()");
    }

    public String getManufacturerId() {
        return MANUFACTURER_ID;
    }
    
    /**
     * Opens and parses the file on every call and returns a new Properties object. Any failure is
     * logged and rethrown as a RuntimeException that names the manufacturer, including a missing
     * file or a parse error.
     */
    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");
        
        Properties properties = new Properties();
        InputStream in = null;
        
        try {
            in = getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            
            if (in == null) {
                String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
                // This is thrown inside the try, so the catch below wraps it. The caller sees the
                // manufacturer message, with this one as the cause.
                throw new RuntimeException(msg);
            }
            
            properties.load(in);            
        }
        catch (Exception e) {
            String msg =
                "Unable to load the default properties for manufacturer - " + getManufacturerId();
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        finally {
            // Errors on close are swallowed so they cannot replace the loaded result or the
            // exception already in flight.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ignored) {};
            }
        }
        
        return properties;        
    }
    
    public List<PromptedValue> getPromptedValues() {        
        // A read-only view over the static array. add, remove and set all throw
        // UnsupportedOperationException, so callers cannot change the shared prompts.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }
    
    public List<Field> getFields() {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }
    
    /**
     * Does a case-insensitive linear search in field order and returns the first match. For
     * example, "quantity_on_hand" returns the field at index 7. A null name or no match returns
     * null.
     */
    public Field getFieldByName(String name) {
        Field result = null;
        
        if (name != null) {
            for (Field field : getFields()) {
                if (name.equalsIgnoreCase(field.getName())) {
                    result = field;
                    break;
                }
            }            
        }
        
        return result;
    }
    
    /**
     * Builds fresh instances on every call, so separate callers never share operation state. The
     * first class that fails aborts the whole list, and the resulting RuntimeException carries the
     * underlying exception as its cause.
     */
    public List<Operation> getOperations() {
        LOG.trace("getOperations()");
        
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        String opName = null;
        
        try {
            for (String operation : operations) {
                // opName is held outside the loop so the catch block can report which class
                // failed.
                opName = operation;                
                Class clazz = Class.forName(opName);
                Operation opInstance = (Operation) clazz.newInstance();
                ops.add(opInstance);
            }
        }
        catch (Exception e) {
            String msg = "Unable to create an instance of Operation - " + opName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        
        return ops;
    }
    
    /**
     * Only a null key is rejected with an exception. A key missing from the bundle is logged and
     * yields null, which callers must handle.
     */
    public String getString(String key) {
        LOG.trace("getString(" + key + ")");
        
        if (key == null) {
            throw new IllegalArgumentException("Null 'key' provided to getString()");            
        }
        
        String value = null;
        
        try {
            value = resourceBundle.getString(key);
        }
        catch (MissingResourceException mre) {
            LOG.error("Unable to get value for key - " + key, mre);
        }
        
        return value;        
    }    
    
    public void register() {        
        ConfigurationManager.registerManufacturer(
            getManufacturerId(), this);               
    }
}
