/*
 * Describes the APC_APJ_POS manufacturer plugin to the framework. It supplies the manufacturer id,
 * defaults loaded from a classpath properties file, two prompted values and a fixed 51-field
 * record layout. It also supplies an ordered list of operations, built fresh by reflection on each
 * call. Localized text comes from a resource bundle whose base name is the manufacturer id. All
 * data lives in static arrays shared by every instance. register() publishes this instance to
 * ConfigurationManager under that id.
 */
package com.dravavik.dataconnect.plugins.apc_apj_pos;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ManufacturerConfiguration;
import com.dravavik.dataconnect.configuration.PromptedValue;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Field.FieldType;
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

public class APC_APJ_POSManufacturerConfiguration implements ManufacturerConfiguration
{
	private static final Logger LOG = Logger.getLogger(APC_APJ_POSManufacturerConfiguration.class);
	
	private static final String MANUFACTURER_ID = "APC_APJ_POS";
	/**
	 * The bundle is loaded once, when the class is initialized, so a missing bundle stops the
	 * class from loading at all rather than failing later in getString.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);
	/**
	 * Looked up from the classpath root by getDefaultProperties.
	 */
	private static final String DEFAULT_PROPERTIES_FILE = "default_APC_APJ_POS.properties";

	/**
	 * The GS_NUMBER name here is the same key FileGenerator reads from the work item to build the
	 * output file name.
	 */
	private static final PromptedValue[] promptedValues =
	{
		new PromptedValue(0, "GS_NUMBER", PromptedValue.Type.String, "dataconnect.apc_apj_pos.promptedvalue.gsnumber"),
		new PromptedValue(1, "CLIENT_NAME", PromptedValue.Type.String, "dataconnect.apc_apj_pos.promptedvalue.clientname")
		
	};


	/**
	 * getOperations instantiates these in this array order and returns them in the same order.
	 * Each class needs a public no-argument constructor and must implement Operation. The plugin's
	 * own FileGenerator comes after the validation step and before the final transporter.
	 */
	private static final String[] operations = 
	{
		"com.dravavik.dataconnect.operations.Notification",
		"com.dravavik.dataconnect.operations.ExtractOperation",
		"com.dravavik.dataconnect.operations.ArchiveSourceData",
		"com.dravavik.dataconnect.operations.FieldGenerator",
		"com.dravavik.dataconnect.operations.ApplyTransformRules",
		"com.dravavik.dataconnect.operations.RequiredFieldValidator",
		"com.dravavik.dataconnect.plugins.apc_apj_pos.operations.FileGenerator",
		"com.dravavik.dataconnect.operations.InfoNowTransporter"
	};


	
	/**
	 * Indices run from 0 to 50 and match the array position. INVOICE_DATE is the only entry with a
	 * pattern argument, and eight entries pass true as the last argument.
	 */
	private static final Field[] fields =
	{
		new Field(0, "GS_NUMBER", FieldType.String, null, true),
		new Field(1, "REPORTING_PARTNER_NAME", FieldType.String, null, true),
		new Field(2, "REPORTING_PARTNER_COUNTRY", FieldType.String, null, true),
		new Field(3, "INVOICE_DATE", FieldType.Date, "MM/DD/YYYY", true),
		new Field(4, "INVOICE_SKU", FieldType.String, null, true),
		new Field(5, "PRODUCT_DESCRIPTION", FieldType.String, null, false),
		new Field(6, "QUANTITY", FieldType.Number, null, true),
		new Field(7, "BILLING_BRANCH_CODE", FieldType.String, null, false),
		new Field(8, "BILL_TO_ID", FieldType.String, null, false),
		new Field(9, "BILL_TO_NAME", FieldType.String, null, true),
		new Field(10, "BILL_TO_STREET1", FieldType.String, null, false),
		new Field(11, "BILL_TO_STREET2", FieldType.String, null, false),
		new Field(12, "BILL_TO_CITY", FieldType.String, null, false),
		new Field(13, "BILL_TO_STATE_PROVINCE", FieldType.String, null, false),
		new Field(14, "BILL_TO_POSTAL_CODE", FieldType.String, null, false),
		new Field(15, "BILL_TO_COUNTRY", FieldType.String, null, true),
		new Field(16, "BILL_TO_PHONE", FieldType.String, null, false),
		new Field(17, "BILL_TO_CONTACT_NAME", FieldType.String, null, false),
		new Field(18, "BILL_TO_CONTACT_EMAIL", FieldType.String, null, false),
		new Field(19, "BILL_TO_TAX_ID", FieldType.String, null, false),
		new Field(20, "SHIP_TO_NAME", FieldType.String, null, false),
		new Field(21, "SHIP_TO_STREET1", FieldType.String, null, false),
		new Field(22, "SHIP_TO_STREET2", FieldType.String, null, false),
		new Field(23, "SHIP_TO_CITY", FieldType.String, null, false),
		new Field(24, "SHIP_TO_STATE_PROVINCE", FieldType.String, null, false),
		new Field(25, "SHIP_TO_POSTAL_CODE", FieldType.String, null, false),
		new Field(26, "SHIP_TO_COUNTRY", FieldType.String, null, false),
		new Field(27, "END_USER_NAME", FieldType.String, null, false),
		new Field(28, "END_USER_CONTACT_NAME", FieldType.String, null, false),
		new Field(29, "END_USER_PHONE", FieldType.String, null, false),
		new Field(30, "END_USER_EMAIL", FieldType.String, null, false),
		new Field(31, "END_USER_COUNTRY", FieldType.String, null, false),
		new Field(32, "REPORTED_PRICE_CURRENCY", FieldType.String, null, false),
		new Field(33, "REPORTED_UNIT_PRICE", FieldType.String, null, false),
		new Field(34, "QUOTE_ID", FieldType.String, null, false),
		new Field(35, "SERIAL_NUMBER", FieldType.String, null, false),
		new Field(36, "APC_SALES_ORDER_NUMBER", FieldType.String, null, false),
		new Field(37, "APC_SALES_REP", FieldType.String, null, false),
		new Field(38, "CUSTOMER_VERTICAL_SEGMENT", FieldType.String, null, false),
		new Field(39, "GEOGRAPHIC_REGION", FieldType.String, null, false),
		new Field(40, "APC_INTERNAL_TEAM", FieldType.String, null, false),
		new Field(41, "PARTNER_CLASSIFICATION", FieldType.String, null, false),
		new Field(42, "PRODUCT_CLASSIFICATION", FieldType.String, null, false),
		new Field(43, "SALES_DEPARTMENT_1", FieldType.String, null, false),
		new Field(44, "SALES_DEPARTMENT_2", FieldType.String, null, false),
		new Field(45, "RESELLER_PO_NUMBER", FieldType.String, null, false),
		new Field(46, "SELL_OUT_PRICE_CURRENCY", FieldType.String, null, false),
		new Field(47, "SELL_OUT_PRICE", FieldType.String, null, false),
		new Field(48, "INVOICE_NUMBER", FieldType.String, null, false),
		new Field(49, "POS_PRODUCT_CODE", FieldType.String, null, false),
		new Field(50, "SALES_REP", FieldType.String, null, false)

	};
	
	
	public APC_APJ_POSManufacturerConfiguration()
	{
		LOG.trace("APC_APJ_POSManufacturerConfiguration()");
	}
	
	
	public String getManufacturerId()
	{
		return MANUFACTURER_ID;
	}
	
	
	/**
	 * Builds a new Properties object on every call, so callers may modify the result without
	 * affecting each other.
	 */
	public Properties getDefaultProperties()
	{
		LOG.trace("getDefaultProperties()");
		Properties properties = new Properties();
		InputStream in = null;
		try
		{
			//Get the default properties from the classpath
			in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
			
			// This exception is caught by the catch below and wrapped again, so the caller sees
			// "Unable to load the default properties..." with this message as its cause.
			if (in == null)
			{
				String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
				throw new RuntimeException(msg);
			}
			
			// An IOException while reading is wrapped the same way. No partly loaded result is
			// ever returned.
			properties.load(in);
		}
		catch (Exception e)
		{
			String msg = "Unable to load the default properties for manufacturer - " + this.getManufacturerId();
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		}
		finally
		{
			// Closing happens in finally so the stream is released on both paths. Errors on close
			// are swallowed so they can't hide the load result or the original exception.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					//Do Nothing
				}
			}
		}
		
		return properties;
	}
	
	
	/**
	 * Arrays.asList writes through to the shared static array. The unmodifiable wrapper stops
	 * callers from replacing entries in it.
	 */
	public List<PromptedValue> getPromptedValues()
	{
		return Collections.unmodifiableList(Arrays.asList(promptedValues));
	}
	
	
	public List<Field> getFields()
	{
		return Collections.unmodifiableList(Arrays.asList(fields));
	}

	
	/**
	 * Does a linear, case-insensitive search and returns the first match, or null for a null name
	 * or no match. For example, "gs_number" returns the field at index 0.
	 */
	public Field getFieldByName(String name)
	{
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
	
	
	/**
	 * Every call creates new operation instances, so no operation state is shared between lists.
	 * The first class that fails to load or instantiate aborts the whole list, and opName names
	 * the class that failed.
	 */
	public List<Operation> getOperations()
	{
		LOG.trace("getOperations()");
		List<Operation> ops = new ArrayList<Operation>(operations.length);
		String opName = null;
		try
		{
			for (String operation : operations)
			{
				opName = operation;
				Class operationClass = Class.forName(opName);
				Operation opInstance = (Operation)operationClass.newInstance();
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
	 * A null key is rejected outright. A key the bundle lacks is only logged, and the method
	 * returns null, so callers must handle a null result.
	 */
	public String getString(String key)
	{
		LOG.trace("getString(" + key + ")");
		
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
			//Catch and log the message, but don't bubble to the caller
			LOG.error("Unable to get value for key - " + key, mre);
		}
		
		return value;
	}
	
	
	/**
	 * Registers this instance under the value of getManufacturerId.
	 */
	public void register()
	{
		ConfigurationManager.registerManufacturer(this.getManufacturerId(), this);
	}

}
