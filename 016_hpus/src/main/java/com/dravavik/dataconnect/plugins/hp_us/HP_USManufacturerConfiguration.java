package com.dravavik.dataconnect.plugins.hp_us;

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
 * Supplies the HP_US manufacturer's prompted values, data fields, default properties, string
 * resources and the ordered chain of operations.
 */
public class HP_USManufacturerConfiguration implements ManufacturerConfiguration {
    private static final Logger    LOG                = Logger.getLogger(HP_USManufacturerConfiguration.class);
    private static final String MANUFACTURER_ID = "HP_US";
    /**
     * The bundle is looked up once, when the class initializes, under the base name "HP_US"; if it
     * cannot be found, class initialization fails with MissingResourceException.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
    private static final String DEFAULT_PROPERTIES_FILE = "default_HP_US.properties";
    /**
     * The leading number of each entry equals its position in the array; keep them in step when
     * adding or reordering entries.
     */
    private static final PromptedValue[] promptedValues = {
        new PromptedValue(0, "CSRA_OUTLET_ID", PromptedValue.Type.String, "dataconnect.hp_us.promptedvalue.csraoutletid"),
        new PromptedValue(1, "PARTNER_PORTAL_ID", PromptedValue.Type.String, "dataconnect.hp_us.promptedvalue.partnerportalid"),
        new PromptedValue(2, "PARTNER_PORTAL_PWD", PromptedValue.Type.Password, "dataconnect.hp_us.promptedvalue.partnerportalpassword"),
        new PromptedValue(3, "CSRA_CONFIRM_EMAIL_ADDRESS", PromptedValue.Type.String, "dataconnect.hp_us.promptedvalue.csraconfirmemailaddress"),
    };
    
    
    /**
     * getOperations instantiates these in array order, so this is the processing order: the CSV is
     * written by FileGenerator before DataTransporter sends it. Each class needs a public
     * no-argument constructor because it is created through newInstance().
     */
    private static final String[] operations = {
        "com.dravavik.dataconnect.operations.Notification",
        "com.dravavik.dataconnect.plugins.hp_us.operations.NoDataTransporter",
        "com.dravavik.dataconnect.operations.ExtractOperation",
        "com.dravavik.dataconnect.operations.ArchiveSourceData",
        "com.dravavik.dataconnect.operations.FieldGenerator",
        "com.dravavik.dataconnect.operations.ApplyTransformRules",
        "com.dravavik.dataconnect.operations.StateProvinceConverter",
        "com.dravavik.dataconnect.operations.RequiredFieldValidator",
        "com.dravavik.dataconnect.plugins.hp_us.operations.SortTableByOID",
        "com.dravavik.dataconnect.plugins.hp_us.operations.FileGenerator",
        "com.dravavik.dataconnect.plugins.hp_us.operations.DataTransporter"
    };
    
    /**
     * The leading number of each field equals its array position, 0 through 27; keep them in step
     * when inserting or removing a field.
     */
    private static final Field[] fields = {
        new Field(0, "SELL_FROM_ID", Field.FieldType.String, null, true),
        new Field(1, "PARTNER_TYPE", Field.FieldType.String, null, true),
        new Field(2, "END_CUSTOMER_SHIP_TO_NAME", Field.FieldType.String, null, true),
        new Field(3, "END_CUSTOMER_SHIP_TO_ADDRESS_1", Field.FieldType.String, null, true),
        new Field(4, "END_CUSTOMER_SHIP_TO_ADDRESS_2", Field.FieldType.String, null, false),
        new Field(5, "END_CUSTOMER_SHIP_TO_CITY", Field.FieldType.String, null, true),
        new Field(6, "END_CUSTOMER_SHIP_TO_STATE", Field.FieldType.String, null, false),
        new Field(7, "END_CUSTOMER_SHIP_TO_ZIP", Field.FieldType.String, null, false),
        new Field(8, "END_CUSTOMER_SHIP_TO_PHONE", Field.FieldType.String, null, false),
        new Field(9, "BILL_TO_NAME", Field.FieldType.String, null, false),
        new Field(10, "BILL_TO_ADDRESS_1", Field.FieldType.String, null, false),
        new Field(11, "BILL_TO_ADDRESS_2", Field.FieldType.String, null, false),
        new Field(12, "BILL_TO_CITY", Field.FieldType.String, null, false),
        new Field(13, "BILL_TO_STATE_PROVINCE", Field.FieldType.String, null, false),
        new Field(14, "BILL_TO_ZIP", Field.FieldType.String, null, false),
        new Field(15, "QUANTITY_QUALIFIER", Field.FieldType.String, null, true),
        new Field(16, "QUANTITY", Field.FieldType.Number, null, true),
        new Field(17, "HP_PART_NUMBER", Field.FieldType.String, null, true),
        new Field(18, "DATE_TYPE_QUALIFIER", Field.FieldType.String, null, true),
        new Field(19, "INVOICE_DATE", Field.FieldType.Date, "MM/DD/YYYY", true),
        new Field(20, "RESELLER_ASSIGNED_PART_NUMBER", Field.FieldType.String, null, false),
        new Field(21, "UNIT_PRICE", Field.FieldType.Number, null, false),
        new Field(22, "TRANSACTION_TYPE", Field.FieldType.String, null, true),
        new Field(23, "INVOICE_NUMBER", Field.FieldType.String, null, true),
        new Field(24, "PO_NUMBER", Field.FieldType.String, null, false),
        new Field(25, "UPC_CODE", Field.FieldType.String, null, false),
        new Field(26, "BIG_DEAL_CONTRACT_NUMBER", Field.FieldType.String, null, false),
        new Field(27, "SERIAL_NUMBER", Field.FieldType.String, null, false),
    };
    
	public HP_USManufacturerConfiguration() {
		LOG.trace("HP_USManufacturerConfiguration()");
	}

	/**
	 * Returns the ID of the manufacturer described by this configuration.
	 * @return String, the ID of the manufacturer.
	 */
	public String getManufacturerId() {
		return MANUFACTURER_ID;
	}
	
	/**
	 * Returns the default properties for this manufacturer.
	 * @return A Properties object containing the default settings.
	 */
	public Properties getDefaultProperties() {
	    LOG.trace("getDefaultProperties()");
	    // Each call reads the file again and returns a new Properties object, so callers may
	    // change the result freely.
	    Properties properties = new Properties();
	    InputStream in = null;
	    try {
	        in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
	        // This exception is raised inside the try, so the catch below wraps it again; the
	        // file-name message ends up as the cause.
	        if(in == null) {
	            String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
	            throw new RuntimeException(msg);
	        }
	        properties.load(in);
	    } catch(Exception e) {
	        String msg = "Unable to load the default properties for manufacturer - " + this.getManufacturerId();
	        LOG.error(msg, e);
	        throw new RuntimeException(msg, e);
	    } finally {
	        // The stream is closed on both success and failure; an error while closing is ignored
	        // so it cannot hide the load result.
	        if(in != null) {
	            try {
	                in.close();
	            } catch(Exception e) {}
	        }
	    }
	    return properties;
	}

	/**
	 * Returns the values that must be prompted for when creating a new profile for this
	 * manufacturer's data.
	 * @return List<PromptedValue> The values to prompt for.
	 */
	public List<PromptedValue> getPromptedValues() {
		// Arrays.asList writes through to the shared static array; the unmodifiable wrapper stops
		// callers from replacing its entries.
		return Collections.unmodifiableList(Arrays.asList(promptedValues));
	}

	/**
	 * Returns the Fields that are associated with the manufacturer's data.
	 * @return List<Field>, the Fields associated with the manufacturer's data.
	 */
    public List<Field> getFields() {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }
    
    /**
     * Convenience method to get the Field with the provided name. 
     * @param name - The name of the field to retrieve.
     * @return The Field with the provided name, or null if not found.
     */
    public Field getFieldByName(String name) {
        // Matching ignores case and the first match wins; a null name returns null without
        // scanning.
        Field result = null;
        if(name != null) {
            for(Field f : getFields()) {
                if(name.equalsIgnoreCase(f.getName())) {
                    result = f;
                    break;
                }
            }
        }
        return result;
    }

	/**
	 * Returns a List of the Operations to perform on the manufacturer's data, instantiated
	 * in the order in which their class names are configured.
	 * @return List<Operation> - The Operations to perform.
	 */
	public List<Operation> getOperations() {
	    LOG.trace("getOperations()");
	    // Every call creates new operation instances, so per-run state kept in fields such as
	    // mfgLog or writer is not shared between calls.
	    List<Operation> ops = new ArrayList<Operation>(operations.length);
	    String opName = null;
	    try {
    	    for(String operation : operations) {
    	        // opName is kept outside the loop so the error message can name the class that
    	        // failed to load or instantiate; one failure aborts the whole list.
    	        opName = operation;
    	        Class clazz = Class.forName(opName);
    	        Operation opInstance = (Operation)clazz.newInstance();
    	        ops.add(opInstance);
    	    }
	    } catch(Exception e) {
	        String msg = "Unable to create an instance of Operation - " + opName;
	        LOG.error(msg, e);
	        throw new RuntimeException(msg, e);
	    }
        return ops;
	}
	
	/**
	 * Retrieve the value associated with the given key from the String resources for this
	 * Manufacturer.
	 * @param key - The key to retrieve.
	 * @return String - The value associated with the key, or null if the key is missing.
	 */
	public String getString(String key) {
	    LOG.trace("getString(" + key + ")");
	    if(key == null) {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }
	    // A missing key is logged and yields null instead of an exception; only a null key is
	    // rejected.
	    String value = null;
	    try {
	        value = resourceBundle.getString(key);
	    } catch(MissingResourceException mre) {
	        LOG.error("Unable to get value for key - " + key, mre);
	    }
	    return value;
	}
	
	/**
	 * Register this ManufacturerConfiguration with the ConfigurationManager.
	 */
	public void register() {
	    ConfigurationManager.registerManufacturer(getManufacturerId(), this);
	}
	
}
