/*
 * Configures the APC_INV_STD manufacturer plugin from fixed tables: one identifier that also
 * serves as the resource bundle base name and is part of the default properties file name, two
 * prompted values, ten field definitions and eight operation class names. getDefaultProperties
 * loads that properties file from the class path, and getString reads text from the bundle.
 * getOperations builds a new instance of each listed operation, in table order, on every call.
 * register hands this instance to ConfigurationManager under the same identifier that
 * getManufacturerId returns.
 */
package com.dravavik.dataconnect.plugins.apc_inv_std;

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

public class APC_INV_STDManufacturerConfiguration implements ManufacturerConfiguration
{
    private static final Logger LOG = Logger.getLogger(APC_INV_STDManufacturerConfiguration.class);

    private final static String MANUFACTURER_ID = "APC_INV_STD";
    /**
     * Loaded once during class initialization; if no bundle with this base name exists,
     * ResourceBundle.getBundle throws MissingResourceException and the class cannot be
     * initialized.
     */
    private final static ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
    /**
     * Resolves to "default_APC_INV_STD.properties", which getDefaultProperties looks up on the
     * class path.
     */
    private final static String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";

    /**
     * GS_NUMBER and CLIENT_NAME are the same strings as the constants in
     * APC_INV_STDWorkItemConstants, and FileGenerator reads GS_NUMBER from the work item to build
     * the output file name.
     */
    private static final PromptedValue[] promptedValues = {
            new PromptedValue(0, "GS_NUMBER", PromptedValue.Type.String,
		"dataconnect.apc_inv_std.promptedvalue.gsnumber"),
            new PromptedValue(1, "CLIENT_NAME", PromptedValue.Type.String,
                "dataconnect.apc_inv_std.promptedvalue.clientname"),
    };

    /**
     * Fully qualified class names that getOperations instantiates in this order; the plugin's own
     * FileGenerator sits between RequiredFieldValidator and InfoNowTransporter.
     */
    private static final String[] operations = {
        "com.dravavik.dataconnect.operations.Notification",
        "com.dravavik.dataconnect.operations.ExtractOperation",
        "com.dravavik.dataconnect.operations.ArchiveSourceData",
        "com.dravavik.dataconnect.operations.FieldGenerator",
        "com.dravavik.dataconnect.operations.ApplyTransformRules",
        "com.dravavik.dataconnect.operations.RequiredFieldValidator",
        "com.dravavik.dataconnect.plugins.apc_inv_std.operations.FileGenerator",
        "com.dravavik.dataconnect.operations.InfoNowTransporter"
    };


   /**
    * Indexes 0 to 9 follow array order, and the last argument is true for five fields (0, 1, 2, 3
    * and 8); only Reporting_Date passes a pattern, and every other field passes null.
    */
   private static final Field[] fields = {
            new Field(0, "GS_NUMBER", Field.FieldType.String,null, true ),
            new Field(1, "Reporting_Partner_Name", Field.FieldType.String,null, true ),
            new Field(2, "APC_SKU", Field.FieldType.String,null, true ),
            new Field(3, "Quantity_On_Hand", Field.FieldType.Number,null , true ),
            new Field(4, "Quantity_In_Transit", Field.FieldType.Number,null, false ),
            new Field(5, "Quantity_On_Order", Field.FieldType.Number,null, false ),
            new Field(6, "Reported_Value", Field.FieldType.Number,null, false ),
            new Field(7, "Currency_Code", Field.FieldType.String,null, false ),
            new Field(8, "Reporting_Date", Field.FieldType.Date,"YYYY/MM/DD", true ),
            new Field(9, "Quantity_Orders_On_Hand", Field.FieldType.Number,null , false )
    };

    public APC_INV_STDManufacturerConfiguration()
    {
        LOG.trace("APC_INV_STDManufacturerConfiguration()");
    }

    public String getManufacturerId()
    {
        return MANUFACTURER_ID;
    }

    public Properties getDefaultProperties()
    {
        LOG.trace("getDefaultProperties()");

        Properties properties = new Properties();
        InputStream in = null;
        try{
            in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            if(in==null){
                String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
                // Thrown inside the try, so the catch below wraps it again, and callers always see
                // the manufacturer-specific message.
                throw new RuntimeException(msg);
            }

            properties.load(in);
        }
        catch(Exception e){
            String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        finally{
            if(in!=null){
                // A failure while closing is swallowed so it cannot replace the loaded properties
                // or the exception already in flight.
                try{ in.close();} catch(Exception ignore){ }
            }
        }

        return properties;
    }

    public List<PromptedValue> getPromptedValues()
    {
        // Arrays.asList is a view backed by the shared static array, and the unmodifiable wrapper
        // stops callers from writing through it with set.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    public List<Field> getFields()
    {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    /**
     * Case-insensitive linear scan that returns the first match, so "apc_sku" returns field 2; a
     * null name or no match gives null.
     */
    public Field getFieldByName(String name)
    {
        Field result = null;
        if(name!=null){
            for(Field field: getFields()){
                if(name.equalsIgnoreCase(field.getName())){
                    result = field;
                    break;
                }
            }
        }
        return result;
    }

    public List<Operation> getOperations() {
        LOG.trace("getOperations()");
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        String opName = null;
        try{
            // opName tracks the current entry so the error names the class that failed; the first
            // failure aborts the loop and no partial list is returned.
            for(String operation: operations ){
                opName = operation;
                Class clazz = Class.forName(opName);
                // Class.newInstance needs an accessible no-argument constructor, and each class
                // must implement Operation or the cast fails.
                Operation opInstance = (Operation)clazz.newInstance();
                ops.add(opInstance);
            }
        }
        catch(Exception e){
            String msg = "Unable to create an instance of Operation - " + opName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }

        return ops;
    }

    public String getString(String key)
    {
        LOG.trace("getString(" + key + ")");
        // A null key is rejected up front, but a missing key is only logged and yields null
        // instead of an exception.
        if(key==null) throw new IllegalArgumentException("Null 'key' provided to getString()");

        String value = null;
        try{
            value = resourceBundle.getString(key);
        }
        catch(MissingResourceException mre){
            LOG.error("Unable to get value for key - " + key, mre);
        }

        return value;
    }

    public void register()
    {
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
