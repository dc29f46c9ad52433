/*
 * Describes one manufacturer to the configuration framework: eleven prompted values, twenty-nine
 * data fields, an ordered list of ten operation class names, default properties from the classpath
 * and localized strings from a resource bundle. All of this data sits in static arrays and static
 * fields, so every instance shares it. The list getters return unmodifiable views of those arrays,
 * while getOperations builds new operation objects by reflection on each call, in array order.
 * register hands this instance to ConfigurationManager under the manufacturer id. The resource
 * bundle is loaded during class initialization, so a missing bundle makes the class fail to
 * initialize rather than making getString fail later.
 */
package com.dravavik.dataconnect.plugins.hp_lar_pos;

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
 * HP_LAR_POS Manufacturer's configuration.
 */
public class HP_LAR_POSManufacturerConfiguration implements ManufacturerConfiguration
{

    // Logger
    private static final Logger LOG = Logger.getLogger(HP_LAR_POSManufacturerConfiguration.class);
    
    // The manufacturer's id
    private static final String MANUFACTURER_ID = "HP_LAR_POS";
    
    // The default properties file for this manufacturer...
    private static final String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";
     
    //  The prompted values for this manufacturer
    private static final PromptedValue[] promptedValues = {
    	// Reseller Number
    	new PromptedValue(0,
    			"RESELLER_NUMBER",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.csraoutletid"),
    	// Client Name	
    	new PromptedValue(1,
     			"RESELLER_NAME",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.clientname"),
    	// Login ID	
    	new PromptedValue(2,
     			"LOGIN_ID",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.loginid"),
    	// Password	
    	new PromptedValue(3,
     			"PASSWORD",
     			PromptedValue.Type.Password, "dataconnect.hp_lar_pos.promptedvalue.password"),
    	// Country Code	
    	new PromptedValue(4,
     			"COUNTRY_CD",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.countrycode"),
    	// Location	
    	new PromptedValue(5,
     			"LOCATION",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.location"),
    	// Submission Type	
    	new PromptedValue(6,
     			"SUBMISSION_TYPE",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.submissiontype"),
    	// Initial Sales Date	
    	new PromptedValue(7,
     			"INITIAL_SALES_DATE",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.initialsalesdate"),
    	// Final Sales Date	
    	new PromptedValue(8,
     			"FINAL_SALES_DATE",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.finalsalesdate"),
    	// Resubmit	
    	new PromptedValue(9,
     			"RESUBMIT",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.resubmit"),
    	// Resubmit Reason	
    	new PromptedValue(10,
     			"RESUBMIT_REASON",
     			PromptedValue.Type.String, "dataconnect.hp_lar_pos.promptedvalue.resubmitreason")
    };

    //  The list of operations for this manufacturer
    private static final String[] operations = {
    	"com.dravavik.dataconnect.operations.Notification",
       	"com.dravavik.dataconnect.plugins.hp_lar_pos.operations.NoDataTransporter",
    	// Operations for transformation of data
    	"com.dravavik.dataconnect.operations.ExtractOperation",
    	"com.dravavik.dataconnect.operations.ArchiveSourceData",
        "com.dravavik.dataconnect.operations.FieldGenerator", 
    	"com.dravavik.dataconnect.operations.ApplyTransformRules",
    	"com.dravavik.dataconnect.operations.StateProvinceConverter",
    	"com.dravavik.dataconnect.operations.RequiredFieldValidator",
    	"com.dravavik.dataconnect.plugins.hp_lar_pos.operations.FileGenerator",
    	"com.dravavik.dataconnect.plugins.hp_lar_pos.operations.DataTransporter",

    };
    
    // The fields
    private static final Field[] fields = {
    	new Field(0, "RECORD_TYPE", Field.FieldType.String, null, false),
    	new Field(1, "STORE_NUMBER", Field.FieldType.Number, null, true),
    	new Field(2, "STORE_ID", Field.FieldType.String, null, false),
    	new Field(3, "COUNTRY", Field.FieldType.String, null, true),
    	new Field(4, "INVOICE_NUMBER", Field.FieldType.String, null, false),
     	new Field(5, "INVOICE_DATE", Field.FieldType.Date, "MM/DD/YYYY", false),
    	new Field(6, "CUST_NUMBER", Field.FieldType.Number, null, false),
    	new Field(7, "CUST_NAME", Field.FieldType.String, null, false),
    	new Field(8, "CUST_GOVID", Field.FieldType.String, null, false),
    	new Field(9, "PROFILE_ID_RESELLER_ID", Field.FieldType.String, null, false),
    	new Field(10, "COMPANY_PARENT_ID", Field.FieldType.String, null, false),
    	new Field(11, "CUST_ADDR1", Field.FieldType.String, null, false),
    	new Field(12, "CUST_ADDR2", Field.FieldType.String, null, false),
    	new Field(13, "CUST_TEL", Field.FieldType.String, null, false),
    	new Field(14, "CUST_CITY", Field.FieldType.String, null, false),
    	new Field(15, "CUST_PROV", Field.FieldType.String, null, false),
    	new Field(16, "CUST_POSTAL", Field.FieldType.String, null, false),
    	new Field(17, "PROD_NUMBER", Field.FieldType.String, null, true),
    	new Field(18, "PROD_OPTION", Field.FieldType.String, null, false),
    	new Field(19, "UPC", Field.FieldType.String, null, true),
     	new Field(20, "CUST_SKU", Field.FieldType.String, null, true),
    	new Field(21, "SERIAL_NO", Field.FieldType.String, null, false),
    	new Field(22, "UNIT_SALES", Field.FieldType.Number, null, true),
    	new Field(23, "SALES_PRICE", Field.FieldType.Number, null, false),
    	new Field(24, "UNIT_COST", Field.FieldType.Number, null, true),
     	new Field(25, "PROGRAM_ID", Field.FieldType.String, null, false),
     	new Field(26, "PRODUCT_ORIGIN", Field.FieldType.String, null, false),
     	new Field(27, "CURRENCY_CODE", Field.FieldType.String, null, false),
     	new Field(28, "SALES_TYPE", Field.FieldType.String, null, false),
    };
    
    // The resource bundle for this manufacturer
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
	
    // Constructor
    public HP_LAR_POSManufacturerConfiguration()
    {
       // The constructor only traces, because all configuration is static and is ready once the
       // class is initialized.
       LOG.trace("HP_LAR_POSManufacturerConfiguration()");
    }
    
    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
     */
    public String getManufacturerId()
    {
        return MANUFACTURER_ID;
    }
    
    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getDefaultProperties()
     */
    public Properties getDefaultProperties()
    {
        LOG.trace("getDefaultProperties()");
        Properties properties = new Properties();
        InputStream in = null;
        
        try
        {
            in = getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            // getResourceAsStream returns null instead of throwing when the file is not on the
            // classpath, so this check turns that case into an exception.
            if(in == null)
            {
                String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
                // The catch block below catches this exception and wraps it again, so callers see
                // the manufacturer-level message with this one as its cause.
                throw new RuntimeException(msg);
            }
            // Properties.load reads key=value lines from the stream and leaves the stream open,
            // which is why the finally block closes it.
            properties.load(in);
        }
        catch(Exception e)
        {
            String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
            LOG.error(msg, e);
            // Any failure, including the missing-file case, becomes an unchecked exception, so no
            // partly loaded Properties object is ever returned.
            throw new RuntimeException(msg, e);
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    // Errors from close are ignored so they cannot replace the loaded result or
                    // hide the original exception.
                    in.close();
                }
                catch(Exception e){}
            }
        }
        // Each call rereads the file into a new Properties object, so a caller that edits it does
        // not affect later calls.
        return properties;
    }
    
    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getPromptedValues()
     */
    @SuppressWarnings("unchecked")
    public List<PromptedValue> getPromptedValues()
    {
        // Arrays.asList gives a view over the shared static array, and the unmodifiable wrapper
        // stops callers from replacing or reordering the shared entries through it.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }
    
    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFields()
     */
    @SuppressWarnings("unchecked")
    public List<Field> getFields()
    {
        // The same wrapping as for the prompted values; the list order follows the field index
        // order from 0 to 28.
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFieldByName(java.lang.String)
     */
    public Field getFieldByName(String name)
    {
    	Field result = null;
    	// A null name is not an error and simply returns null.
    	if(name != null)
    	{
    		for(Field field : getFields())
    		{
    			// The match ignores case, so "store_number" finds the field at index 1
    			// (STORE_NUMBER); an unknown name falls through and returns null.
    			if(name.equalsIgnoreCase(field.getName()))
    			{
    				result = field;
    				break;
    			}
    		}
    	}
    	return result;
    }
    
    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getOperations()
     */
    public List<Operation> getOperations()
    {
        LOG.trace("getOperations()");
        // The list keeps the order of the operations array, which is the order in which the
        // operations are returned to the caller.
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        
        // opName is declared outside the loop so the catch block can report which class name
        // failed.
        String opName = null;
        try
        {
        	for(String operation : operations)
        	{
        		opName = operation;
        		Class clazz = Class.forName(opName);
        		// newInstance needs an accessible no-argument constructor; a missing class, a
        		// failed construction, or a class that does not implement Operation (a
        		// ClassCastException) all reach the catch below.
        		Operation opInstance = (Operation)clazz.newInstance();
        		ops.add(opInstance);
        	}
        }
        catch(Exception e)
        {
        	String msg = "Unable to create an instance of Operation - " + opName;
        	LOG.error(msg, e);
        	// One bad class name stops the whole method, so callers never get a partial operation
        	// list.
        	throw new RuntimeException(msg, e);
        }
        
        return ops;
    }
 
    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getString(java.lang.String)
     */
    public String getString(String key)
    {
        LOG.trace("getString(" + key + ")");
        // A null key is rejected here, because ResourceBundle.getString would otherwise throw
        // NullPointerException instead.
        if(key == null)
        {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }
        
        String value = null;
        try
        {
            value = resourceBundle.getString(key);
        }
        catch(MissingResourceException mre)
        {
            // A missing key is logged and not rethrown, so the method returns null and callers
            // must allow for a null value.
            LOG.error("Unable to get value for key - " + key, mre);
        }
        
        return value;
    }

    /* (non-Javadoc)
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#register()
     */
    public void register()
    {
        // The instance is registered under MANUFACTURER_ID, the same value getManufacturerId
        // returns.
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
