/*
 * Supplies the APC_NAM_POS plugin's settings to the data connect framework: its identifier,
 * default properties read from the classpath, two prompted values, 58 canonical fields and an
 * ordered chain of eight operation classes built by reflection. All tables are static, so every
 * instance shares them, and the lists handed out are read-only views over those arrays. The
 * resource bundle is loaded once when the class initializes. register() passes this instance to
 * ConfigurationManager under the identifier, while the other methods read only the static tables
 * and keep no state between calls.
 */
package com.dravavik.dataconnect.plugins.apc_nam_pos;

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

/**
 * <p>Provides runtime configuration parameters and configurable components for an implementation of the extract application for auto uploads</p>
 */
public class APC_NAM_POSManufacturerConfiguration implements ManufacturerConfiguration{

    /**
     * Reference to the logging instance.
     */
    private static final Logger LOG = Logger.getLogger(APC_NAM_POSManufacturerConfiguration.class);

    /**
     * One identifier serves three roles: the resource bundle base name, the prefix of the default
     * properties file name, and the key used by register().
     */
    private static final String MANUFACTURER_ID = "APC_NAM_POS";

    /**
     * Loaded during class initialization; if no bundle with this base name is on the classpath,
     * the MissingResourceException surfaces as an ExceptionInInitializerError the first time the
     * class is used.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MANUFACTURER_ID);

    /**
     * Resolves to default_APC_NAM_POS.properties and is looked up through the class loader, so it
     * is found at the classpath root rather than beside this package.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "default_"+MANUFACTURER_ID+".properties";

    /**
     * Defines the prompted values required by the operations.
     */
    private static final PromptedValue[] promptedValues = {
		new PromptedValue(0, "GS_NUMBER", PromptedValue.Type.String,
				"dataconnect.apc_nam_pos.promptedvalue.gsnumber"),
		new PromptedValue(1, "CLIENT_NAME", PromptedValue.Type.String,
				"dataconnect.apc_nam_pos.promptedvalue.clientname")
    };

    /**
     * Defines the plugin operations for this use case.
     */
    private static final String[] operations = {
        "com.dravavik.dataconnect.operations.Notification",
        "com.dravavik.dataconnect.operations.ExtractOperation",
        "com.dravavik.dataconnect.operations.ArchiveSourceData",
        "com.dravavik.dataconnect.operations.FieldGenerator",
        "com.dravavik.dataconnect.operations.ApplyTransformRules",
        "com.dravavik.dataconnect.operations.RequiredFieldValidator",
        "com.dravavik.dataconnect.plugins.apc_nam_pos.operations.FileGenerator",
        "com.dravavik.dataconnect.operations.InfoNowTransporter"
    };

    /**
     * Defines the canonical fields for this use case.
     */
    private static final Field[] fields = {
    		new Field(0,"GS_NUMBER",FieldType.String,null,true),        
    		new Field(1,"REPORTING_PARTNER_NAME",FieldType.String,null,true),        
             new Field(2,"REPORTING_PARTNER_COUNTRY",FieldType.String,null,true),        
        new Field(3,"INVOICE_NUMBER",FieldType.String,null,false),
          new Field(4,"INVOICE_DATE",FieldType.Date,"YYYY/MM/DD",true),        
                  new Field(5,"BRANCH_NUMBER",FieldType.String,null,false),        
                  new Field(6,"BRANCH_NAME",FieldType.String,null,false),        
                   new Field(7,"BRANCH_CITY",FieldType.String,null,false),        
                   new Field(8,"BRANCH_STATE",FieldType.String,null,false),        
                   new Field(9,"BRANCH_POSTAL_CODE",FieldType.String,null,false),        
                   new Field(10,"BRANCH_COUNTRY",FieldType.String,null,false),        
                   new Field(11,"PRODUCT_SKU",FieldType.String,null,true),        
                   new Field(12,"PRODUCT_DESCRIPTION",FieldType.String,null,false),        
                   new Field(13,"QUANTITY",FieldType.Number,null,true),        
                   new Field(14,"PRODUCT_UNIT_PRICE",FieldType.Number,null,false),        
                   new Field(15,"PRODUCT_CURRENCY",FieldType.String,null,false),        
                   new Field(16,"SERIAL_NUMBER",FieldType.String,null,false),
               new Field(17,"COST_OF_GOODS_SOLD",FieldType.Number,null,false),
                  new Field(18,"QUOTE_ID",FieldType.String,null,false),        
            new Field(19,"BILL_TO_CUSTOMER_ID",FieldType.String,null,false),           
                  new Field(20,"BILL_TO_NAME",FieldType.String,null,false),        
               new Field(21,"BILL_TO_ADDRESS1",FieldType.String,null,false),        
               new Field(22,"BILL_TO_ADDRESS2",FieldType.String,null,false),        
              new Field(23,"BILL_TO_CITY",FieldType.String,null,false),        
              new Field(24,"BILL_TO_STATE_PROVINCE",FieldType.String,null,false),        
              new Field(25,"BILL_TO_POSTAL_CODE",FieldType.String,null,false),        
              new Field(26,"BILL_TO_COUNTRY",FieldType.String,null,false),        
              new Field(27,"BILL_TO_TAX_NUMBER",FieldType.String,null,false),        
              new Field(28,"SHIP_TO_CUSTOMER_ID",FieldType.String,null,false),        
                  new Field(29,"SHIP_TO_NAME",FieldType.String,null,false),        
               new Field(30,"SHIP_TO_ADDRESS1",FieldType.String,null,false),        
               new Field(31,"SHIP_TO_ADDRESS2",FieldType.String,null,false),        
              new Field(32,"SHIP_TO_CITY",FieldType.String,null,false),        
              new Field(33,"SHIP_TO_STATE_PROVINCE",FieldType.String,null,false),        
              new Field(34,"SHIP_TO_POSTAL_CODE",FieldType.String,null,false),        
              new Field(35,"SHIP_TO_COUNTRY",FieldType.String,null,false),        
            new Field(36,"SOLD_TO_CUSTOMER_ID",FieldType.String,null,false),        
                 new Field(37,"SOLD_TO_CUSTOMER_NAME",FieldType.String,null,false),        
              new Field(38,"SOLD_TO_ADDRESS1",FieldType.String,null,false),        
              new Field(39,"SOLD_TO_ADDRESS2",FieldType.String,null,false),        
             new Field(40,"SOLD_TO_CITY",FieldType.String,null,false),        
             new Field(41,"SOLD_TO_STATE_PROVINCE",FieldType.String,null,false),        
             new Field(42,"SOLD_TO_POSTAL_CODE",FieldType.String,null,false),        
             new Field(43,"SOLD_TO_COUNTRY",FieldType.String,null,false),    
        new Field(44,"PRODUCT_SALES_REP",FieldType.String,null,false),
          new Field(45,"PARTNER_CLASSIFICATION",FieldType.String,null,false),
          new Field(46,"COMPANY_REGISTRATION",FieldType.String,null,false),
        new Field(47,"POS_ID",FieldType.String,null,false),
        
        new Field(48, "Manufacturer_Part_Number", FieldType.String, null, false),
        new Field(49, "Purchase_Order_Number", FieldType.String, null, false),
        new Field(50, "Sales_Order_Number", FieldType.String, null, false),
        new Field(51, "Dollar_Margin", FieldType.String, null, false),
        new Field(52, "Percentage_Margin", FieldType.String, null, false),
        new Field(53, "Drop_Ship_Flag", FieldType.String, null, false),
        new Field(54, "Government_Order", FieldType.String, null, false),
        new Field(55, "Vendor_Source", FieldType.String, null, false),
        new Field(56, "Warehouse_Code", FieldType.String, null, false),
        new Field(57, "Reseller_Phone_Number", FieldType.String, null, false)
        	
    }; // End fields definition array.


    /**
     * <p>Constructor</p>
     */
    public APC_NAM_POSManufacturerConfiguration() {
        // No state is set up here; every value comes from the static tables.
        LOG.trace("APC_NAM_POSManufacturerConfiguration()");
    } // End constructor.


    // ================================================================================
    // Interface implementation methods.
    // ================================================================================


    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getManufacturerId()
     */
    public String getManufacturerId() { 
        // Equals the bundle base name and properties file prefix, so changing it means renaming
        // both resources.
        return MANUFACTURER_ID; 
    } // End getManufacturerId()


    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getDefaultProperties()
     */
    public Properties getDefaultProperties() {
        LOG.trace("getDefaultProperties()");
        // A new Properties object is built on each call, so callers may modify the result without
        // affecting later calls.
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = this.getClass().getClassLoader().getResourceAsStream(DEFAULT_PROPERTIES_FILE);
            // A missing resource yields null rather than an exception; the RuntimeException thrown
            // here is caught just below and wrapped again.
            if (in == null) {
                String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
                throw new RuntimeException(msg);
            }
            properties.load(in);
        } catch (Exception e) {
            String msg = "Unable to load the default properties for manufacturer - " + this.getManufacturerId();
            LOG.error(msg,e);
            throw new RuntimeException(msg,e);
        } finally {
            if (in != null) {
                // Close failures are swallowed so they cannot hide the load result or the
                // exception already in flight.
                try { in.close(); } catch (Exception ignored) {}
            }
        }
        return properties;
    } // End getDefaultProperties()


    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getPromptedValues()
     */
    public List<PromptedValue> getPromptedValues() {
        // Arrays.asList is a view over the static array and the wrapper blocks set, so callers
        // cannot replace entries, but they do receive the shared PromptedValue objects themselves.
        return Collections.unmodifiableList(Arrays.asList(promptedValues));
    }

    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFields()
     */
    public List<Field> getFields() {
        // Same read-only view as getPromptedValues; list order follows the array, which matches
        // each field's index from 0 to 57.
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getFieldByName(String)
     */
    public Field getFieldByName(String name) {
        Field retc = null;
        // A null name skips the search and returns null rather than throwing.
        if (name != null) {
            for (Field field : getFields()) {
                // Matching ignores case, so "MANUFACTURER_PART_NUMBER" finds field 48 even though
                // it is declared in mixed case; the first match wins and no match returns null.
                if (name.equalsIgnoreCase(field.getName())) {
                    retc = field;
                    break;
                }
            }
        }
        return retc;
    } // End getFieldByName(String).


    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getOperations()
     */
    public List<Operation> getOperations() {
        LOG.trace("getOperations()");
        // New Operation objects are created on every call, and the list keeps the order of the
        // operations array, from Notification through InfoNowTransporter.
        List<Operation> ops = new ArrayList<Operation>(operations.length);
        String opName = null;
        try {
            for (String operation : operations) {
                // The current class name is saved outside the loop so the error message can name
                // the class that failed.
                opName = operation;
                Class clazz = Class.forName(opName);
                // Each class needs an accessible no-argument constructor and must implement
                // Operation; otherwise an exception or ClassCastException lands in the catch
                // below.
                Operation opInstance = (Operation)clazz.newInstance();
                ops.add(opInstance);
            }
        } catch (Exception e) {
            String msg = "Unable to create an instance of Operation - " + opName;
            LOG.error(msg,e);
            throw new RuntimeException(msg,e);
        }
        return ops;
    } // End getOperations()


    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#getString(String)
     */
    public String getString(String key) {
        LOG.trace("getString(" + key + ")");
        // A null key is rejected up front with a clear message instead of letting the bundle
        // lookup fail later.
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
    } // End getString(String).


    /**
     * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration#register()
     */
    public void register() {
        // Registers under MANUFACTURER_ID, the same key getManufacturerId() returns, so the
        // framework can later find this configuration by that identifier.
        ConfigurationManager.registerManufacturer(this.getManufacturerId(),this);
    }


}
