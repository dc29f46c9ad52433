/*
 * Describes one manufacturer plug-in to the configuration system: its id, the two values prompted
 * for at setup, the 36 output fields with their types, formats and required flags, and the ordered
 * list of operation classes run to retrieve and deliver data. Default settings come from a
 * classpath properties file and localized text comes from a resource bundle, and both are named
 * after the id. Fields and prompted values are served as read-only views over static arrays, while
 * operations are built fresh by reflection on each request. register() hands this instance to
 * ConfigurationManager under its id.
 */
package com.dravavik.dataconnect.plugins.infoprint_pos_3;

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
 * All data lives in static members shared by every instance; an instance adds nothing beyond the
 * trace entry in its constructor.
 */
public class INFOPRINT_POS_3ManufacturerConfiguration implements ManufacturerConfiguration{
	private static final Logger LOG = Logger
			.getLogger(INFOPRINT_POS_3ManufacturerConfiguration.class);
	
	/**
	 * The id serves as the resource bundle base name, as the stem of the default properties file
	 * name and as the key used on registration.
	 */
	private static final String MANUFACTURER_ID = "INFOPRINT_POS_3";
	/**
	 * resourceBundle for this manufacturer
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
	
	/**
	 * Resolves to "default_INFOPRINT_POS_3.properties", looked up from the root of the class
	 * loader's resource path.
	 */
	private static final String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";
	
	// Values prompted for when configuring this manufacturer.
	private static final PromptedValue[] promptedValues = {
		
		new PromptedValue(0, "PARTNER_IDENTIFIER", 
				PromptedValue.Type.String, 
				"dataconnect.infoprint_pos_3.promptedvalue.partneridentifier"),
		new PromptedValue(1, "PARTNER_NAME", 
				PromptedValue.Type.String, 
				"dataconnect.infoprint_pos_3.promptedvalue.partnername")	
		
	};

	// These are the operations that make up the manufacturer data retrieval
	// chain of command. 
	private static final String[] operations = {
		"com.dravavik.dataconnect.operations.Notification",
		"com.dravavik.dataconnect.operations.ExtractOperation",
		"com.dravavik.dataconnect.operations.ArchiveSourceData",
		"com.dravavik.dataconnect.operations.FieldGenerator",
		"com.dravavik.dataconnect.operations.ApplyTransformRules",
		"com.dravavik.dataconnect.operations.RequiredFieldValidator",
		"com.dravavik.dataconnect.plugins.infoprint_pos_3.operations.FileGenerator",
		"com.dravavik.dataconnect.operations.InfoNowTransporter",
		};
	
	
	// The field list that is required for this particular manufacturer.
	private static final Field[] fields = {
		// Report Header Information
		new Field(0, // pos
				"REPORT_TYPE", 
				Field.FieldType.String,
				null,  // format
				true), // required
		new Field(1, 
				"PARTNER_IDENTIFIER", 
				Field.FieldType.String,
				null,  // format
				true), // required
		new Field(2,  // pos
				"PARTNER_NAME", 
				Field.FieldType.String,
				null,  // format
				true),
		new Field(3,  // pos
				"PARTNER_REP_NAME", 
				Field.FieldType.String,
				null,  // format
				false), 
		new Field(4,  // pos
				"PARTNER_INVOICE_NUMBER", 
				Field.FieldType.String,
				null,  // format
				true),
		new Field(5,  // pos
				"PARTNER_INVOICE_DATE", 
				Field.FieldType.Date,
				"DD/MMM/YYYY",  // format
				true),
		new Field(6,  // pos
				"BID_NUMBER", 
				Field.FieldType.String,
				null,  // format
				
				false),
		new Field(7,  // pos
				"SIEBEL_NUMBER", 
				Field.FieldType.String,
				null,  // format
				false),	
				
		new Field(8, // pos
				"SOLD_TO_NAME", 
				Field.FieldType.String,
				null,  // format
				true),
		new Field(9,  // pos
				"SOLD_TO_ADDRESS1", 
				Field.FieldType.String,
				null,  // format
				true),
		new Field(10, // pos
				"SOLD_TO_ADDRESS2", 
				Field.FieldType.String,
				null,  // format
				false),											
	    new Field(11,  // pos
				"SOLD_TO_CITY", 
				Field.FieldType.String,
				null,  // format
				true),
		new Field(12, // pos
				"SOLD_TO_STATE", 
				Field.FieldType.String,
				null,  // format
				true),		
		new Field(13, // pos
				"SOLD_TO_POSTAL_CODE", 
				Field.FieldType.String,
				null,  // format
				true),	
		new Field(14, // pos
				"SOLD_TO_COUNTRY", 
				Field.FieldType.String,
				null,  // format
				true),																						
		
	    new Field(15, // pos
				"BILL_TO_NAME", 
				Field.FieldType.String,
				null,  // format
				true),
		new Field(16,  // pos
				"BILL_TO_ADDRESS1", 
				Field.FieldType.String,
				null,  // format
				true),
	    			
		new Field(17, // pos
				"BILL_TO_ADDRESS2", 
				Field.FieldType.String,
				null,  // format
				false),
		
		
		
		new Field(18,  // pos
				"BILL_TO_CITY", 
				Field.FieldType.String,
				null,  // format
				true),
		
		
		new Field(19, // pos
				"BILL_TO_STATE", 
				Field.FieldType.String,
				null,  // format
				true),
		
	
		new Field(20,  // pos
				"BILL_TO_POSTAL Code", 
				Field.FieldType.String,
				null,  // format
				true),																				
		
		new Field(21, // pos
				"BILL_TO_COUNTRY", 
				Field.FieldType.String,
				null,  // format
				true),

		
			
		new Field(22,  // pos
				"SHIP_TO_NAME", 
				Field.FieldType.String,
				null,  // format
				true),
	    
		new Field(23,  // pos
				"SHIP_TO_ADDRESS1", 
				Field.FieldType.String,
				null,  // format
				true),
	    			
		new Field(24, // pos
				"SHIP_TO_ADDRESS2", 
				Field.FieldType.String,
				null,  // format
				false),
		
		
		
		new Field(25,  // pos
				"SHIP_TO_CITY", 
				Field.FieldType.String,
				null,  // format
				true),
		
		
		new Field(26, // pos
				"SHIP_TO_STATE", 
				Field.FieldType.String,
				null,  // format
				true),
		
	
		new Field(27,  // pos
				"SHIP_TO_POSTAL_CODE", 
				Field.FieldType.String,
				null,  // format
				true),																				
		
		new Field(28, // pos
				"SHIP_TO_COUNTRY", 
				Field.FieldType.String,
				null,  // format
				true),		

				
	   
   new Field(29,  // pos
				"ITEM_NUMBER", 
				Field.FieldType.String,
				null,  // format
				true),
	    
	new Field(30,  // pos
				"PRODUCT_QUANTITY", 
				Field.FieldType.Number,
				null,  // format
				true),			
	   
   new Field(31,  // pos
				"SERIAL_NUMBER", 
				Field.FieldType.String,
				null,  // format
				false),
	    			
		new Field(32, // pos
				"IBM_SO_ENDUSER_NAME", 
				Field.FieldType.String,
				null,  // format
				false),		
				
		new Field(33, // pos
				"FUTURE_1", 
				Field.FieldType.String,
				null,  // format
				false),
				
		new Field(34, // pos
				"FUTURE_2", 
				Field.FieldType.String,
				null,  // format
				false),
				
		new Field(35, // pos
				"FUTURE_3", 
				Field.FieldType.String,
				null,  // format
				false)								

	};
		
	
	
	public INFOPRINT_POS_3ManufacturerConfiguration()
	{
		LOG.trace("INFOPRINT_POS_3ManufacturerConfiguration()");
	}

	
	public String getManufacturerId() {
		return MANUFACTURER_ID;
	}
	
	
	/**
	 * Builds a new Properties object on every call, so a caller may change it without affecting
	 * later calls.
	 */
	public Properties getDefaultProperties() {
	    LOG.trace("getDefaultProperties()");
	    InputStream in = null;
	    Properties properties = new Properties();
	    try {
		in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
		// getResourceAsStream returns null rather than throwing when the file is absent, so this
		// check turns that case into an error, which the catch below then rewraps with the
		// manufacturer message.
		if(in == null) {
		    String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
		    throw new RuntimeException(msg);
		}
		properties.load(in);
	    } catch (Exception e) {
		// Any failure, whether a missing file or malformed content, is logged and rethrown
		// unchecked with the original as cause, and no partially loaded Properties is returned.
		String msg = "Unable to load the default properties for manufacturer - " +
			getManufacturerId();
		LOG.error(msg, e);
		throw new RuntimeException(msg, e);
	    } finally {
		// Closing runs on success and on failure alike, and an error while closing is swallowed so
		// it cannot replace the load result or the load error.
		if(in != null) {
		    try {
			in.close();
		    } catch (Exception ignore) {}
		}	    
	    }
	    return properties;
	}

	
	/**
	 * Arrays.asList wraps the static array without copying and the unmodifiable wrapper blocks
	 * writes, so callers cannot replace or reorder entries, though the element objects themselves
	 * are shared.
	 */
	public List<PromptedValue> getPromptedValues() {
		return Collections.unmodifiableList(Arrays.asList(promptedValues));	
	}

	
	/**
	 * Uses the same kind of read-only view, in array order; the declared positions run from 0 to
	 * 35 and match the array index.
	 */
	public List<Field> getFields() {
		return Collections.unmodifiableList(Arrays.asList(fields));
	}

	
	/**
	 * Performs a linear, case-insensitive scan that returns the first match, so "sold_to_city"
	 * finds the field at position 11; a null name or a name with no match returns null rather than
	 * throwing.
	 */
	public Field getFieldByName(String name)
	{
		Field result = null;
		
		if(name != null)
		{
			for(Field field : getFields())
			{
				if(name.equalsIgnoreCase(field.getName()))
				{
					result = field;
					break;
				}
			}	
		}
		
		return result;
	}
	
	
	/**
	 * Each call instantiates every class in the operations array, in the listed order, through its
	 * public no-argument constructor, so every caller gets new, unshared instances.
	 */
	public List<Operation> getOperations() {
		LOG.trace("getOperations()");
		List<Operation> ops = new ArrayList<Operation>(operations.length);
		// Declared outside the loop so that the catch block can report which class name failed.
		String opName = null;
		try{
			for (int idx = 0; idx < operations.length; idx++) {
			    opName = operations[idx];
				Class<?> clazz = Class.forName(opName);
				Operation opInstance = (Operation)clazz.newInstance();	
				ops.add(opInstance);
			}	
		}catch(Exception e)
		{
			// One failing class, whether it is not found, not an Operation, or cannot be
			// instantiated, aborts the whole list, so no partial chain is ever returned.
			String msg = "Unable to create an instance of Operation - " + opName;
			LOG.error(msg,e);
			throw new RuntimeException(msg,e);
		}
		
		
		
		return ops;
	}
	
	
	
	public String getString(String key) {
		LOG.trace("getString(" + key + ")");
		// A null key is rejected up front; a key missing from the bundle is only logged and yields
		// null, so callers must handle a null result.
		if(key == null) {
			throw new IllegalArgumentException("Null 'key' provided to getString()");
		}
		 
		String value = null;
		try{
			// The bundle is loaded once during class initialization, and if it cannot be found
			// there, loading the class fails before any method can run.
			value = resourceBundle.getString(key);			
		}catch(MissingResourceException mre){
			LOG.error("Unable to get value for key - " + key, mre);
		}
		
		return value;
	
	}

	
	public void register() {
		// Registers this instance under the same id that getManufacturerId returns.
		ConfigurationManager.registerManufacturer(getManufacturerId(),this);
    }

}
