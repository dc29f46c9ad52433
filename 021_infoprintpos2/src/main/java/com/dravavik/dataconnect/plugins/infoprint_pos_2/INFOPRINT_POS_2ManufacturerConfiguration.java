/*
 * Supplies the fixed settings for the INFOPRINT_POS_2 manufacturer and registers itself under that
 * id with ConfigurationManager. All of its data is held in static arrays and a resource bundle
 * that are loaded once for the class and shared by every instance. The bundle is loaded when the
 * class initializes, so a missing bundle makes class loading fail rather than any single method
 * call. Default properties come from a classpath file named after the id, and field and
 * prompted-value lists are handed out as read-only views of the static arrays. Operations are
 * built by reflection from a list of class names, with a fresh set of instances on each request.
 */
package com.dravavik.dataconnect.plugins.infoprint_pos_2;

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
 * Implementation of the ManufacturerConfiguration interface.  This class
 * stores all of the configuration options / choices for this particular
 * manufacturer, as well as the string resource bundle with labels.
 */
public class INFOPRINT_POS_2ManufacturerConfiguration implements
		ManufacturerConfiguration {
	private static final Logger LOG = Logger
			.getLogger(INFOPRINT_POS_2ManufacturerConfiguration.class);

	/** The unique manufacturer id */
	private static final String MANUFACTURER_ID = "INFOPRINT_POS_2";

	/** The underlying resource bundle. */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle("INFOPRINT_POS_2"); //$NON-NLS-1$

	/** The default set of properties. */
	private static final String DEFAULT_PROPERTIES_FILE = "default_"
			+ MANUFACTURER_ID + ".properties";

	/** The list of prompted values. */
	private static final PromptedValue[] promptedValues = {
			new PromptedValue(0, "PARTNER_IDENTIFIER",
					PromptedValue.Type.String,
					"dataconnect.infoprint_pos_2.promptedvalue.partneridentifier"),
			new PromptedValue(1, "PARTNER_NAME",
					PromptedValue.Type.String,
					"dataconnect.infoprint_pos_2.promptedvalue.partnername") };

	/** The list of operations. */
	private static final String[] operations = {
			"com.dravavik.dataconnect.operations.Notification",
			"com.dravavik.dataconnect.operations.ExtractOperation",
			"com.dravavik.dataconnect.operations.ArchiveSourceData",
			"com.dravavik.dataconnect.operations.FieldGenerator",
			"com.dravavik.dataconnect.operations.ApplyTransformRules",
			"com.dravavik.dataconnect.operations.RequiredFieldValidator",
			"com.dravavik.dataconnect.plugins.infoprint_pos_2.operations.FileGenerator",
			"com.dravavik.dataconnect.operations.InfoNowTransporter"
	};

	/** The list of fields provided here */
	private static final Field[] fields = {
			new Field(0, "REPORT_TYPE", Field.FieldType.String, null, true),
			new Field(1, "PARTNER_IDENTIFIER", Field.FieldType.String, null, true),
			new Field(2, "PARTNER_NAME", Field.FieldType.String, null, true), 
			new Field(3, "PARTNER_REP_NAME", Field.FieldType.String, null, false), 
			new Field(4, "PARTNER_INVOICE_NUMBER", Field.FieldType.String, null, true),
			new Field(5, "PARTNER_INVOICE_DATE", Field.FieldType.Date, "DD/MMM/YYYY", true),
			new Field(6, "BID_NUMBER", Field.FieldType.String, null, false),
			new Field(7, "SIEBEL_NUMBER", Field.FieldType.String, null, false), 
			new Field(8, "SOLD_TO_NAME", Field.FieldType.String, null, true), 
			new Field(9, "SOLD_TO_ADDRESS1", Field.FieldType.String, null, true), 
			new Field(10, "SOLD_TO_ADDRESS2", Field.FieldType.String, null, false), 
			new Field(11, "SOLD_TO_CITY", Field.FieldType.String, null, true), 
			new Field(12, "SOLD_TO_STATE", Field.FieldType.String, null, true), 
			new Field(13, "SOLD_TO_POSTAL_CODE", Field.FieldType.String, null, true),
			new Field(14, "SOLD_TO_COUNTRY", Field.FieldType.String, null, true), 
			new Field(15, "BILL_TO_NAME", Field.FieldType.String, null, true), 
			new Field(16, "BILL_TO_ADDRESS1", Field.FieldType.String, null, true), 
			new Field(17, "BILL_TO_ADDRESS2", Field.FieldType.String, null, false), 
			new Field(18, "BILL_TO_CITY", Field.FieldType.String, null, true), 
			new Field(19, "BILL_TO_STATE", Field.FieldType.String, null, true), 
			new Field(20, "BILL_TO_POSTAL Code", Field.FieldType.String, null, true), 
			new Field(21, "BILL_TO_COUNTRY", Field.FieldType.String, null, true), 
			new Field(22, "SHIP_TO_NAME", Field.FieldType.String, null, true), 
			new Field(23, "SHIP_TO_ADDRESS1", Field.FieldType.String, null, true), 
			new Field(24, "SHIP_TO_ADDRESS2", Field.FieldType.String, null, false),
			new Field(25, "SHIP_TO_CITY", Field.FieldType.String, null, true), 
			new Field(26, "SHIP_TO_STATE", Field.FieldType.String, null, true), 
			new Field(27, "SHIP_TO_POSTAL_CODE", Field.FieldType.String, null, true), 
			new Field(28, "SHIP_TO_COUNTRY", Field.FieldType.String, null, true), 
			new Field(29, "ITEM_NUMBER", Field.FieldType.String, null, true), 
			new Field(30, "PRODUCT_QUANTITY", Field.FieldType.Number, null, true), 
			new Field(31, "SERIAL_NUMBER", Field.FieldType.String, null, false), 
			new Field(32, "IBM_SO_ENDUSER_NAME", Field.FieldType.String, null, false), 
			new Field(33, "FUTURE_1", Field.FieldType.String, null, false), 
			new Field(34, "FUTURE_2", Field.FieldType.String, null, false), 
			new Field(35, "FUTURE_3", Field.FieldType.String, null, false)
			};

	/**
	 * The default constructor.
	 */
	public INFOPRINT_POS_2ManufacturerConfiguration() {
		LOG.trace("INFOPRINT_POS_2ManufacturerConfiguration()");
	}

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
	 */
	public String getManufacturerId() {
		return MANUFACTURER_ID;
	}

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getDefaultProperties()
	 */
	public Properties getDefaultProperties() {
		LOG.trace("getDefaultProperties()");

		Properties properties = new Properties();
		InputStream in = null;
		// The resource is looked up through this class's own class loader, so
		// default_INFOPRINT_POS_2.properties must be on the same classpath as the plugin.
		try {
			in = this.getClass().getClassLoader()
					.getResourceAsStream(DEFAULT_PROPERTIES_FILE);
			// A null stream means the file was not found. The RuntimeException thrown here is
			// caught by the handler below and wrapped again, so the caller sees the
			// manufacturer-id message with this one as its cause.
			if (in == null) {
				String msg = "Unable to locate the default properties file - "
						+ DEFAULT_PROPERTIES_FILE;
				throw new RuntimeException(msg);
			}
			properties.load(in);
		} catch (Exception e) {
			String msg = "Unable to load the default properties for manufacturer - "
					+ getManufacturerId();
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		} finally {
			// The stream is closed on every path. Any close failure is swallowed so it cannot hide
			// either the loaded properties or the original load error.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					// intentionally empty
				}
			}
		}

		// A new Properties object is built on each call, so callers may change what they get back
		// without affecting later calls.
		return properties;
	}

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getPromptedValues()
	 */
	public List<PromptedValue> getPromptedValues() {
		// Arrays.asList is backed by the shared static array. The unmodifiable wrapper stops
		// callers from replacing entries through the returned list.
		return Collections.unmodifiableList(Arrays.asList(promptedValues));
	}

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFields()
	 */
	public List<Field> getFields() {
		return Collections.unmodifiableList(Arrays.asList(fields));
	}

	/**
	 * Returns a field when given the name.
	 * 
	 * @param name The name of the field to return
	 * 
	 * @return The requested field.  Will be NULL if not found
	 */
	public Field getFieldByName(String name) {
		Field f = null;
		// A null name skips the search and yields null, the same result as a name that is not
		// found.
		if (name != null) {
			for (Field field : getFields()) {
				// Matching ignores case but is otherwise exact. For example, "partner_name"
				// matches the field at index 2, and the loop stops at the first hit.
				if (name.equalsIgnoreCase(field.getName())) {
					f = field;
					break;
				}
			}
		}

		return f;
	}

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getOperations()
	 */
	public List<Operation> getOperations() {
		LOG.trace("getOperations()");

		// The list is sized to the class-name array, and its order follows that array:
		// Notification first and InfoNowTransporter last.
		List<Operation> ops = new ArrayList<Operation>(operations.length);
		String opName = null;

		try {
			for (String operation : operations) {
				// opName is kept outside the loop so the error message can name the class that
				// failed to load or instantiate.
				opName = operation;
				Class<?> clazz = Class.forName(opName);
				// Each class needs an accessible no-argument constructor and must implement
				// Operation. Otherwise newInstance or the cast throws, and that is reported below.
				Operation opInstance = (Operation) clazz.newInstance();
				ops.add(opInstance);
			}
		} catch (Exception e) {
			// A failure on any one class aborts the whole call. No partial list is returned, and
			// the cause is kept in the wrapped exception.
			String msg = "Unable to create an instance of Operation - " + opName;
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		}

		return ops;
	}

	/**
	 * Returns the label for the given key from the resource bundle.
	 * 
	 * @param key The resource key
	 * 
	 * @return The value, or NULL if the key is missing
	 */
	public String getString(final String key) {
		LOG.trace("getString(" + key + ")");
		// A null key is rejected up front, because ResourceBundle.getString would otherwise throw
		// a NullPointerException.
		if (key == null) {
			throw new IllegalArgumentException("Null 'key' provided to getString()");
		}

		String value = null;
		try {
			value = resourceBundle.getString(key);
		} catch (MissingResourceException mre) {
			// A missing key is only logged, so callers must handle a null label rather than catch
			// an exception.
			LOG.error("Unable to get value for key - " + key, mre);
		}

		return value;
	}

	/* (non-Javadoc)
	 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#register()
	 */
	public void register() {
		// This registers the instance itself, so later lookups by the id "INFOPRINT_POS_2" reach
		// this object and its static configuration.
		ConfigurationManager.registerManufacturer(getManufacturerId(), this);
	}
}
