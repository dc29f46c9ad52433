/*
 * Supplies the HSM_INV manufacturer's configuration to DataConnect: its id, default properties
 * loaded from a classpath file, two prompted values, ten field definitions, a list of operation
 * class names turned into instances on demand, and localized strings from a resource bundle. All
 * of this data sits in static final constants, so every instance answers the same way and holds no
 * state of its own. register() hands the object to ConfigurationManager under the id from
 * getManufacturerId(), and that same id names the manufacturer in load-failure messages.
 */
package com.dravavik.dataconnect.plugins.hsm_inv;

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
 * This class contains the configuration details required by DataConnect for this manufacturer.
 * Localized strings are read from the resource bundle related to this manufacturer and the
 * default properties from its default properties file.
 */
public class HSM_INVManufacturerConfiguration implements ManufacturerConfiguration {

    private static final Logger LOG = Logger.getLogger(HSM_INVManufacturerConfiguration.class);
    private static final String MANUFACTURER_ID = "HSM_INV";
    /**
     * Loaded once at class initialization; if no bundle named HSM_INV can be found, getBundle
     * throws MissingResourceException and the class fails to initialize, so no instance can be
     * created.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("HSM_INV");
    private static final String DEFAULT_PROPERTIES_FILE = "default_HSM_INV.properties";

    /**
     * The first constructor argument, 0 and 1, equals each entry's position in the array.
     */
    private static final PromptedValue[] promptedValues = {
            new PromptedValue(0, "GS_NUMBER", PromptedValue.Type.String, "dataconnect.hsm_inv.promptedvalue.gsnumber"),
            new PromptedValue(1, "CLIENT_NAME", PromptedValue.Type.String, "dataconnect.hsm_inv.promptedvalue.clientname"),
    };
    /**
     * Fully qualified names resolved by reflection in getOperations, so each class must be on the
     * classpath, implement Operation and have an accessible no-argument constructor; a mistyped
     * name shows up only at runtime. The returned list keeps this order.
     */
    private static final String[] operations = {
            "com.dravavik.dataconnect.operations.Notification",
            "com.dravavik.dataconnect.operations.ExtractOperation",
            "com.dravavik.dataconnect.operations.ArchiveSourceData",
            "com.dravavik.dataconnect.operations.FieldGenerator",
            "com.dravavik.dataconnect.operations.ApplyTransformRules",
            "com.dravavik.dataconnect.operations.RequiredFieldValidator",
            "com.dravavik.dataconnect.plugins.hsm_inv.operations.FileGenerator",
            "com.dravavik.dataconnect.operations.InfoNowTransporter",
    };
    /**
     * As with promptedValues, the first argument runs 0 through 9 and equals the array index;
     * getFields returns the entries in this order and getFieldByName searches them in it.
     */
    private static final Field[] fields = {
            new Field(0, "Distributor ID", Field.FieldType.String, null, true),
            new Field(1, "Part Number", Field.FieldType.String, null, true),
            new Field(2, "Distributor Part Number", Field.FieldType.String, null, false),
            new Field(3, "Product Description", Field.FieldType.String, null, false),
            new Field(4, "Reporting Date", Field.FieldType.Date, "YYYYMMDD", true),
            new Field(5, "On-Order Quantity", Field.FieldType.Number, null, true),
            new Field(6, "Quantity in Transit", Field.FieldType.Number, null, false),
            new Field(7, "Committed Quantity", Field.FieldType.Number, null, false),
            new Field(8, "Quantity on Hand", Field.FieldType.Number, null, true),
            new Field(9, "Location ID", Field.FieldType.String, null, true),
    };

    /**
     * Constructs a HSM_INVManufacturerConfiguration.
     */
    public HSM_INVManufacturerConfiguration() {
        LOG.trace("HSM_INVManufacturerConfiguration()");

        // NoOp - Constructor
    }

    public String getManufacturerId() {
        return MANUFACTURER_ID;
    }

    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            if (null != in) {
                properties.load(in);
            } else {
                // Couldn't locate the default properties - write out a message.
                String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
                // Because this throw is inside the try, the catch below rewraps it, so callers see
                // the manufacturer-level message with this one as the cause.
                throw new RuntimeException(msg);
            }
        } catch (Exception e) {
            String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            // Close failures are swallowed so they cannot replace an exception already propagating
            // from the load.
            try {
                if (null != in) {
                    in.close();
                }
            } catch (Exception e) {
                // NoOp
            }
        }
        return properties;
    }

    public List<PromptedValue> getPromptedValues() {
        // Arrays.asList gives a fixed-size view backed by the shared static array; the
        // unmodifiable wrapper stops callers from calling set and altering the definitions seen by
        // every instance.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    /**
     * Interrogates the available Fields to find the Field with the matching name.
     *
     * @param name the Field name for which to search.
     * @return the Field with the supplied name - <code>null</code> otherwise.
     */
    public Field getFieldByName(String name) {
        // Matching ignores case, so "part number" finds the "Part Number" field; the first match
        // wins, and a null or unknown name returns null.
        Field match = null;
        if (name != null) {
            for (Field field : getFields()) {
                if (name.equalsIgnoreCase(field.getName())) {
                    match = field;
                    break;
                }
            }
        }
        return match;
    }

    public List<Operation> getOperations() {
        LOG.trace("getOperations()");
        // Every call builds new Operation instances, so separate calls do not share operation
        // objects.
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        String opName = null;
        try {
            for (String operation : operations) {
                // Kept outside the loop so the catch can name the class that failed; a single
                // failure discards the whole list instead of returning a partial one.
                opName = operation;
                Class clazz = Class.forName(opName);
                Operation opInstance = (Operation) clazz.newInstance();
                ops.add(opInstance);
            }

        } catch (Exception e) {
            String msg = "Unable to create an instance of Operation - " + opName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
        return ops;
    }

    public String getString(String key) {
        LOG.trace("getString(" + key + ")");
        if (key == null) {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }
        String value = null;
        try {
            value = resourceBundle.getString(key);

        } catch (MissingResourceException mre) {
            // A missing key is logged and answered with null instead of an exception, so callers
            // must handle a null value.
            LOG.error("Unable to get value for key - " + key, mre);
        }

        return value;
    }

    public void register() {
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
