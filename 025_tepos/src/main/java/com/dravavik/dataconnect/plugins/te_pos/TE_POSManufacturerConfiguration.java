/*
 * Supplies the fixed setup for one manufacturer plugin: two prompted values, a 52-column field
 * layout, default properties read from the classpath, and the operation classes a run uses. All of
 * this lives in static arrays, so every instance shares it, and the list getters hand out
 * read-only views instead of the arrays. The manufacturer ID is used both as the base name of the
 * resource bundle behind getString and as the key under which register hands this instance to
 * ConfigurationManager. getOperations builds the operations by reflection and keeps the order of
 * the operations array.
 */
package com.dravavik.dataconnect.plugins.te_pos;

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

public class TE_POSManufacturerConfiguration implements ManufacturerConfiguration
{
	private static final Logger LOG = 
        Logger.getLogger(TE_POSManufacturerConfiguration.class);

    private static final String MANUFACTURER_ID = "TE_POS";
    
    /**
     * Loaded once when the class initialises; if no bundle with base name TE_POS is on the
     * classpath, getBundle throws MissingResourceException and the class fails to initialise, so
     * no method of it can be used.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
    private static final String DEFAULT_PROPERTIES_FILE = "default_TE_POS.properties";

    /**
     * Indices run 0 and 1 in array order; the names equal the GS_NUMBER and CLIENT_NAME constants
     * in TE_POSWorkItemConstants, and FileGenerator reads the work-item string under GS_NUMBER as
     * the prefix of the output file name.
     */
    private static final PromptedValue[] promptedValues =
    {
    	new PromptedValue(0, "GS_NUMBER", 
              PromptedValue.Type.String,
              "dataconnect.te_pos.promptedvalue.gsnumber"),
        new PromptedValue(1, "CLIENT_NAME", 
              PromptedValue.Type.String,
              "dataconnect.te_pos.promptedvalue.clientname")
    };
    
        /**
         * Each number matches the entry's position, 0 to 51. Only Quantity is a Number, the three
         * Date entries (1, 3, 18) carry a pattern, and all others are Strings with a null pattern.
         * Because getFieldByName compares names without regard to case and returns the first hit,
         * names must differ by more than case.
         */
        private static final Field[] fields =   {
    			new Field(0, "Distributor Name_ID", Field.FieldType.String, null, true),
    			new Field(1, "Report Ending Date", Field.FieldType.Date, "MM/DD/YYYY", false),
    			new Field(2, "Branch ID", Field.FieldType.String, null, true),
    			new Field(3, "Invoice Date", Field.FieldType.Date, "MM/DD/YYYY",  true),
    			new Field(4, "Invoice Number", Field.FieldType.String, null, false), 
    			new Field(5, "Part Number",Field.FieldType.String, null, true),
    			new Field(6, "Reported Part Description", Field.FieldType.String, null, false),
    			new Field(7, "Transaction Type", Field.FieldType.String, null, false),
    			new Field(8, "Record Type", Field.FieldType.String, null, false),
    			new Field(9, "Quantity", Field.FieldType.Number, null, true),
    			new Field(10, "Unit of Measure", Field.FieldType.String, null, false),
    			new Field(11, "Unit Book Cost", Field.FieldType.String, null, false),
    			new Field(12, "Unit Cost", Field.FieldType.String, null,true),
    			new Field(13, "Unit Price", Field.FieldType.String, null, true),
    			new Field(14, "Resale Extension", Field.FieldType.String, null, false),
    			new Field(15, "Serial Number", Field.FieldType.String, null, false),
    			new Field(16, "Currency Code", Field.FieldType.String, null, true),
    			new Field(17, "Global Product Classification Code", Field.FieldType.String, null, false),
    			new Field(18, "Ship Date", Field.FieldType.Date, "MM/DD/YYYY", false),
    			new Field(19, "Customer Order Number", Field.FieldType.String, null, false),
    			new Field(20, "Ship/Debit Number", Field.FieldType.String, null, false),
    			new Field(21, "Pricing Agreement Number", Field.FieldType.String, null, false),
    			new Field(22, "Design Registration Number", Field.FieldType.String, null, false),
    			new Field(23, "Project ID", Field.FieldType.String, null, false),
    			new Field(24, "Ship to Customer ID", Field.FieldType.String, null, true),
    			new Field(25, "Ship to Customer Name", Field.FieldType.String, null, true),
    			new Field(26, "Ship to Street Address Line 1", Field.FieldType.String, null, true),
    			new Field(27, "Ship to Street Address Line 2", Field.FieldType.String, null, false),
    			new Field(28, "Ship to Street Address Line 3", Field.FieldType.String, null, false),
    			new Field(29, "Ship to Customer City", Field.FieldType.String, null, true),
    			new Field(30, "Ship to Customer State/Province", Field.FieldType.String, null, true),
    			new Field(31, "Ship to Customer Zip Code", Field.FieldType.String, null, true),
    			new Field(32, "Ship to Country Code", Field.FieldType.String, null,true),
    			new Field(33, "Bill to Customer ID", Field.FieldType.String, null, false),
    			new Field(34, "Bill to Customer Name", Field.FieldType.String, null, false),
    			new Field(35, "Bill to Street Address 1", Field.FieldType.String, null, false),
    			new Field(36, "Bill to Street Address 2", Field.FieldType.String, null, false),
    			new Field(37, "Bill to Street Address 3", Field.FieldType.String, null, false),
    			new Field(38, "Bill to Customer City", Field.FieldType.String, null, false),
    			new Field(39, "Bill to Customer State/Province", Field.FieldType.String, null, false),
    			new Field(40, "Bill to Customer Zip Code", Field.FieldType.String, null, false),
    			new Field(41, "Bill to Country", Field.FieldType.String, null, false),
    			new Field(42, "End Customer Identifier", Field.FieldType.String, null, false),
    			new Field(43, "End Customer Name", Field.FieldType.String, null, false),
    			new Field(44, "End Customer Street Address 1", Field.FieldType.String, null, false),
    			new Field(45, "End Customer Street Address 2", Field.FieldType.String, null, false),
    			new Field(46, "End Customer Street Address 3", Field.FieldType.String, null, false),
    			new Field(47, "End Customer City", Field.FieldType.String, null, false),
    			new Field(48, "End Customer State/Province", Field.FieldType.String, null, false),
    			new Field(49, "End Customer Zip Code", Field.FieldType.String, null, false),
    			new Field(50, "Ship to Country", Field.FieldType.String, null, false),
    			new Field(51, "End Customer Part Number", Field.FieldType.String, null, false)
      
    };       
    
    /**
     * getOperations loads these fully qualified names in this order, so each class must be on the
     * classpath, implement Operation and have a public no-argument constructor. Only FileGenerator
     * comes from this plugin's own package.
     */
    private static final String[] operations =
    {
        "com.dravavik.dataconnect.operations.Notification",
        // Extract the data from the database
    	"com.dravavik.dataconnect.operations.ExtractOperation",
        // Archive the extracted data
        "com.dravavik.dataconnect.operations.ArchiveSourceData",
        // Create any fields required by manufacturer specifications
        "com.dravavik.dataconnect.operations.FieldGenerator",
        // Always apply the transform rules
        // The TransformEngine determines which columns and transform rules
        // to apply
        "com.dravavik.dataconnect.operations.ApplyTransformRules",
        "com.dravavik.dataconnect.operations.RequiredFieldValidator",
        // Build the output file
        "com.dravavik.dataconnect.plugins.te_pos.operations.FileGenerator",
        // Send the file
        "com.dravavik.dataconnect.operations.InfoNowTransporter"             
    };
    
    public TE_POSManufacturerConfiguration()
    {
        LOG.trace("TE_POSManufacturerConfiguration()");
    }
    
    /**
     * The same value is the resource bundle base name and the registration key.
     */
    public String getManufacturerId()
    {
        return MANUFACTURER_ID;
    }
    
    /**
     * Locate and load the default properties for the
     * manufacturer.
     * @return  Returns a Properties object that
     *          contains the default properties for
     *          the manufacturer.
     */
    public Properties getDefaultProperties()
    {
        LOG.trace("getDefaultProperties()");
        // A new Properties object is built and the file is read again on every call, so callers
        // may modify the result without affecting later calls.
        Properties properties = new Properties();
        InputStream in = null;
        try
        {
            in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            if (in == null)
            {
                String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
                // Thrown inside the try, so the catch below rewraps it; callers always see the
                // generic manufacturer message, with this one as the cause.
                throw new RuntimeException(msg);
            }
            properties.load (in);
        }
        catch (Exception e)
        {
            String msg = "Unable to load the default " + 
                         "properties for manufacturer - " + getManufacturerId();
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        finally
        {
            // Closing happens in finally so the stream is released on both success and failure; a
            // failing close is swallowed so it cannot replace the load result or exception.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ignored) {}
            }
        }
        
        return properties;
    }
    
    public List<PromptedValue> getPromptedValues()
    {
        // Arrays.asList is backed by the shared static array, so the unmodifiable wrapper stops
        // callers from overwriting entries through set().
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }
    
    public List<Field> getFields()
    {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }
    
    public Field getFieldByName(String name)
    {
        // A null name and a name with no match both yield null. For example, "quantity" finds
        // entry 9, "Quantity".
        Field result = null;
        
        if (name != null)
        {
            for (Field field : getFields())
            {
                if (name.equalsIgnoreCase(field.getName()))
                {
                    result = field;
                    break;
                }
            }
        }
        
        return result;
    }

    public List<Operation> getOperations()
    {
        LOG.trace("getOperations()");

        // New operation instances are created on each call, so two callers never share an
        // Operation object from here.
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        // Declared outside the loop so the catch block can name the class that failed.
        String opName = null;
        
        try
        {
            for (String operation : operations)
            {
                opName = operation;
                // Any failure to load, instantiate or cast aborts the whole loop; no partial list
                // is returned, only a RuntimeException naming the class.
                Class clazz = Class.forName(opName);
                Operation opInstance = (Operation) clazz.newInstance();
                ops.add(opInstance);
            }
        }
        catch (Exception e)
        {
            String msg = "Unable to create an instance of Operation - " + opName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        
        return ops;
    }
    
    public String getString(String key)
    {
        LOG.trace("getString(" + key + ")");

        // A null key is rejected outright, whereas a missing key below is only logged.
        if (key == null)
        {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }
        
        String value = null;
        
        try
        {
            value = resourceBundle.getString(key);
        }
        catch (MissingResourceException mre)
        {
            // The error is logged and null is returned, so callers must handle a null value for
            // unknown keys.
            LOG.error("Unable to get value for key - " + key, mre);
        }
        
        return value;
    }
    
    public void register()
    {
        // Registers this instance under the manufacturer ID.
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
