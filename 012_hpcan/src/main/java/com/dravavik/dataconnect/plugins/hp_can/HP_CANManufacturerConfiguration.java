/*
 * Supplies one manufacturer's settings to the data-connect framework from fixed static tables.
 * These tables hold the prompted values, the output fields and the operation class names. Default
 * properties are read from a classpath file, and localized text comes from a resource bundle
 * loaded once per class. Operations are built by reflection on each call, in the order they are
 * listed. Since all the data is static and the constructor sets nothing, any number of instances
 * behave the same. register() hands this instance to ConfigurationManager under the manufacturer
 * ID.
 */
package com.dravavik.dataconnect.plugins.hp_can;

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
 * This is an implementation of <code>ManufacturerConfiguration</code> to download POS data
 * for HP Canada.
 */
public class HP_CANManufacturerConfiguration implements ManufacturerConfiguration {

	/**
	 * Most public methods log a trace entry here on each call. Failures in loading properties or
	 * building operations are logged at error level before they are rethrown.
	 */
	private static final Logger LOG = Logger.getLogger(HP_CANManufacturerConfiguration.class);

	/**
	 * This single constant serves as the registration key in register() and as the base name of
	 * the resource bundle below, so changing it changes both lookups.
	 */
	private static final String MANUFACTURER_ID = "HP_CANADA";

	/**
	 * Loaded once, during class initialization. If no bundle with this base name is found,
	 * getBundle throws MissingResourceException inside the static initializer, which surfaces as
	 * ExceptionInInitializerError, and the class cannot be used at all.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);

	/**
	 * The name of the properties file containing the default values for use with HP Canada.
	 */
	private static final String DEFAULT_PROPERTIES_FILE = "default_HP_CANADA.properties";


	/**
	 * The <code>PromptedValue</code> objects required for use with HP Canada.
	 * 
	 * These values are specific to HP Canada.
	 */
	private static final PromptedValue[] promptedValues= {
		new PromptedValue(0,
				"CSRA_OUTLET_ID", PromptedValue.Type.String,
				"dataconnect.hp_can.promptedvalue.csraoutletid"),
		new PromptedValue(1,
				"PARTNER_PORTAL_ID", PromptedValue.Type.String,
				"dataconnect.hp_can.promptedvalue.partnerportalid"),
		new PromptedValue(2,
				"PARTNER_PORTAL_PWD", PromptedValue.Type.Password,
				"dataconnect.hp_can.promptedvalue.partnerportalpassword"),
		new PromptedValue(3,
				"CSRA_CONFIRM_EMAIL_ADDRESS", PromptedValue.Type.String,
				"dataconnect.hp_can.promptedvalue.csraconfirmemailaddress") };


	/**
	 * The fully qualified class name of the <code>Operation</code> objects required for use with HP Canada.
	 * 
	 * These are the names of the shared <code>Operation</code> objects that are re-used
	 * between manufacturers as well as other objects that are specific to HP Canada.
	 */
	private static final String[] operations = {
			"com.dravavik.dataconnect.operations.Notification",
			"com.dravavik.dataconnect.plugins.hp_can.operations.NoDataTransporter",
			"com.dravavik.dataconnect.operations.ExtractOperation",
			"com.dravavik.dataconnect.operations.ArchiveSourceData",
			"com.dravavik.dataconnect.operations.FieldGenerator",
			"com.dravavik.dataconnect.operations.ApplyTransformRules",
			"com.dravavik.dataconnect.operations.RequiredFieldValidator",
			"com.dravavik.dataconnect.plugins.hp_can.operations.SortTableByOID",
			"com.dravavik.dataconnect.plugins.hp_can.operations.FileGenerator",
			"com.dravavik.dataconnect.plugins.hp_can.operations.DataTransporter"};


	/**
	 * The <code>Field</code> objects required for use with HP Canada.
	 * 
	 * These values are specific to HP Canada.
	 */
	private static final Field[] fields = {
			new Field(0, "CURRENCY_CODE",
					Field.FieldType.String, null, true),
					
			new Field(1, "EXCHANGE_RATE",
					Field.FieldType.String, null, false),
					
			new Field(2, "REPORTED_PARTNER_ID",
					Field.FieldType.String, null, true),
					
			new Field(3, "REPORTED_PARTNER_TYPE",
					Field.FieldType.String, null, true),
					
			new Field(4, "REPORTED_PARTNER_NAME",
					Field.FieldType.String, null, true),
					
			new Field(5, "REPORTED_PARTNER_ADDRESS_1",
					Field.FieldType.String, null, true),
					
			new Field(6, "REPORTED_PARTNER_ADDRESS_2",
					Field.FieldType.String, null, false),
					
			new Field(7, "REPORTED_PARTNER_CITY",
					Field.FieldType.String, null, true),
					
			new Field(8, "REPORTED_PARTNER_STATE_PROVINCE",
					Field.FieldType.String, null, true),
					
			new Field(9, "REPORTED_PARTNER_POSTAL_CD",
					Field.FieldType.String, null, true),
					
			new Field(10, "REPORTED_PARTNER_COUNTRY_CD",
					Field.FieldType.String, null, true),
					
			new Field(11, "END_CUSTOMER_NAME",
					Field.FieldType.String, null, false),
					
			new Field(12, "END_CUSTOMER_ADDL_NAME",
					Field.FieldType.String, null, false),
					
			new Field(13, "END_CUSTOMER_ADDRESS_1",
					Field.FieldType.String, null, false),
					
			new Field(14, "END_CUSTOMER_ADDRESS_2",
					Field.FieldType.String, null, false),
					
			new Field(15, "END_CUSTOMER_CITY",
					Field.FieldType.String, null, false),
					
			new Field(16, "END_CUSTOMER_STATE_PROVINCE",
					Field.FieldType.String, null, false),
					
			new Field(17, "END_CUSTOMER_POSTAL_CD",
					Field.FieldType.String, null, false),
					
			new Field(18, "END_CUSTOMER_COUNTRY_CODE",
					Field.FieldType.String, null, false),
					
			new Field(19, "END_CUSTOMER_ID",
					Field.FieldType.String, null, false),
					
			new Field(20, "END_CUSTOMER_DEPARTMENT",
					Field.FieldType.String, null, false),
					
			new Field(21, "END_CUSTOMER_CONTACT_NAME",
					Field.FieldType.String, null, false),
					
			new Field(22, "END_CUSTOMER_CONTACT_PHONE",
					Field.FieldType.String, null, false),
					
			new Field(23, "END_CUSTOMER_COUNTY",
					Field.FieldType.String, null, false),
					
			new Field(24, "SHIP_TO_NAME",
					Field.FieldType.String, null, true),
					
			new Field(25, "SHIP_TO_ADDL_NAME",
					Field.FieldType.String, null, false),
					
			new Field(26, "SHIP_TO_ADDRESS_1",
					Field.FieldType.String, null, true),
					
			new Field(27, "SHIP_TO_ADDRESS_2",
					Field.FieldType.String, null, false),
					
			new Field(28, "SHIP_TO_CITY",
					Field.FieldType.String, null, true),
					
			new Field(29, "SHIP_TO_STATE_PROVINCE",
					Field.FieldType.String, null, true),
					
			new Field(30, "SHIP_TO_POSTAL_CD",
					Field.FieldType.String, null, true),
					
			new Field(31, "SHIP_TO_COUNTRY_CD",
					Field.FieldType.String, null, true),
					
			new Field(32, "SHIP_TO_CUSTOMER_ID",
					Field.FieldType.String, null, false),
					
			new Field(33, "SHIP_TO_DEPARTMENT",
					Field.FieldType.String, null, false),
					
			new Field(34, "SHIP_TO_CONTACT_NAME",
					Field.FieldType.String, null, false),
					
			new Field(35, "SHIP_TO_CONTACT_PHONE",
					Field.FieldType.String, null, false),
					
			new Field(36, "SHIP_TO_COUNTY",
					Field.FieldType.String, null, false),
					
			new Field(37, "SOLD_TO_NAME",
					Field.FieldType.String, null, true),
					
			new Field(38, "SOLD_TO_ADDL_NAME",
					Field.FieldType.String, null, false),
					
			new Field(39, "SOLD_TO_ADDRESS_1",
					Field.FieldType.String, null, true),
					
			new Field(40, "SOLD_TO_ADDRESS_2",
					Field.FieldType.String, null, false),
					
			new Field(41, "SOLD_TO_CITY",
					Field.FieldType.String, null, true),
					
			new Field(42, "SOLD_TO_STATE_PROVINCE",
					Field.FieldType.String, null, true),
					
			new Field(43, "SOLD_TO_POSTAL_CD",
					Field.FieldType.String, null, true),
					
			new Field(44, "SOLD_TO_COUNTRY_CD",
					Field.FieldType.String, null, true),
					
			new Field(45, "SOLD_TO_CUSTOMER_ID",
					Field.FieldType.String, null, false),
					
			new Field(46, "SOLD_TO_DEPARTMENT",
					Field.FieldType.String, null, false),
					
			new Field(47, "SOLD_TO_CONTACT_NAME",
					Field.FieldType.String, null, false),
					
			new Field(48, "SOLD_TO_CONTACT_PHONE",
					Field.FieldType.String, null, false),
					
			new Field(49, "SOLD_TO_COUNTY",
					Field.FieldType.String, null, false),
					
			new Field(50, "BILL_TO_NAME",
					Field.FieldType.String, null, false),
					
			new Field(51, "BILL_TO_ADDL_NAME",
					Field.FieldType.String, null, false),
					
			new Field(52, "BILL_TO_ADDRESS_1",
					Field.FieldType.String, null, false),
					
			new Field(53, "BILL_TO_ADDRESS_2",
					Field.FieldType.String, null, false),
					
			new Field(54, "BILL_TO_CITY",
					Field.FieldType.String, null, false),
					
			new Field(55, "BILL_TO_STATE_PROVINCE",
					Field.FieldType.String, null, false),
					
			new Field(56, "BILL_TO_POSTAL_CD",
					Field.FieldType.String, null, false),
					
			new Field(57, "BILL_TO_COUNTRY_CD",
					Field.FieldType.String, null, false),
					
			new Field(58, "BILL_TO_CUSTOMER_ID",
					Field.FieldType.String, null, false),
					
			new Field(59, "BILL_TO_AGREEMENT_NUMBER",
					Field.FieldType.String, null, false),
					
			new Field(60, "BILL_TO_CONTACT_NAME",
					Field.FieldType.String, null, false),
					
			new Field(61, "BILL_TO_CONTACT_PHONE",
					Field.FieldType.String, null, false),
					
			new Field(62, "BILL_TO_COUNTY",
					Field.FieldType.String, null, false),
					
			new Field(63, "SALESPERSON",
					Field.FieldType.String, null, false),
					
			new Field(64, "SALESPERSON1_UNIQUE_EMPLOYEE_ID",
					Field.FieldType.String, null, false),

			new Field(65, "SALESPERSON2_NAME",
					Field.FieldType.String, null, false),
					
			new Field(66, "SALESPERSON2_UNIQUE_EMPLOYEE_ID",
					Field.FieldType.String, null, false),
		
			new Field(67, "SALESPERSON'S_MANAGER'S_NAME",
					Field.FieldType.String, null, false),
					
			new Field(68, "SALESPERSON'S_MANAGER_UNIQUE_EMPLOYEE_ID",
					Field.FieldType.String, null, false),
					
			new Field(69, "QUANTITY_QUALIFIER",
					Field.FieldType.String, null, true),
					
			new Field(70, "QUANTITY_SHIPPED_RETURNED",
					Field.FieldType.Number, null, true),
					
			new Field(71, "LINE_ITEM_ID",
					Field.FieldType.String, null, false),
					
			new Field(72, "MANUFACTURER'S_PART_NUMBER",
					Field.FieldType.String, null, true),
					
			new Field(73, "PRODUCT_DESCRIPTION",
					Field.FieldType.String, null, false),
					
			new Field(74, "DATE_TYPE_QUALIFIER",
					Field.FieldType.String, null, true),
					
			new Field(75, "LINE_ITEM_DATE",
					Field.FieldType.Date, "MM/DD/YYYY", true),
					
			new Field(76, "VENDOR_PART_NUMBER",
					Field.FieldType.String, null, false),

			new Field(77, "UNIT_PRICE",
					Field.FieldType.Number, null, false),
					
			new Field(78, "EXTENDED_PRICE",
					Field.FieldType.String, null, false),
					
			new Field(79, "RESALE_PRICE",
					Field.FieldType.String, null, false),
					
			new Field(80, "EXTENDED_RESALE_PRICE",
					Field.FieldType.String, null, false),
					
			new Field(81, "TRANSACTION_TYPE",
					Field.FieldType.String, null, true),
					
			new Field(82, "REBATE_TRACKING_#",
					Field.FieldType.String, null, false),
					
			new Field(83, "UNIT_REBATE_AMOUNT",
					Field.FieldType.String, null, false),
					
			new Field(84, "EXTENDED_REBATE_AMOUNT",
					Field.FieldType.String, null, false),
					
			new Field(85, "DEBIT_NUMBER",
					Field.FieldType.String, null, false),
					
			new Field(86, "INVOICE_#_OF_PURCHASE",
					Field.FieldType.String, null, true),
					
			new Field(87, "REFERENCE_NUMBER",
					Field.FieldType.String, null, false),
					
			new Field(88, "PURCHASE_ORDER_#",
					Field.FieldType.String, null, false),
					
			new Field(89, "MARKETING_PROGRAM_CODE_1",
					Field.FieldType.String, null, false),
					
			new Field(90, "MARKETING_PROGRAM_CODE_2",
					Field.FieldType.String, null, false),
					
			new Field(91, "MARKETING_PROGRAM_CODE_3",
					Field.FieldType.String, null, false),
					
			new Field(92, "MARKETING_PROGRAM_CODE_4",
					Field.FieldType.String, null, false),
					
			new Field(93, "MARKETING_PROGRAM_CODE_5",
					Field.FieldType.String, null, false),
					
			new Field(94, "MARKETING_PROGRAM_CODE_6",
					Field.FieldType.String, null, false),
					
			new Field(95, "MARKETING_SUBPROGRAM_CODE",
					Field.FieldType.String, null, false),
					
			new Field(96, "SERIAL_NUMBER",
					Field.FieldType.String, null, false)
	};


	/**
	 * Constructor for the <code>ManufacturerConfiguration</code> work for HP Canada.
	 */
	public HP_CANManufacturerConfiguration() {
		// The constructor only traces, because every table this class serves is static.
		LOG.trace("HP_CANManufacturerConfiguration()");
	}


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
	 */
	@Override
	public String getManufacturerId() {
		// Returns the same ID that register() uses and that names the resource bundle.
		return MANUFACTURER_ID;
	}


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getDefaultProperties()
	 */
	@Override
	public Properties getDefaultProperties() {
		LOG.trace("getDefaultProperties()");
		// A new Properties object is built on every call, so a caller can change the one it gets
		// without affecting other callers.
		Properties properties = new Properties();
		// This is declared outside the try so that the finally block can close the stream whether
		// loading succeeded or failed.
		InputStream in = null;
		try {

			// Access the properties file relative to this Class - this is
			// different than the default ClassLoader
			ClassLoader myLoader = this.getClass().getClassLoader();
			in = myLoader.getResourceAsStream(DEFAULT_PROPERTIES_FILE);
			// getResourceAsStream returns null rather than throwing when the file is missing. The
			// RuntimeException thrown here is then caught by the catch below and wrapped again
			// with the manufacturer ID.
			if (in == null) {
				String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
				throw new RuntimeException(msg);
			}

			// Properties.load reads key=value lines from the byte stream as ISO 8859-1 text.
			properties.load(in);

		} catch (Exception e) {
			// Every failure ends in one RuntimeException naming the manufacturer, with the
			// original as its cause. This covers a missing file, a read error or a malformed
			// escape. Callers never get a partly filled Properties object.
			String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);

		} finally {
			// The stream is closed only if it was opened. A failure on close is ignored so that it
			// cannot hide the loaded result or the exception already being thrown.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// Swallow, can't really do anything more
				}
			}
		}

		return properties;
	}
	

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getPromptedValues()
	 */
	@Override
	public List<PromptedValue> getPromptedValues() {
		// Arrays.asList gives a fixed-size view backed by the static array, and a set() on that
		// view would write through to the shared array. The unmodifiable wrapper blocks that. The
		// PromptedValue objects inside are the same shared instances on every call.
		return Collections.unmodifiableList(Arrays.asList(promptedValues));
	}


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFields()
	 */
	@Override
	public List<Field> getFields() {
		// Wrapped in the same way as the prompted values. The list keeps the array's order, so
		// element i is the field constructed with index i, from 0 up to 96.
		return Collections.unmodifiableList(Arrays.asList(fields));
	}
	

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFieldByName(java.lang.String)
	 */
	@Override
	public Field getFieldByName(String name) {
		// A null name, or a name that matches no field, returns null. Names are compared without
		// regard to case and the scan stops at the first match. For example, "currency_code"
		// returns the field at index 0 after a single comparison, while "SERIAL_NUMBER" is found
		// only after all 97 entries have been checked.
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


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getOperations()
	 */
	@Override
	public List<Operation> getOperations() {
		// Every call builds new Operation instances, so callers do not share operation objects
		// between calls.
		LOG.trace("getOperations()");
		// The capacity is set to the number of listed class names, 10 here, so the list never has
		// to grow.
		List<Operation> ops = new ArrayList<Operation>(operations.length);
		// Kept outside the loop so that the catch block can report which class name was being
		// processed when the failure happened.
		String opName = null;
		try {
			for (String operation : operations) {
				opName = operation;
				// The class is resolved by name, and the returned list keeps the order of the
				// operations array. Reordering that array changes the order callers receive.
				Class<?> clazz = Class.forName(opName);
				// Each listed class must have an accessible no-argument constructor and must
				// implement Operation, otherwise newInstance or the cast fails here.
				Operation opInstance = (Operation) clazz.newInstance();
				ops.add(opInstance);
			}
		} catch (Exception e) {
			// The first failure stops the loop, and no partial list is ever returned. For example,
			// if the eighth name cannot be loaded, the seven instances already built are discarded
			// and the exception names that eighth class.
			String msg = "Unable to create an instance of Operation - " + opName;
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		}
		return ops;
	}


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getString(java.lang.String)
	 */
	@Override
	public String getString(String key) {
		LOG.trace("getString(" + key + ")");
		// A null key is rejected up front with a clear message, because ResourceBundle.getString
		// would otherwise throw a NullPointerException.
		if (key == null) {
			throw new IllegalArgumentException("Null 'key' provided to getString()");
		}

		String value = null;
		try {
			// The key is looked up in the bundle loaded once when the class was initialized.
			value = resourceBundle.getString(key);
		} catch (MissingResourceException mre) {
			// A missing key is logged and null is returned instead of an exception, so every
			// caller of getString must handle a null result.
			LOG.error("Unable to get value for key - " + key, mre);
		}

		return value;
	}


	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#register()
	 */
	@Override
	public void register() {
		// Registers this instance with ConfigurationManager under the same ID that
		// getManufacturerId() returns.
		ConfigurationManager.registerManufacturer(getManufacturerId(), this);
	}

}
