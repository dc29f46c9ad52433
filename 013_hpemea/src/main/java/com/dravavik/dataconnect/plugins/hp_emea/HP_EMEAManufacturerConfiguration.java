package com.dravavik.dataconnect.plugins.hp_emea;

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

/**
 * This class defines HP_EMEA's plugin specific configuration information.
 */
public class HP_EMEAManufacturerConfiguration implements ManufacturerConfiguration
{
    private static final Logger LOG = Logger.getLogger(HP_EMEAManufacturerConfiguration.class);
        
    /** HP_EMEA's unique manufacturer id. */
    private static final String MANUFACTURER_ID = "HP_EMEA";
    
    /** HP_EMEA's ResourceBundle containing internationalized strings. */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);

    /**
     * Name of file holding HP_EMEA's default Properties (communications,
     * formatting, etc.).
     */
    private static final String DEFAULT_PROPERTIES_FILE = "default_HP_EMEA.properties";

    /**
     * The names are the same strings as GS_NUMBER and CLIENT_NAME in HP_EMEAWorkItemConstants,
     * which FileGenerator uses as work item keys, so change both sides together.
     */
    private static final PromptedValue[] promptedValues = new PromptedValue[]
    {
        new PromptedValue(0,"GS_NUMBER", PromptedValue.Type.String, "dataconnect.hp_emea.promptedvalue.gsnumber"),
        new PromptedValue(1,"CLIENT_NAME", PromptedValue.Type.String, "dataconnect.hp_emea.promptedvalue.clientname") };

    /**
     * An array of fully qualifed class names for each of the Operations
     * that HP-EMEA will run.  The order in which the data will be processed
     * is also determined by this array.
     */
    private static final String[] operations = new String[]
    {
        "com.dravavik.dataconnect.operations.Notification",
        "com.dravavik.dataconnect.operations.ExtractOperation",
        "com.dravavik.dataconnect.operations.ArchiveSourceData",
        "com.dravavik.dataconnect.operations.FieldGenerator",
        "com.dravavik.dataconnect.operations.ApplyTransformRules",
        "com.dravavik.dataconnect.operations.RequiredFieldValidator",
        "com.dravavik.dataconnect.plugins.hp_emea.operations.FileGenerator",
        "com.dravavik.dataconnect.operations.InfoNowTransporter"
    };

    /**
     * Array of Fields from HP-EMEA's data file.  This is needed to provide
     * the data mapping UI.
     */
    private static final Field[] fields = new Field[]
    {
        new Field(0,"COUNTRY", Field.FieldType.String, null,true),
        new Field(1,"PARTNER", Field.FieldType.String,null,true),
        new Field(2,"PARTNER_PRO_ID",Field.FieldType.String,null,true),
        new Field(3,"REPORTER", Field.FieldType.String,null,true),
        new Field(4,"STORE_CODE", Field.FieldType.String, null,false),
        new Field(5,"STORE_NAME", Field.FieldType.String,null,false),
        new Field(6,"STORE_ADDRESS", Field.FieldType.String,null,false),
        new Field(7,"STORE_CITY", Field.FieldType.String, null,false),
        new Field(8,"STORE_ZIP", Field.FieldType.String, null,false),
        new Field(9,"STORE_PARTNER_PRO_ID", Field.FieldType.String, null,false),
        new Field(10,"PL_CODE", Field.FieldType.String, null,false),
        new Field(11,"PL_NAME", Field.FieldType.String,null,false),
        new Field(12,"MONTH", Field.FieldType.Date, "MM/DD/YYYY",false),
        new Field(13,"WEEK", Field.FieldType.Date, "MM/DD/YYYY",true),
        new Field(14,"PARTNER_PRODUCT_CODE", Field.FieldType.String, null,false),
        new Field(15,"PARTNER_PRODUCT_NAME", Field.FieldType.String,null,false),
        new Field(16,"HP_PART_NUMBER", Field.FieldType.String, null,false),
        new Field(17,"PRODUCT_EAN_CODE", Field.FieldType.String, null,false),
        new Field(18,"BUYING_PRICE", Field.FieldType.Number, null,false),
        new Field(19,"WEEKLY_SALES_UNITS", Field.FieldType.Number, null,false),
        new Field(20,"CUMMULATIVE_SALES_UNITS", Field.FieldType.Number, null,false),
        new Field(21,"STORE_INVENTORY", Field.FieldType.Number, null,true),
        new Field(22,"WAREHOUSE_INVENTORY", Field.FieldType.Number, null,false),
        new Field(23,"STREET_PRICE", Field.FieldType.Number, null,false),
        new Field(24,"SELLIN", Field.FieldType.String, null,false),
        new Field(25,"LOAD_TYPE", Field.FieldType.String, null,true)
    };

    /**
     * Constructor.
     */
    public HP_EMEAManufacturerConfiguration()
    {
        LOG.trace("HP_EMEAManufacturerConfiguration()");
    }

    // Javadoc inherited.   
    public String getManufacturerId()
    {
        return MANUFACTURER_ID;
    }
    
    // Javadoc inherited.
    public Properties getDefaultProperties()
    {
        LOG.trace("getDefaultProperties()");

        Properties properties = new Properties();
        
        // Starts as null so the finally block can tell whether a stream was ever opened.
        InputStream in = null;
        try
        {
            in = this.getClass().getClassLoader().getResourceAsStream(
                DEFAULT_PROPERTIES_FILE);
                        
            // getResourceAsStream returns null for a missing resource instead of throwing. The
            // exception thrown here is caught below and rewrapped, so callers see the manufacturer
            // message with this one as its cause.
            if (in == null)
            {
                String msg = "Unable to locate the default properties " +
                    "file - " + DEFAULT_PROPERTIES_FILE;
                throw new RuntimeException(msg);
            }
            
            // Properties.load from an InputStream reads ISO-8859-1, so other characters in the
            // file must be written as unicode escapes.
            properties.load(in);            
        }
        catch (Exception e)
        {
            String msg = "Unable to load the default properties for manufacturer - "
                + getManufacturerId();
            
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        finally
        {
            if (in != null)
            {
                // A failure to close is ignored so it cannot replace the loaded result or the
                // exception already being thrown.
                try { in.close(); } catch (Exception e) { }
            }
        }
        
        // A new Properties is built on every call, so a caller may change it without affecting any
        // other caller.
        return properties;
    }


    // Javadoc inherited.   
    public List<PromptedValue> getPromptedValues()
    {
        // This is a read-only view backed by the static array, so callers cannot replace elements
        // through it.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    // Javadoc inherited.   
    public List<Field> getFields()
    {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    // Javadoc inherited.   
    public Field getFieldByName(String name)
    {
        Field result = null;
        // A null name returns null rather than throwing.
        if (name != null)
        {
            for (Field field : getFields())
            {
                // Matching ignores case, so "country" finds COUNTRY. The first match wins.
                if (name.equalsIgnoreCase(field.getName()))
                {
                    result = field;
                    break;
                }
            }
        }
        return result;
    }
    
    // Javadoc inherited.
    public List<Operation> getOperations()
    {
        LOG.trace("getOperations()");

        // Every call builds new Operation instances, in the same order as the operations array,
        // which sets the processing order.
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        
        String opName = null;
        try
        {
            for (String operation : operations)
            {
                // Kept outside the loop so the error message names the class that failed.
                opName = operation;            
                Class<?> clazz = Class.forName(opName);                    
                // Needs a public no-argument constructor. A class that is not an Operation fails
                // the cast. Any failure aborts the whole list, so no partial list is returned.
                Operation opInstance = (Operation)clazz.newInstance();            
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
    
    /**
     * Gets a localized String for the associated key.
     * 
     * The key's value is retrieved from a HP_EMEA specific
     * ResourceBundle that is located by taking
     * MANUFACTURER_ID and appending ".properties" as a filename
     * resulting in "HP_EMEA.properties".  To provide localized String, a
     * locale specific ResourceBundle can be placed in the class path
     * as "HP_EMEA_&lt;locale&gt;.properties".  Multiple locale specific
     * file can be created to support multiple locales.  If the
     * system's default locale does not have a specific
     * "HP_EMEA&lt;locale&gt;.properties" file in the classpath,
     * then the default "HP_EMEA.properties" file will be used.
     * 
     * @precondition key cannot be null
     * @param key a key into the ResourceBundle
     * @return the localized String for the associated key, null if a match is not found.
     */
    public String getString(String key)
    {
        LOG.trace("getString(" + key + ")");

        // Checked explicitly because ResourceBundle.getString would throw NullPointerException for
        // a null key.
        if (key == null)
        {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }
        
        String value = null;
        try
        {
            // The bundle is loaded once, when the class is initialised, using the default locale
            // at that moment. Later locale changes are not seen.
            value = resourceBundle.getString(key);
        }
        catch (MissingResourceException mre)
        {
            // log the issue and allow null to be returned
            LOG.error("Unable to get value for key - " + key, mre);
        }
        
        // Null when the key is missing, so callers must handle null.
        return value;
    }

    // Javadoc inherited.
    public void register()
    {
        // Registers this instance under "HP_EMEA".
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }     
}
