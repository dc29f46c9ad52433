/*
 * Describes the APC_GCN_POS manufacturer to the configuration framework. It supplies an
 * identifier, two prompted values and a fixed table of 53 record fields. It also holds an ordered
 * list of operation class names, reads default properties from a classpath file and reads strings
 * from a resource bundle. All of this data lives in static arrays built when the class loads. The
 * list getters hand out read-only views of those arrays, while getOperations builds fresh
 * instances by reflection on each call. register hands this object and its identifier to
 * ConfigurationManager.
 */
package com.dravavik.dataconnect.plugins.apc_gcn_pos;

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

public class APC_GCN_POSManufacturerConfiguration implements
                                                   ManufacturerConfiguration
{
    private static final Logger LOG =
        Logger.getLogger(APC_GCN_POSManufacturerConfiguration.class);

    private static final String MANUFACTURER_ID    = "APC_GCN_POS";
    /**
     * Loaded once, when the class initialises, with the manufacturer id as the bundle base name.
     * If no such bundle is found, getBundle throws MissingResourceException and the class fails to
     * initialise, so no method here can be used.
     */
    private static final ResourceBundle resourceBundle =
        ResourceBundle.getBundle(MANUFACTURER_ID);
    /**
     * Resolved through the class loader in getDefaultProperties, so the name is taken from the
     * root of the classpath with no leading slash.
     */
    private static final String DEFAULT_PROPERTIES_FILE =
        "default_APC_GCN_POS.properties";
    /**
     * Positions 0 and 1 follow array order. The names match GS_NUMBER and CLIENT_NAME in
     * APC_GCN_POSWorkItemConstants, and FileGenerator reads GS_NUMBER from the work item to start
     * the output file name.
     */
    private static final PromptedValue[] promptedValues = 
        new PromptedValue[] {
                                new PromptedValue(0,
                                                  "GS_NUMBER",
                                                  PromptedValue.Type.String,
                                                  "dataconnect.apc_gcn_pos.promptedvalue.gsnumber"),
                                new PromptedValue(1,
                                                  "CLIENT_NAME",
                                                  PromptedValue.Type.String,
                                                  "dataconnect.apc_gcn_pos.promptedvalue.clientname")
                            };
    /**
     * Fully qualified class names that getOperations instantiates in this order, so this order is
     * the order of the returned operations. Each class needs an accessible no-argument constructor
     * and must implement Operation. The plugin's own FileGenerator sits between
     * RequiredFieldValidator and InfoNowTransporter.
     */
    private static final String[] operations =
        new String[] { "com.dravavik.dataconnect.operations.Notification",
                       "com.dravavik.dataconnect.operations.ExtractOperation",
                       "com.dravavik.dataconnect.operations.ArchiveSourceData",
                       "com.dravavik.dataconnect.operations.FieldGenerator",
                       "com.dravavik.dataconnect.operations.ApplyTransformRules",
                       "com.dravavik.dataconnect.operations.RequiredFieldValidator",
                       "com.dravavik.dataconnect.plugins.apc_gcn_pos.operations.FileGenerator",
                       "com.dravavik.dataconnect.operations.InfoNowTransporter" };
    /**
     * The first constructor argument matches the array index, running from 0 to 52. INVOICE_DATE
     * is the only Date field and the only one with a non-null format string, and QUANTITY is the
     * only Number field. Every other field is a String, including the price and cost fields.
     */
    private static final Field[] fields =
        new Field[] { new Field(0, "GS_NUMBER", Field.FieldType.String, null, true),
                      new Field(1, "REPORTING_PARTNER_NAME", Field.FieldType.String, null,
                                true),
                      new Field(2, "REPORTING_PARTNER_COUNTRY", Field.FieldType.String, null,
                                true),
                      new Field(3, "INVOICE_NUMBER", Field.FieldType.String, null, false),
                      new Field(4, "INVOICE_DATE", Field.FieldType.Date, "MM/DD/YYYY", true),
                      new Field(5, "BRANCH_NUMBER", Field.FieldType.String, null, false),
                      new Field(6, "BRANCH_NAME", Field.FieldType.String, null, false),
                      new Field(7, "BRANCH_CITY", Field.FieldType.String, null, false),
                      new Field(8, "BRANCH_STATE", Field.FieldType.String, null, false),
                      new Field(9, "BRANCH_COUNTRY", Field.FieldType.String, null, false),
                      new Field(10, "PRODUCT_SKU", Field.FieldType.String, null, true),
                      new Field(11, "PRODUCT_DESCRIPTION", Field.FieldType.String, null,
                                false),
                      new Field(12, "QUANTITY", Field.FieldType.Number, null, true),
                      new Field(13, "PRODUCT_CURRENCY", Field.FieldType.String, null,
                                false),
                      new Field(14, "PRODUCT_PRICE", Field.FieldType.String, null, false),
                      new Field(15, "SERIAL_NUMBER", Field.FieldType.String, null, false),
                      new Field(16, "BILL_TO_CUSTOMER_ID", Field.FieldType.String, null, false),
                      new Field(17, "BILL_TO_NAME", Field.FieldType.String, null, true),
                      new Field(18, "BILL_TO_STREET1", Field.FieldType.String, null, false),
                      new Field(19, "BILL_TO_STREET2", Field.FieldType.String, null, false),
                      new Field(20, "BILL_TO_CITY", Field.FieldType.String, null, false),
                      new Field(21, "BILL_TO_STATE_PROVINCE", Field.FieldType.String, null,
                                false),
                      new Field(22, "BILL_TO_POSTAL_CODE", Field.FieldType.String, null, false),
                      new Field(23, "BILL_TO_COUNTRY", Field.FieldType.String, null, true),
                      new Field(24, "BILL_TO_PHONE", Field.FieldType.String, null, false),
                      new Field(25, "SHIP_TO_CUSTOMER_ID", Field.FieldType.String, null, false),
                      new Field(26, "SHIP_TO_NAME", Field.FieldType.String, null, false),
                      new Field(27, "SHIP_TO_STREET1", Field.FieldType.String, null, false),
                      new Field(28, "SHIP_TO_STREET2", Field.FieldType.String, null, false),
                      new Field(29, "SHIP_TO_CITY", Field.FieldType.String, null, false),
                      new Field(30, "SHIP_TO_STATE_PROVINCE", Field.FieldType.String, null,
                                false),
                      new Field(31, "SHIP_TO_POSTAL_CODE", Field.FieldType.String, null, false),
                      new Field(32, "SHIP_TO_COUNTRY", Field.FieldType.String, null, false),
                      new Field(33, "SHIP_TO_PHONE", Field.FieldType.String, null, false),
                      new Field(34, "SOLD_TO_CUSTOMER_ID", Field.FieldType.String, null, false),
                      new Field(35, "SOLD_TO_NAME", Field.FieldType.String, null, false),
                      new Field(36, "SOLD_TO_STREET1", Field.FieldType.String, null, false),
                      new Field(37, "SOLD_TO_STREET2", Field.FieldType.String, null, false),
                      new Field(38, "SOLD_TO_CITY", Field.FieldType.String, null, false),
                      new Field(39, "SOLD_TO_STATE_PROVINCE", Field.FieldType.String, null,
                                false),
                      new Field(40, "SOLD_TO_POSTAL_CODE", Field.FieldType.String, null,
                                false),
                      new Field(41, "SOLD_TO_COUNTRY", Field.FieldType.String, null, false),
                      new Field(42, "SOLD_TO_PHONE", Field.FieldType.String, null, false),
                      new Field(43, "BILL_TO_TAX_NUMBER", Field.FieldType.String, null, false),
                      new Field(44, "APC_SALES_REP", Field.FieldType.String, null, false),
                      new Field(45, "COST_OF_GOODS_SOLD", Field.FieldType.String, null, false),
                      new Field(46, "SUBREGION", Field.FieldType.String, null, false),
                      new Field(47, "CONTACT_NAME", Field.FieldType.String, null, false),
                      new Field(48, "UNIT_PRICE", Field.FieldType.String, null, false),
                      new Field(49, "SPECIAL_UNIT_PRICE", Field.FieldType.String, null, false),
                      new Field(50, "QUOTE_ID", Field.FieldType.String, null, false),
                      new Field(51, "REPORTING_PARTNER_CONTACT_NAME", 
                                Field.FieldType.String, null, false),
                      new Field(52, "DELIVER_PLACE", 
                                Field.FieldType.String, null, false)
                    };

    public APC_GCN_POSManufacturerConfiguration()
    {
        LOG.trace("APC_GCN_POSManufacturerConfiguration()");
    }

    public String getManufacturerId()
    {
        return MANUFACTURER_ID;
    }

    /**
     * Reads the resource through this class's loader. A missing file throws inside the try, so the
     * general handler catches it and rethrows it with the "Unable to load" message, keeping the
     * "Unable to locate" exception as its cause. Load errors take the same path. Each call returns
     * a new Properties object.
     */
    public Properties getDefaultProperties()
    {
        LOG.trace("getDefaultProperties()");

        Properties properties = new Properties();
        InputStream in        = null;

        try
        {
            in =
                    this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);

            if (in == null)
            {
                final String msg =
                    "Unable to locate the default properties file - " +
                    DEFAULT_PROPERTIES_FILE;

                throw new RuntimeException(msg);
            }

            properties.load(in);
        }
        catch (Exception e)
        {
            final String msg =
                "Unable to load the default properties for manufacturer - " +
                getManufacturerId();

            LOG.error(msg, e);

            throw new RuntimeException(msg, e);
        }
        finally
        {
            // Errors on close are ignored, so they cannot replace an exception already being
            // thrown or turn a successful load into a failure.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e) { }
            }
        }

        return properties;
    }

    /**
     * Arrays.asList wraps the static array without copying it, and the unmodifiable wrapper
     * rejects add, remove and set, so callers cannot alter the shared table.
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
     * Scans getFields in order, ignoring case, and returns the first match; for example
     * "invoice_date" finds field 4. A null name, or a name that matches nothing, yields null
     * rather than an exception.
     */
    public Field getFieldByName(String name)
    {
        Field retc = null;

        if (name != null)
        {
            for (Field field : getFields())
            {
                if (name.equalsIgnoreCase(field.getName()))
                {
                    retc = field;
                    break;
                }
            }
        }

        return retc;
    }

    /**
     * Builds a new list of new instances on every call, in the order of the operations array.
     * opName is declared outside the loop so the error message can name the class that failed. Any
     * failure aborts the whole list with a RuntimeException: a class not found, no accessible
     * no-argument constructor, a constructor exception, or a class that is not an Operation.
     */
    public List<Operation> getOperations()
    {
        LOG.trace("getOperations()");

        List<Operation> ops = new ArrayList<Operation>(operations.length);
        String opName       = null;

        try
        {
            for (String operation : operations)
            {
                opName = operation;

                Class clazz       = Class.forName(opName);
                Operation opInstance = (Operation)clazz.newInstance();
                ops.add(opInstance);
            }
        }
        catch (Exception e)
        {
            final String msg =
                "Unable to create an instance of Operation - " + opName;

            LOG.error(msg, e);

            throw new RuntimeException(msg, e);
        }

        return ops;
    }

    /**
     * A null key is rejected with IllegalArgumentException. A key missing from the bundle is only
     * logged and yields null, so callers must handle a null result.
     */
    public String getString(String key)
    {
        LOG.trace("getString(" + key + ")");

        if (key == null)
            throw new IllegalArgumentException("Null 'key' provided to " +
                                               "getString()");

        String value = null;

        try
        {
            value = resourceBundle.getString(key);
        }
        catch (MissingResourceException mre)
        {
            LOG.error("Unable to get value for key - " + key, mre);
        }

        return value;
    }

    /**
     * Passes this instance to ConfigurationManager under the value of getManufacturerId.
     */
    public void register()
    {
        ConfigurationManager.registerManufacturer(getManufacturerId(), this);
    }
}
