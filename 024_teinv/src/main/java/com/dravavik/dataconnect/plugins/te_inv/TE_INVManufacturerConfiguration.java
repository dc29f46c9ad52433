/*
 * Supplies the TE_INV plugin's configuration to Dataconnect: its manufacturer id, default
 * properties read from the classpath, the prompted values and data fields it accepts, the chain of
 * operations it runs, and localized text. Prompted values, fields and operation class names are
 * held in static arrays that every instance shares. The two list getters wrap those arrays in
 * read-only views, while each call to getOperations builds fresh operation instances by
 * reflection, in array order. register() hands this object to ConfigurationManager under the
 * manufacturer id.
 */
package com.dravavik.dataconnect.plugins.te_inv;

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
 * This class is the entry point for Dataconnect to retrieve all of the configuration
 * information.
 * 
 * 
 */
public class TE_INVManufacturerConfiguration implements ManufacturerConfiguration {
    private static final Logger LOG = Logger
            .getLogger(TE_INVManufacturerConfiguration.class);

    /**
     * Also serves as the resource bundle's base name, so the bundle is looked up when the class is
     * initialized; if no TE_INV bundle can be found, getBundle throws MissingResourceException and
     * the class fails to load at all.
     */
    private static final String MANUFACTURER_ID = "TE_INV";

    /**
     * The ResourceBundle that could eventually be used to provide
     * internationalized versions of text.
     * 
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(MANUFACTURER_ID);

    /**
     * Looked up through the class loader, so the name is taken relative to the classpath root
     * rather than to this class's package.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "default_TE_INV.properties";

    /**
     * Prompted values are values that are not from a datafile.
     * 
     * Notice that the description key in the PromptedValue corresponds to
     * a key in the TE_INV resource bundle. This is the hook for multi-lingual
     * support.
     */
    private static final PromptedValue[] promptedValues = new PromptedValue[] {
            new PromptedValue(0,
                    "GS_NUMBER",
                    PromptedValue.Type.String,
                    "dataconnect.te_inv.promptedvalue.gsnumber"),
            new PromptedValue(1,
                    "CLIENT_NAME",
                    PromptedValue.Type.String,
                    "dataconnect.te_inv.promptedvalue.clientname"), };

    // Fully qualified class names, instantiated with
    // java.lang.Class.forName(String className)
    private static final String[] operations = new String[] {
            "com.dravavik.dataconnect.operations.Notification",
            "com.dravavik.dataconnect.operations.ExtractOperation",
            "com.dravavik.dataconnect.operations.ArchiveSourceData",
            "com.dravavik.dataconnect.operations.FieldGenerator",
            "com.dravavik.dataconnect.operations.ApplyTransformRules",
            "com.dravavik.dataconnect.operations.RequiredFieldValidator",
            "com.dravavik.dataconnect.plugins.te_inv.operations.FileGenerator",
            "com.dravavik.dataconnect.operations.InfoNowTransporter", };

    /**
     * The first constructor argument of each Field matches its position in the array, 0 through
     * 16, and only Inventory Date carries a format string; getFieldByName searches in this order.
     */
    private static final Field[] fields = new Field[] {
            new Field(0,
                    "Distributor Name (Partner)_ID",
                    Field.FieldType.String,
                    null,
                    true),
            new Field(1,
                    "Part Number",
                    Field.FieldType.String,
                    null,
                    true),
            new Field(2, "Distributor Part Number", Field.FieldType.String, null,
                    false),
            new Field(3,
                    "Quantity on hand",
                    Field.FieldType.Number,
                    null,
                    true),
            new Field(4,
                    "Quantity available to sell",
                    Field.FieldType.Number,
                    null,
                    true),
            new Field(5,
                    "Distributor Cost",
                    Field.FieldType.String,
                    null,
                    false),
            new Field(6,
                    "Unit of Measure",
                    Field.FieldType.String,
                    null,
                    false),
            new Field(7,
                    "Slow Moving Indicator",
                    Field.FieldType.Number,
                    null,
                    false),
            new Field(8, "Country", Field.FieldType.String, null, true),
            new Field(9, "Inventory Date", Field.FieldType.Date, "MM/DD/YYYY", true),
            new Field(10, "Warehouse ID", Field.FieldType.String, null, false),
            new Field(11, "Warehouse Location", Field.FieldType.String, null, false),
            new Field(12, "Address1", Field.FieldType.String, null, false),
            new Field(13, "Address2", Field.FieldType.String, null, false),
            new Field(14, "City", Field.FieldType.String, null, false),
            new Field(15, "State", Field.FieldType.String, null, false),
            new Field(16, "PostalCode", Field.FieldType.String, null, false)};

    /**
     * Default constructor.
     */
    public TE_INVManufacturerConfiguration() {
        LOG.trace("TE_INVManufacturerConfiguration()");
    }

    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
     */
    @Override
    public String getManufacturerId() {
        return MANUFACTURER_ID;
    }

    @Override
    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");
        Properties properties = null;
        InputStream in = null;
        try {
            in = getClass().getClassLoader()
                    .getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            // A missing resource yields a null stream rather than an exception; the
            // RuntimeException thrown here is caught by the handler below and rewrapped, so
            // callers see the manufacturer-level message with this one as its cause.
            if (in == null) {
                String msg = "Unable to locate the default properties file - "
                        + DEFAULT_PROPERTIES_FILE;
                throw new RuntimeException(msg);
            }
            properties = new Properties();
            // Properties.load reads the stream as ISO 8859-1, so other characters in the file need
            // escaping.
            properties.load(in);
        } catch (Exception e) {
            // Every failure, including an IOException from load, ends up as an unchecked
            // RuntimeException, so this method never returns null.
            String msg = "Unable to load the default properties for manufacturer - "
                    + getManufacturerId();
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            // Errors on close are ignored because by then the properties are either already loaded
            // or an exception is already on its way out.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // Do nothing.
                }
            }
        }
        return properties;
    }

    @Override
    public List<PromptedValue> getPromptedValues() {
        // The view blocks add, remove and set on the shared static array, but the PromptedValue
        // objects in it are the same instances on every call.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    /**
     * This method defines all of the (internal) fields that the partner supports.
     * 
     * @return A Collection of fields that the vendor supports.
     */
    @Override
    public List<Field> getFields() {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    @Override
    public Field getFieldByName(String name) {
        Field result = null;
        if (name != null) {
            // Linear, case-insensitive scan where the first match wins; for example "part number"
            // returns field 1, while a null or unknown name returns null.
            for (Field field : getFields()) {
                if (name.equalsIgnoreCase(field.getName())) {
                    result = field;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<Operation> getOperations() {
        LOG.trace("getOperations()");
        // The list keeps the order of the operations array, which is the order the operations
        // appear to the caller, and each call creates new instances.
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        String opName = null;
        Operation opInstance = null;
        try {
            for (String operation : operations) {
                opName = operation;
                Class clazz = Class.forName(opName);
                // Class.newInstance needs an accessible no-argument constructor; the first class
                // that cannot be loaded, instantiated or cast aborts the whole list, and opName
                // names that class in the error.
                opInstance = (Operation) clazz.newInstance();
                ops.add(opInstance);
            }
        } catch (Exception e) {
            String msg = "Unable to create an instance of Operation - "
                    + opName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        return ops;
    }

    /**
     * Looks up a text value in the resource bundle; returns null if the key is missing.
     * 
     */
    @Override
    public String getString(String key) {
        LOG.trace("getString(" + key + ")");
        // Checked up front because ResourceBundle.getString would otherwise throw
        // NullPointerException for a null key.
        if (key == null) {
            throw new IllegalArgumentException(
                    "Null 'key' provided to getString()");
        }
        String value = null;
        try {
            value = resourceBundle.getString(key);
        } catch (MissingResourceException mre) {
            // A missing key is logged instead of rethrown, so callers must be ready for a null
            // result.
            LOG.error("Unable to get value for key - " + key, mre);
        }
        return value;
    }

    @Override
    public void register() {
        // Registers under "TE_INV", the same string used as the resource bundle's base name.
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
