/*
 * Supplies the engine with what is specific to the APC_EMEA_POS channel: two values to prompt for,
 * a 46-field record layout, eight operation classes to create, a default properties file and
 * localized strings. All of it is static state built when the class loads, so instances hold
 * nothing of their own. Prompt and field lists are read-only views over shared arrays, while each
 * getOperations call creates new Operation objects in array order. register passes this object to
 * ConfigurationManager under the manufacturer id, which also names the resource bundle and the
 * default properties file.
 */
package com.dravavik.dataconnect.plugins.apc_emea_pos;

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
 * This class provides manufacturer specific meta data to the data connect engine.
 */
public class APC_EMEA_POSManufacturerConfiguration implements ManufacturerConfiguration {

    // CLASS VARS //
    private static final Logger LOG = Logger.getLogger(APC_EMEA_POSManufacturerConfiguration.class);
    /**
     * One id serves three roles: the resource bundle base name, part of the default properties
     * file name, and the key used in register.
     */
    private static final String MANUFACTURER_ID = "APC_EMEA_POS";
    /**
     * Loaded once when the class initializes; if no bundle with this base name is found,
     * ResourceBundle throws MissingResourceException and the class fails to initialize.
     */
    private static final ResourceBundle resourceBundle =
                                                ResourceBundle.getBundle(MANUFACTURER_ID);
    /**
     * Resolves to "default_APC_EMEA_POS.properties" and is looked up at the classpath root by
     * getDefaultProperties.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID +
    ".properties";

    /**
     * The first constructor argument of each entry matches its array position, 0 and 1.
     */
    private static final PromptedValue[] promptedValues = {

        new PromptedValue(0, "GS_NUMBER", PromptedValue.Type.String,
                "dataconnect.apc_emea_pos.promptedvalue.gsnumber"),
        new PromptedValue(1, "CLIENT_NAME", PromptedValue.Type.String,
                "dataconnect.apc_emea_pos.promptedvalue.clientname")

    };

    /**
     * All operation classes to be instantiated for this channel.
     */
    private static final String[] operations = {
        "com.dravavik.dataconnect.operations.Notification",                      // 0
        "com.dravavik.dataconnect.operations.ExtractOperation",                  // 1
        "com.dravavik.dataconnect.operations.ArchiveSourceData",                 // 2
        "com.dravavik.dataconnect.operations.FieldGenerator",                    // 3
        "com.dravavik.dataconnect.operations.ApplyTransformRules",               // 4
        "com.dravavik.dataconnect.operations.RequiredFieldValidator",            // 5
        "com.dravavik.dataconnect.plugins.apc_emea_pos.operations.FileGenerator",       // 6
        "com.dravavik.dataconnect.operations.InfoNowTransporter"                 // 7
    };

     /**
      * The first constructor argument runs 0 to 45 and matches each entry's array position. Keep
      * this true when inserting or removing entries. The trailing comma after the last entry is
      * legal Java.
      */
     private static final Field[] fields = {

        new Field(0, "GS_NUMBER", Field.FieldType.String, null, true),
        new Field(1, "REPORTING_PARTNER_NAME", Field.FieldType.String, null, false),
        new Field(2, "REPORTING_PARTNER_COUNTRY", Field.FieldType.String, null, false),
        new Field(3, "INVOICE_NUMBER", Field.FieldType.String, null, false),
        new Field(4, "INVOICE_DATE", Field.FieldType.Date, "MM/DD/YYYY", true),
        new Field(5, "BRANCH_NUMBER", Field.FieldType.String, null, false),
        new Field(6, "BRANCH_NAME", Field.FieldType.String, null, false),
        new Field(7, "BRANCH_CITY", Field.FieldType.String, null, false),
        new Field(8, "BRANCH_STATE", Field.FieldType.String, null, false),
        new Field(9, "BRANCH_COUNTRY", Field.FieldType.String, null, false),
        new Field(10, "PRODUCT_SKU", Field.FieldType.String, null, true),
        new Field(11, "PRODUCT_DESCRIPTION", Field.FieldType.String, null, false),
        new Field(12, "QUANTITY", Field.FieldType.Number, null, true),
        new Field(13, "PRODUCT_CURRENCY", Field.FieldType.String, null, false),
        new Field(14, "PRODUCT_PRICE", Field.FieldType.String, null, false),
        new Field(15, "SERIAL_NUMBER", Field.FieldType.String, null, false),
        new Field(16, "BILL_TO_CUSTOMER_ID", Field.FieldType.String, null, false),
        new Field(17, "BILL_TO_NAME", Field.FieldType.String, null, true),
        new Field(18, "BILL_TO_STREET1", Field.FieldType.String, null, false),
        new Field(19, "BILL_TO_STREET2", Field.FieldType.String, null, false),
        new Field(20, "BILL_TO_CITY", Field.FieldType.String, null, true),
        new Field(21, "BILL_TO_STATE_PROVINCE", Field.FieldType.String, null, false),
        new Field(22, "BILL_TO_POSTAL_CODE", Field.FieldType.String, null, false),
        new Field(23, "BILL_TO_COUNTRY", Field.FieldType.String, null, true),
        new Field(24, "BILL_TO_PHONE", Field.FieldType.String, null, false),
        new Field(25, "SHIP_TO_CUSTOMER_ID", Field.FieldType.String, null, false),
        new Field(26, "SHIP_TO_NAME", Field.FieldType.String, null, false),
        new Field(27, "SHIP_TO_STREET1", Field.FieldType.String, null, false),
        new Field(28, "SHIP_TO_STREET2", Field.FieldType.String, null, false),
        new Field(29, "SHIP_TO_CITY", Field.FieldType.String, null, false),
        new Field(30, "SHIP_TO_STATE_PROVINCE", Field.FieldType.String, null, false),
        new Field(31, "SHIP_TO_POSTAL_CODE", Field.FieldType.String, null, false),
        new Field(32, "SHIP_TO_COUNTRY", Field.FieldType.String, null, false),
        new Field(33, "SHIP_TO_PHONE", Field.FieldType.String, null, false),
        new Field(34, "SOLD_TO_CUSTOMER_ID", Field.FieldType.String, null, false),
        new Field(35, "SOLD_TO_NAME", Field.FieldType.String, null, false),
        new Field(36, "SOLD_TO_STREET1", Field.FieldType.String, null, false),
        new Field(37, "SOLD_TO_STREET2", Field.FieldType.String, null, false),
        new Field(38, "SOLD_TO_CITY", Field.FieldType.String, null, false),
        new Field(39, "SOLD_TO_STATE_PROVINCE", Field.FieldType.String, null, false),
        new Field(40, "SOLD_TO_POSTAL_CODE", Field.FieldType.String, null, false),
        new Field(41, "SOLD_TO_COUNTRY", Field.FieldType.String, null, false),
        new Field(42, "SOLD_TO_PHONE", Field.FieldType.String, null, false),
        new Field(43, "BILL_TO_TAX_NUMBER", Field.FieldType.String, null, false),
        new Field(44, "PRODUCT_SALES_REP", Field.FieldType.String, null, false),
        new Field(45, "COST_OF_GOODS_SOLD", Field.FieldType.String, null, false),

    };

    /**
     * Only logs, because all configuration is held in static fields.
     */
    public APC_EMEA_POSManufacturerConfiguration() {
        LOG.trace("APC_EMEA_POSManufacturerConfiguration()");
    }

    @Override
    public String getManufacturerId() {
        return MANUFACTURER_ID;
    }

    @Override
    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");

        // A new Properties object is built on every call, so callers may change it without
        // affecting later calls.
        final Properties properties = new Properties();
        InputStream in = null;
        try {
            in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            // The RuntimeException thrown here is caught by the catch below and wrapped again.
            // Callers therefore see the manufacturer message, with the missing-file message as its
            // cause.
            if (in == null) {
                final String msg = "Unable to locate the default properties file - "
                    + DEFAULT_PROPERTIES_FILE;
                throw new RuntimeException(msg);
            }
            properties.load(in);
        } catch (Exception e) {
            final String msg = "Unable to load the default properties for manufacturer - "
                                + getManufacturerId();
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            // Errors from close are ignored so that they cannot hide the load result or the
            // exception already being thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return properties;
    }

    @Override
    public List<PromptedValue> getPromptedValues() {
        // Read-only view over the shared static array: callers cannot add, remove or replace
        // entries, but they get the same PromptedValue objects.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    @Override
    public List<Field> getFields() {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    @Override
    public Field getFieldByName(final String name) {
        // Matching ignores case and stops at the first hit, so "invoice_date" returns the field at
        // index 4. A null name, or a name with no match, returns null.
        Field match = null;
        if (name != null) {
            for (final Field field : getFields()) {
                if (name.equalsIgnoreCase(field.getName())) {
                    match = field;
                    break;
                }
            }
        }
        return match;
    }

    @Override
    public List<Operation> getOperations() {
        LOG.trace("getOperations()");

        // Each call reflects new instances instead of caching them. The list follows the order of
        // the operations array, index 0 through 7.
        final List<Operation> ops = new ArrayList<Operation>(operations.length);

        String opName = null;
        try {
            for (final String operation : operations) {
                // Set before each lookup so the error message names the class that could not be
                // loaded or instantiated.
                opName = operation;

                final Class clazz = Class.forName(opName);

                // Class.newInstance needs an accessible no-argument constructor. A missing
                // constructor, or a class that does not implement Operation, ends up in the catch.
                // No partial list is returned.
                final Operation opInstance = (Operation) clazz.newInstance();
                ops.add(opInstance);
            }
        } catch (Exception e) {
            final String msg = "Unable to create an instance of Operation - " + opName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        return ops;
    }

    @Override
    public String getString(final String key) {
        LOG.trace("getString(" + key + ")");

        // A null key is rejected here because ResourceBundle.getString would itself fail on it.
        if (key == null) {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }

        String value = null;
        try {
            value = resourceBundle.getString(key);
        } catch (MissingResourceException mre) {
            LOG.error("Unable to get value for key - " + key, mre);
        }
        return value;
    }

    @Override
    public void register() {
        // Registers this instance, not a new one, so the engine uses this object.
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
