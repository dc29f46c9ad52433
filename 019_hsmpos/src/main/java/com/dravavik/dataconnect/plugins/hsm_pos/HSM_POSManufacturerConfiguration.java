/*
 * Configures the HSM_POS manufacturer plugin for the configuration manager. It holds the plugin's
 * fixed data: two prompted values, a 30-column record layout and an ordered list of operation
 * class names. It loads default properties from a classpath file and looks up text in a resource
 * bundle. All of this is static and shared by every instance, and list getters hand out read-only
 * views of it. getOperations creates the operations by reflection, in the order of the array.
 * register() passes this instance to ConfigurationManager under the id "HSM_POS".
 */
package com.dravavik.dataconnect.plugins.hsm_pos;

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

public class HSM_POSManufacturerConfiguration implements ManufacturerConfiguration {

    private static final Logger          LOG                   =
        Logger.getLogger(HSM_POSManufacturerConfiguration.class);
    private static final String          MANUFACTURER_ID       =
        "HSM_POS";
    /**
     * The bundle is loaded when the class is initialised, with the manufacturer id as its base
     * name. If no such bundle exists, getBundle throws MissingResourceException and the class
     * cannot load at all.
     */
    private static final ResourceBundle  resourceBundle        =
        ResourceBundle.getBundle(MANUFACTURER_ID);
    /**
     * Resolves to "default_HSM_POS.properties", which getDefaultProperties looks up at the root of
     * the class loader's resources.
     */
    private static final String          DEFAULT_PROPERTIES_FILE =
        "default_" + MANUFACTURER_ID + ".properties";
    /**
     * The names GS_NUMBER and CLIENT_NAME match the constants in HSM_POSWorkItemConstants, and
     * FileGenerator reads GS_NUMBER from the work item to build its file name.
     */
    private static final PromptedValue[] promptedValues        = { new PromptedValue(0, "GS_NUMBER",
            PromptedValue.Type.String, "dataconnect.hsm_pos.promptedvalue.gsnumber"),
    		new PromptedValue(1, "CLIENT_NAME", PromptedValue.Type.String, "dataconnect.hsm_pos.promptedvalue.clientname")
	};

    /**
     * getOperations instantiates these in array order, so reordering this list changes the order
     * of the returned operations. The plugin's own FileGenerator sits after validation and before
     * the transporter.
     */
    private static final String[] operations = {  "com.dravavik.dataconnect.operations.Notification",
    											  "com.dravavik.dataconnect.operations.ExtractOperation", 
    											  "com.dravavik.dataconnect.operations.ArchiveSourceData",
                                                  "com.dravavik.dataconnect.operations.FieldGenerator",
                                                  "com.dravavik.dataconnect.operations.ApplyTransformRules",
                                                  "com.dravavik.dataconnect.operations.RequiredFieldValidator",
                                                  "com.dravavik.dataconnect.plugins.hsm_pos.operations.FileGenerator",
                                                  "com.dravavik.dataconnect.operations.InfoNowTransporter"
                                                };
    /**
     * The first constructor argument runs 0 to 29, matching each field's array index. Only the two
     * date columns carry a pattern, "YYYYMMDD".
     */
    private static final Field[] fields            = {
      			new Field(0, "Distributor Name_ID", Field.FieldType.String, null, true),
      			new Field(1, "Branch ID", Field.FieldType.String, null, true),
      			new Field(2, "Invoice Date", Field.FieldType.Date, "YYYYMMDD", true),
      			new Field(3, "Ship Date", Field.FieldType.Date, "YYYYMMDD", true),
      			new Field(4, "Invoice Number", Field.FieldType.String, null, true),
      			new Field(5, "Part Number", Field.FieldType.String, null, true),
      			new Field(6, "Reported Part Description", Field.FieldType.String, null, false),
      			new Field(7, "Quantity", Field.FieldType.Number, null, true),
      			new Field(8, "Serial Number", Field.FieldType.String, null, false),
      			new Field(9, "Currency Code", Field.FieldType.String, null, true),
      			new Field(10,"Unit Price", Field.FieldType.Number, null, true),
      			new Field(11,"Resale Extension", Field.FieldType.Number, null, false),
      			new Field(12,"Unit Cost", Field.FieldType.Number, null, true),
      			new Field(13,"SPR Number Promo Code", Field.FieldType.String, null, false),
      			new Field(14,"Reseller Customer ID", Field.FieldType.Number, null, true),
      			new Field(15,"Reseller Customer Name", Field.FieldType.String, null, true),
      			new Field(16, "Reseller Street Address Line 1", Field.FieldType.String, null, true),
      			new Field(17, "Reseller Street Address Line 2", Field.FieldType.String, null, false),
      			new Field(18, "Reseller Customer City", Field.FieldType.String, null, true),
      			new Field(19, "Reseller Customer State/Province", Field.FieldType.String, null, true),
      			new Field(20, "Reseller Customer Zip Code", Field.FieldType.String, null, true),
      			new Field(21, "Reseller Country Code", Field.FieldType.String, null, true),
      			new Field(22, "End Customer Identifier", Field.FieldType.String, null, true),
      			new Field(23, "End Customer Name", Field.FieldType.String, null, true),
      			new Field(24, "End Customer Street Address 1", Field.FieldType.String, null, true),
      			new Field(25, "End Customer Street Address 2", Field.FieldType.String, null, false),
      			new Field(26, "End Customer City", Field.FieldType.String, null, true),
      			new Field(27, "End Customer State/Province", Field.FieldType.String, null, true),
      			new Field(28, "End Customer Zip Code", Field.FieldType.String, null, true),
      			new Field(29, "End Customer Country", Field.FieldType.String, null, true)
    };


    public HSM_POSManufacturerConfiguration() {
        LOG.trace("HSM_POSManufacturerConfiguration()");
    }

    public String getManufacturerId() {
        return MANUFACTURER_ID;
    }

    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");

        Properties properties = new Properties();
        InputStream  in       = null;

        try {
            in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);

            if (in == null) {
                String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;

                throw new RuntimeException(msg);
            }

            properties.load(in);
        } catch (Exception e) {
            String msg = "Unable to load the default properties for manufacturer - " + this.getManufacturerId();

            LOG.error(msg, e);

            throw new RuntimeException(msg, e);
        } finally {

            // try to close the input stream
            try {
                // A failure on close is swallowed, so it cannot replace the loaded result or an
                // exception already in flight.
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {

            	// it happens, just ignore it
                ;
            }
        }

        return properties;
    }

    public List<PromptedValue> getPromptedValues() {
        // Arrays.asList gives a view backed by the static array. The unmodifiable wrapper stops
        // callers from writing through it into shared state. Each call builds a new wrapper.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    /**
     * Scans the fields in order, compares names without regard to case and returns the first
     * match. For example, "invoice date" returns the field at index 2. A null name or no match
     * returns null.
     */
    public Field getFieldByName(String name) {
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

    public List<Operation> getOperations() {
        LOG.trace("getOperations()");

        List<Operation> ops     = new ArrayList<Operation>(operations.length);
        // opName holds the class being created, so the error message names the one that failed.
        String          opName  = null;

        try {
            for (String operation : operations) {
                opName = operation;

                // Each call creates new instances, so every class needs an accessible no-argument
                // constructor. A missing class, a failed instantiation or a class that is not an
                // Operation all land in the catch. One failure aborts the whole list.
                Class     clazz      = Class.forName(opName);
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
            // A missing key is logged and null is returned instead of an exception. A null key is
            // rejected above before the lookup.
            value = resourceBundle.getString(key);
        } catch (MissingResourceException mre) {
            LOG.error("Unable to get value for key - " + key, mre);
        }

        return value;
    }

    public void register() {
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
