/*
 * Describes one manufacturer plug-in to the rest of the program: its identifier, the values a user
 * is prompted for, the record field layout and the chain of operations. Static tables hold the
 * prompts, fields and operation class names. The getters expose them as read-only list views or,
 * for operations, as fresh instances made by reflection. Default settings come from a properties
 * file on the classpath, and text comes from a resource bundle named after the identifier. Calling
 * register hands this object to the configuration manager under that identifier.
 */
package com.dravavik.dataconnect.plugins.hp_us_oem;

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
 * Holds no per-instance state; every getter reads the static tables, so any number of instances
 * behave the same.
 */
public class HP_US_OEMManufacturerConfiguration implements ManufacturerConfiguration {

    private static final Logger LOG = Logger.getLogger(HP_US_OEMManufacturerConfiguration.class);

    private static final String MANUFACTURER_ID = "HP_US_OEM";

    /**
     * Loaded once when the class initialises, using the identifier as the bundle base name; if no
     * such bundle is on the classpath, getBundle throws and the class fails to initialise.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);

    /**
     * Looked up at the root of the classpath through the class loader, so the name carries no
     * package path.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "default_HP_US_OEM.properties";

    /**
     * Indices run 0 to 3 in array order, and only the portal password uses the Password type. The
     * names match the last four constants of the work item constants class.
     */
    private static final PromptedValue[] promptedValues = {
            new PromptedValue(0, "CSRA_OUTLET_ID", PromptedValue.Type.String,
                              "dataconnect.hp_us_oem.promptedvalue.csraoutletid"),
            new PromptedValue(1, "PARTNER_PORTAL_ID", PromptedValue.Type.String,
                              "dataconnect.hp_us_oem.promptedvalue.partnerportalid"),
            new PromptedValue(2, "PARTNER_PORTAL_PWD", PromptedValue.Type.Password,
                              "dataconnect.hp_us_oem.promptedvalue.partnerportalpassword"),
            new PromptedValue(3, "CSRA_CONFIRM_EMAIL_ADDRESS", PromptedValue.Type.String,
                              "dataconnect.hp_us_oem.promptedvalue.csraconfirmemailaddress")
    };

    /**
     * Fully qualified class names that getOperations instantiates in exactly this order, and the
     * returned list keeps it: FileGenerator comes after SortTableByOID, and DataTransporter is
     * last. Each class needs an accessible no-argument constructor and must implement Operation.
     */
    private static final String[] operations = {
            "com.dravavik.dataconnect.operations.Notification",
            "com.dravavik.dataconnect.plugins.hp_us_oem.operations.NoDataTransporter",
            "com.dravavik.dataconnect.operations.ExtractOperation",
            "com.dravavik.dataconnect.operations.ArchiveSourceData",
            "com.dravavik.dataconnect.operations.FieldGenerator",
            "com.dravavik.dataconnect.operations.ApplyTransformRules",
            "com.dravavik.dataconnect.operations.StateProvinceConverter",
            "com.dravavik.dataconnect.operations.RequiredFieldValidator",
            "com.dravavik.dataconnect.plugins.hp_us_oem.operations.SortTableByOID",
            "com.dravavik.dataconnect.plugins.hp_us_oem.operations.FileGenerator",
            "com.dravavik.dataconnect.plugins.hp_us_oem.operations.DataTransporter"
    };

    /**
     * Indices run 0 to 27 and match array position. INVOICE_DATE is the only field with a non-null
     * fourth argument, a date pattern. QUANTITY and UNIT_PRICE are the only Number fields.
     */
    private static final Field[] fields = {
            new com.dravavik.dataconnect.data.Field(0, "SELL_FROM_ID", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(1, "PARTNER_TYPE", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(2, "END_CUSTOMER_SHIP_TO_NAME", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(3,
                                                   "END_CUSTOMER_SHIP_TO_ADDRESS_1",
                                                   Field.FieldType.String,
                                                   null,
                                                   true),
            new com.dravavik.dataconnect.data.Field(4,
                                                   "END_CUSTOMER_SHIP_TO_ADDRESS_2",
                                                   Field.FieldType.String,
                                                   null,
                                                   false),
            new com.dravavik.dataconnect.data.Field(5, "END_CUSTOMER_SHIP_TO_CITY", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(6, "END_CUSTOMER_SHIP_TO_STATE", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(7, "END_CUSTOMER_SHIP_TO_ZIP", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(8,
                                                   "END_CUSTOMER_SHIP_TO_PHONE",
                                                   Field.FieldType.String,
                                                   null,
                                                   false),
            new com.dravavik.dataconnect.data.Field(9, "BILL_TO_NAME", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(10, "BILL_TO_ADDRESS_1", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(11, "BILL_TO_ADDRESS_2", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(12, "BILL_TO_CITY", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(13, "BILL_TO_STATE_PROVINCE", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(14, "BILL_TO_ZIP", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(15, "QUANTITY_QUALIFIER", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(16, "QUANTITY", Field.FieldType.Number, null, true),
            new com.dravavik.dataconnect.data.Field(17, "HP_PART_NUMBER", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(18, "DATE_TYPE_QUALIFIER", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(19,
                                                   "INVOICE_DATE",
                                                   Field.FieldType.Date,
                                                   "MM/DD/YYYY",
                                                   true),
            new com.dravavik.dataconnect.data.Field(20,
                                                   "RESELLER_ASSIGNED_PART_NUMBER",
                                                   Field.FieldType.String,
                                                   null,
                                                   false),
            new com.dravavik.dataconnect.data.Field(21, "UNIT_PRICE", Field.FieldType.Number, null, false),
            new com.dravavik.dataconnect.data.Field(22, "TRANSACTION_TYPE", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(23, "INVOICE_NUMBER", Field.FieldType.String, null, true),
            new com.dravavik.dataconnect.data.Field(24, "PO_NUMBER", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(25, "UPC_CODE", Field.FieldType.String, null, false),
            new com.dravavik.dataconnect.data.Field(26,
                                                   "BIG_DEAL_CONTRACT_NUMBER",
                                                   Field.FieldType.String,
                                                   null,
                                                   false),
            new com.dravavik.dataconnect.data.Field(27, "SERIAL_NUMBER", Field.FieldType.String, null, false)
    };

    public HP_US_OEMManufacturerConfiguration() {
        super();
        LOG.trace("HP_US_OEMManufacturerConfiguration()");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
     */
    public String getManufacturerId() {
        return MANUFACTURER_ID;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getDefaultProperties()
     */
    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");
        // A new Properties object is built on every call, so callers may change it without
        // touching later results.
        final Properties properties = new Properties();
        InputStream in = null;
        try {
            in = getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            // getResourceAsStream returns null rather than throwing when the file is absent. The
            // null check turns that case into an exception, which is caught just below and
            // rethrown with the manufacturer identifier.
            if (in == null) {
                throw new RuntimeException("Unable to locate the default properties file - "
                        + DEFAULT_PROPERTIES_FILE);
            }
            properties.load(in);
        } catch (Exception e) {
            final String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
            LOG.error(msg, e);
            // Any failure, whether a missing file or a read error, ends as an unchecked exception,
            // so callers never receive a partly filled result.
            throw new RuntimeException(msg, e);
        } finally {
            // Runs on success and failure alike; an error while closing is ignored so it cannot
            // hide the loaded result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return properties;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getPromptedValues()
     */
    public List<PromptedValue> getPromptedValues() {
        // The list is a fixed-size view over the static array, wrapped so callers cannot add,
        // remove or replace entries; the PromptedValue objects themselves are shared by every
        // caller.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFields()
     */
    public List<Field> getFields() {
        // Same read-only view as the prompts; getFieldByName searches through this list.
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFieldByName(java.lang.String)
     */
    public Field getFieldByName(final String name) {
        // Stays null when the name is null or nothing matches.
        Field result = null;
        if (name != null) {
            final Iterator<Field> iterator = getFields().iterator();
            Field field;
            while (iterator.hasNext()) {
                field = iterator.next();
                // The comparison ignores case, so "invoice_date" finds the field at index 19; the
                // loop stops at the first match.
                if (name.equalsIgnoreCase(field.getName())) {
                    result = field;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getOperations()
     */
    public List<Operation> getOperations() {
        LOG.trace("getOperations()");
        // Sized to the number of class names, since each becomes exactly one instance; a new list
        // of new objects is built on every call.
        final List<Operation> ops = new ArrayList<Operation>(operations.length);
        // Kept outside the loop so the error message can name the class that failed.
        String opName = null;
        try {
            for (String operation : operations) {
                opName = operation;
                final Class clazz = Class.forName(opName);
                // Class.newInstance needs an accessible no-argument constructor; a missing class,
                // a failing constructor or a class that is not an Operation all land in the catch
                // below.
                final Operation opInstance = (Operation) clazz.newInstance();
                ops.add(opInstance);
            }
        } catch (Exception e) {
            final String msg = "Unable to create an instance of Operation - " + opName;
            LOG.error(msg, e);
            // One failure aborts the whole call, so no partial list is returned.
            throw new RuntimeException(msg, e);
        }
        return ops;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getString(java.lang.String)
     */
    public String getString(final String key) {
        LOG.trace("getString(" + key + ")");
        // A null key throws, while a missing key, handled below, only logs and yields null.
        if (key == null) {
            throw new IllegalArgumentException("Null 'key' provided to getString()");
        }
        String value = null;
        try {
            value = resourceBundle.getString(key);
        } catch (MissingResourceException mre) {
            LOG.error("Unable to get value for key - " + key, mre);
        }
        // Null here means the key was absent from the bundle.
        return value;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#register()
     */
    @Override
    public void register() {
        // Registers under the same identifier that getManufacturerId returns, with this instance
        // as the configuration.
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }

}
