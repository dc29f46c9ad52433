package com.dravavik.dataconnect.plugins.infoprint_inv;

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
 * This class implements ManufacturerConfiguration
 *
 * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration
 */
public class INFOPRINT_INVManufacturerConfiguration implements ManufacturerConfiguration {

	/**
	 * The <code>Logger</code> for this class.
	 */
	private static final Logger LOG = Logger.getLogger(INFOPRINT_INVManufacturerConfiguration.class);

	/**
	 * Serves as the resource bundle base name, the default properties file prefix and the
	 * registration key, so renaming it renames all three.
	 */
	private static final String MANUFACTURER_ID = "INFOPRINT_INV";

	/**
	 * The localized text <code>ResourceBundle</code> for this class.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);

	/**
	 * The <code>DEFAULT_PROPERTIES_FILE</code> for this class.
	 */
	private static final String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";


	/**
	 * The Prompted Values for this integration
	 */
	private static final PromptedValue[] promptedValues = {
		new PromptedValue(0, "PARTNER_IDENTIFIER", PromptedValue.Type.String, "dataconnect.infoprint_inv.promptedvalue.partneridentifier"),
		
		};
	

	/**
	 * The Operations used for this integration.
	 */
	private static final String[] operations = {
		"com.dravavik.dataconnect.operations.Notification",
		"com.dravavik.dataconnect.operations.ExtractOperation",
		"com.dravavik.dataconnect.operations.ArchiveSourceData",
		"com.dravavik.dataconnect.operations.FieldGenerator",
		"com.dravavik.dataconnect.operations.ApplyTransformRules",
		"com.dravavik.dataconnect.operations.RequiredFieldValidator",
		"com.dravavik.dataconnect.plugins.infoprint_inv.operations.FileGenerator",
		"com.dravavik.dataconnect.operations.InfoNowTransporter"
	};
	

	/**
	 * The fields used in this integration.
	 */
	private static final Field[] fields = {
		new Field(0,
			"PARTNER_IDENTIFIER",
			Field.FieldType.String,
			null,
			true
		),
		new Field(1,
			"DATE_OF_INVENTORY_REPORT",
			Field.FieldType.Date,
			"DD/MMM/YYYY",
			true
		),
		new Field(2,
			"ITEM_NUMBER",
			Field.FieldType.String,
			null,
			true
		),
		new Field(3,
			"QUANTITY_ON_HAND",
			Field.FieldType.Number,
			null,
			true
		)

	};

	/**
	 * Default constructor.
	 */
    public INFOPRINT_INVManufacturerConfiguration() {
        LOG.trace("INFOPRINT_INVManufacturerConfiguration()");
    }


    /**
     * Returns an easily readable name for this configuration.
     *
     * @return An easily readable name for this configuration.
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
     */
    public String getManufacturerId() {
        return MANUFACTURER_ID;
    }


    /**
     * Get a <code>Properties</code> instance with the default set of
     * properties setup for this manufacturer.
     *
     * @return A <code>Properties</code> instance with the default set of
     * properties setup for this manufacturer.
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getDefaultProperties()
     */
    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");
        Properties properties = new Properties();
        InputStream in = null;
        try { // get the input stream for the resource.
			in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);

			// verify the input stream exists.
			if (in == null) {
				// A null stream means the file is not on the classpath; this exception is caught
				// below and becomes the cause of the manufacturer-level error.
				String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
				throw new RuntimeException(msg);
			}

			// load the file into the properties instance.
			properties.load(in);
		}
		catch (Exception e) {
			// Every failure, including a missing file or a load error, surfaces as a
			// RuntimeException, so callers never receive a partly loaded Properties.
			String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		}
		finally {
			// Close errors are ignored so they cannot replace the returned properties or the
			// exception already being thrown.
			if (in != null) {
				try { in.close();  }
				catch (Exception e) {}
			}
		}
        return properties;
    }


   /**
     * Returns the <code>List</code> of <code>PromptedValues</code> used for this integration.
     *
     * @return The <code>List</code> of <code>PromptedValues</code> used for this integration.
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getPromptedValues()
     */
    public List<PromptedValue> getPromptedValues() {
        // Wraps the shared static array in a read-only view, so callers cannot reorder or replace
        // entries.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

 
    /**
     * Returns the <code>List</code> of <code>Fields</code> used in this integration.
     *
     * @return The <code>List</code> of <code>Fields</code> used in this integration.
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFields()
     */
    public List<Field> getFields() {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }


    /**
     * Returns the <code>Field</code> instance from this integration that has
     * the specified <code>name</code>.  If the provided name is NULL or the
     * <code>Field</code> instance cannot be located by name then a NULL value
     * is returned.
     *
     * @param name The name of the <code>Field</code> instance to locate.
     * @return The <code>Field</code> instance with the specified <code>name</code>
     * or NULL if no such <code>Field</code> instance exists.
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFieldByName(java.lang.String)
     */
    public Field getFieldByName(String name) {
        Field result = null;

        if (name != null) {
            for (Field field : getFields()) {
                // Matching ignores case and the first match wins, e.g. "item_number" finds
                // ITEM_NUMBER; a null name or no match yields null.
                if (name.equalsIgnoreCase(field.getName())) {
                    result = field;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Returns the <code>List</code> of <code>Operations</code> used for
     * this implementation.
     *
     * @return A <code>List</code> of <code>Operations</code> used for this implementation.
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getOperations()
     */
    public List<Operation> getOperations() {
        LOG.trace("getOperations()");
        // Instances are built in array order, so the list keeps the sequence declared in
        // operations; every call creates fresh instances.
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        String opName = null;

		try {
			for (String operation : operations) {
				opName = operation;
				// Each class must be loadable, implement Operation and have an accessible no-arg
				// constructor; any failure aborts the whole list and opName names the class that
				// failed.
				Class clazz = Class.forName(opName);
				Operation opInstance = (Operation) clazz.newInstance();
				ops.add(opInstance);
			}
		}
		catch (Exception e) {
			String msg = "Unable to create an instance of Operation - " + opName;
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		}

        return ops;
    }


    /**
     * Returns the localized <code>String</code> with the given key.
     *
     * @param key The key corresponding to the localized text to retrieve.
     * @return The localized <code>String</code> with the given key.
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getString(String)
     */
    public String getString(String key) {
        LOG.trace("getString(" + key + ")");
        // Rejected here because ResourceBundle.getString throws NullPointerException on a null
        // key.
        if (key == null) {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }

        String value = null;
        try {
            value = resourceBundle.getString(key);
        }
        catch (MissingResourceException mre) {
            // A missing key is only logged and null is returned, so callers must handle null.
            LOG.error("Unable to get value for key - " + key, mre);
        }

        return value;
    }


    /**
     * Registers this manufacturer configuration with
     * the <code>ConfigurationManager</code>.
     *
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#register()
     */
    public void register() {
        // Registered under the same id that getManufacturerId returns.
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }


}
