package com.dravavik.dataconnect.plugins.hp_lar_inv;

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
 * Descriptor for the HP_LAR_INV manufacturer. It supplies the id, default properties, prompted
 * values, output fields and the ordered operation chain, and registers itself with the
 * ConfigurationManager under its id.
 */
public class HP_LAR_INVManufacturerConfiguration implements ManufacturerConfiguration {
	
	/** Logger for log events */
	private static final Logger LOG = Logger.getLogger(HP_LAR_INVManufacturerConfiguration.class);
	
	/** This is the uniqueID for this manufacturer */
	private static final String MANUFACTURER_ID = "HP_LAR_INV";
	
	/** Resource bundle holding all required information on the manufacturer */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
	
	/** This is the default properties file */
	private static final String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";

	/** All prompted values for this manufacturer */
	private static final PromptedValue[] promptedValues = new PromptedValue[] {	
			new PromptedValue(0, "RESELLER_NUMBER", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.csraoutletid"),
			new PromptedValue(1, "RESELLER_NAME", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.clientname"),
			new PromptedValue(2, "LOGIN_ID", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.loginid"),
			new PromptedValue(3, "PASSWORD", PromptedValue.Type.Password, "dataconnect.hp_lar_inv.promptedvalue.password"),
			new PromptedValue(4, "COUNTRY_CD", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.countrycode"),
			new PromptedValue(5, "LOCATION", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.location"),
			new PromptedValue(6, "SUBMISSION_TYPE", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.submissiontype"),
			new PromptedValue(7, "INITIAL_SALES_DATE", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.initialsalesdate"),
			new PromptedValue(8, "FINAL_SALES_DATE", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.finalsalesdate"),
			new PromptedValue(9, "RESUBMIT", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.resubmit"),
			new PromptedValue(10, "RESUBMIT_REASON", PromptedValue.Type.String, "dataconnect.hp_lar_inv.promptedvalue.resubmitreason"),			
	};	
	
	/** All operations for this manufacturer, in execution order */
	private static final String[] operations = new String[] {
		"com.dravavik.dataconnect.operations.Notification",
		"com.dravavik.dataconnect.plugins.hp_lar_inv.operations.NoDataTransporter",
		"com.dravavik.dataconnect.operations.ExtractOperation",
		"com.dravavik.dataconnect.operations.ArchiveSourceData",
		"com.dravavik.dataconnect.operations.FieldGenerator",
		"com.dravavik.dataconnect.operations.ApplyTransformRules",
		"com.dravavik.dataconnect.operations.StateProvinceConverter",
		"com.dravavik.dataconnect.operations.RequiredFieldValidator",
		"com.dravavik.dataconnect.plugins.hp_lar_inv.operations.FileGenerator",
		"com.dravavik.dataconnect.plugins.hp_lar_inv.operations.DataTransporter"
	};		
	
	/** This is the collection of output fields for this manufacturer */
	private static final Field[] fields = new Field[] {
		new Field(0, "RECORD_TYPE", Field.FieldType.String, null, false),
		new Field(1, "PROD_NUMBER", Field.FieldType.String, null, true),
		new Field(2, "PROD_OPTION", Field.FieldType.String, null, true),
		new Field(3, "UPC", Field.FieldType.String, null, true),
		new Field(4, "CUST_SKU", Field.FieldType.String, null, true),
		new Field(5, "OPEN_ORDERS", Field.FieldType.Number, null, true),
		new Field(6, "ON_HAND", Field.FieldType.Number, null, true),
		new Field(7, "RETURNS", Field.FieldType.Number, null, false),
		new Field(8, "ALLOCATED", Field.FieldType.Number, null, false),
		new Field(9, "TOTAL_INVENTORY", Field.FieldType.Number, null, true),
		new Field(10, "IN_TRANSIT ", Field.FieldType.Number, null, false),
		new Field(11, "INVENTORY UNIT VALUE", Field.FieldType.Number, null, false),
		new Field(12, "INVENTORY VALUATION", Field.FieldType.Number, null, false),
		new Field(13, "STORE_NUMBER", Field.FieldType.String, null, true),
		new Field(14, "STORE_ID", Field.FieldType.String, null, true),
		new Field(15, "CURRENCY_CODE", Field.FieldType.String, null, false)
	};	
	
	/**
	 * Create an instance of this object
	 */
	public HP_LAR_INVManufacturerConfiguration() {
		LOG.trace("HP_LAR_INVManufacturerConfiguration()");
	}
	
	/**
	 * Get the uniqueID for this Manufacturer
	 * 
	 * @return
	 */
	public String getManufacturerId() {
		return MANUFACTURER_ID;
	}

	/**
	 * Get the default properties for this manufacturer
	 * 
	 * @return
	 */
	public Properties getDefaultProperties() {
		LOG.trace("getDefaultProperties()");
		
		Properties properties = new Properties();
		InputStream in = null;
		
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
			// getResourceAsStream returns null rather than throwing when the file is not on the
			// classpath. This turns that into an exception, which the catch below rewraps with the
			// manufacturer id.
			if(in == null) {
				String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
				throw new RuntimeException(msg);
			}
			
			// Load the default properties into the instance
			properties.load(in);
		} catch (Exception e) {
			String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		} finally {
			// The stream is closed on success and on failure. A close error is swallowed so it
			// cannot replace the load result or the exception already being thrown.
			if(in != null) {
				try {
					in.close();
				} catch(Exception e) { /* this can be safely ignored */ }
			}
		}
		return properties;
	}
	
	/**
	 * Get a list of all prompted values for this manufacturer
	 * 
	 * @return
	 */
	public List<PromptedValue> getPromptedValues() {
		// Callers get a read-only view of the static array, so add, remove or set through the list
		// throws UnsupportedOperationException instead of altering the shared configuration.
		return Collections.unmodifiableList(Arrays.asList(promptedValues));
	}	
	
	/**
	 * Get all output fields for this manufacturer
	 * @return
	 */
	public List<Field> getFields() {
		return Collections.unmodifiableList(Arrays.asList(fields));
	}
	
	/**
	 * Get a Field by its name
	 * 
	 * @param name
	 * @return
	 */
	public Field getFieldByName(String name) {
		// Matching ignores case and the first match wins. A null name, or a name matching no
		// field, returns null rather than throwing.
		Field result = null;
		if(name != null) {
			for(Field field : getFields()) {
				if(name.equalsIgnoreCase(field.getName())) {
					result = field;
					break;
				}
			}
		}
		return result;
	}
		
	/**
	 * This returns a list of all operations that are requried for this manufacturer
	 * 
	 * @return
	 */
	public List<Operation> getOperations() {
		LOG.trace("getOperations()");
		
		// A new instance of every operation is built on each call, in array order, so per-run
		// state kept in operation fields is not shared between calls.
		List<Operation> ops = new ArrayList<Operation>(operations.length);
		String opName = null;
		try {
			for(String operation : operations) {
				// Kept outside the loop so the error message can name the class that failed to
				// load or instantiate.
				opName = operation;
				Class clazz = Class.forName(opName);
				// Each class needs an accessible no-arg constructor. Any failure aborts the whole
				// chain rather than returning part of it.
				Operation opInstance = (Operation) clazz.newInstance();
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
	 * Get the value of a key from the Resource Bundle
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		LOG.trace("getString(" + key + ")");
		
		if(key == null) {
			throw new IllegalArgumentException("Null 'key' provided to getString()");
		}
		String value = null;
		try {
			// A missing key is logged and yields null instead of propagating
			// MissingResourceException, so callers must handle null.
			value = resourceBundle.getString(key);
		} catch(MissingResourceException mre) {
			LOG.error("Unable to get value for key - " + key, mre);
		}
		return value;
	}
	
	/**
	 * Register the manufacturer with the ConfigurationManager
	 */
	public void register() {
		ConfigurationManager.registerManufacturer(getManufacturerId(), this);
	}
	
}
