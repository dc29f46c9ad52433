/*
 * Describes one manufacturer configuration to the wider framework: its id, two prompted values, a
 * fixed 48-entry field layout, an ordered chain of operation class names and a classpath file of
 * default properties. The static arrays are built once when the class loads. The list getters wrap
 * those arrays in read-only views, while getOperations builds a fresh object for each listed class
 * name on every call. getString reads keys from a resource bundle whose base name is the
 * manufacturer id. register hands this instance to ConfigurationManager under that same id.
 */
package com.dravavik.dataconnect.plugins.apc_lam_pos;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ManufacturerConfiguration;
import com.dravavik.dataconnect.configuration.PromptedValue;
import com.dravavik.dataconnect.configuration.PromptedValue.Type;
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

public class APC_LAM_POSManufacturerConfiguration implements ManufacturerConfiguration {

  private final static Logger LOG = Logger
	.getLogger(APC_LAM_POSManufacturerConfiguration.class);

  /**
   * One value serves three roles: it is the resource bundle base name, part of the default
   * properties file name, and the id used when registering.
   */
  private static final String MANUFACTURER_ID = "APC_LAM_POS";						 

  /**
   * Loaded during class initialization, so if no bundle with this base name is on the classpath,
   * getBundle throws and the class cannot be initialized at all.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle
	.getBundle(MANUFACTURER_ID);
  
  /**
   * Resolves to default_APC_LAM_POS.properties, which getDefaultProperties looks up from the
   * classpath root.
   */
  private static final String DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";
  
  /**
   * The names GS_NUMBER and CLIENT_NAME match the constants of the same name in
   * APC_LAM_POSWorkItemConstants.
   */
  private static final PromptedValue[] promptedValues = { 
    new PromptedValue(0, "GS_NUMBER", Type.String,
	  "dataconnect.apc_lam_pos.promptedvalue.gsnumber"),
      new PromptedValue(1, "CLIENT_NAME", Type.String,
	  "dataconnect.apc_lam_pos.promptedvalue.clientname") };
  
  /**
   * getOperations instantiates these class names in exactly this order, so reordering entries
   * reorders the returned list.
   */
  private static final String[] operations = {
		  "com.dravavik.dataconnect.operations.Notification",
		  "com.dravavik.dataconnect.operations.ExtractOperation",
		  "com.dravavik.dataconnect.operations.ArchiveSourceData",
		  "com.dravavik.dataconnect.operations.FieldGenerator",
		  "com.dravavik.dataconnect.operations.ApplyTransformRules",              
	  	  "com.dravavik.dataconnect.operations.RequiredFieldValidator",
	  	  "com.dravavik.dataconnect.plugins.apc_lam_pos.operations.FileGenerator",
		  "com.dravavik.dataconnect.operations.InfoNowTransporter"
  };
  
/**
 * The leading number of each field equals its array index, 0 through 47. Only INVOICE_DATE carries
 * a format pattern, and only QUANTITY is typed as a number; PRODUCT_PRICE stays a string.
 */
private static final Field[] fields = {
new Field(0,  "GS_NUMBER"                   , FieldType.String,	null,			 	true), 			
new Field(1,  "REPORTING_PARTNER_NAME"      , FieldType.String,	null,			 	true),
new Field(2,  "REPORTING_PARTNER_COUNTRY"   , FieldType.String,	null,			 	false),
new Field(3,  "INVOICE_NUMBER"              , FieldType.String,	null,			 	false),
new Field(4,  "INVOICE_DATE"                , FieldType.Date,	"MM/DD/YYYY",		 	true),
new Field(5,  "BRANCH_NUMBER"               , FieldType.String,	null,			 	false),
new Field(6,  "BRANCH_NAME"                 , FieldType.String,	null,			 	false),
new Field(7,  "BRANCH_CITY"                 , FieldType.String,	null,			 	false),
new Field(8,  "BRANCH_STATE"                , FieldType.String,	null,			 	false),
new Field(9,  "BRANCH_COUNTRY"              , FieldType.String,	null,			 	false),	
new Field(10, "PRODUCT_SKU"                 , FieldType.String,	null,			 	true),
new Field(11, "PRODUCT_DESCRIPTION"         , FieldType.String,	null,			 	false),
new Field(12, "QUANTITY"                    , FieldType.Number,	null,			 	true),				
new Field(13, "PRODUCT_CURRENCY"            , FieldType.String,	null,			 	false),		 
new Field(14, "PRODUCT_PRICE"               , FieldType.String,	null,			 	false),				
new Field(15, "SERIAL_NUMBER"               , FieldType.String,	null,			 	false),
new Field(16, "BILL_TO_CUSTOMER_ID"         , FieldType.String,	null,			 	false),
new Field(17, "BILL_TO_NAME"                , FieldType.String,	null,			 	false),
new Field(18, "BILL_TO_STREET1"             , FieldType.String,	null,			 	false),
new Field(19, "BILL_TO_STREET2"             , FieldType.String,	null,			 	false),
new Field(20, "BILL_TO_CITY"                , FieldType.String,	null,			 	true),
new Field(21, "BILL_TO_STATE_PROVINCE"      , FieldType.String,	null,			 	false),
new Field(22, "BILL_TO_POSTAL_CODE"         , FieldType.String,	null,			 	false),
new Field(23, "BILL_TO_COUNTRY"             , FieldType.String,	null,			 	true),
new Field(24, "BILL_TO_PHONE"               , FieldType.String,	null,			 	false),
new Field(25, "SHIP_TO_CUSTOMER_ID"         , FieldType.String,	null,			 	false),
new Field(26, "SHIP_TO_NAME"                , FieldType.String,	null,			 	false),
new Field(27, "SHIP_TO_STREET1"             , FieldType.String,	null,			 	false),
new Field(28, "SHIP_TO_STREET2"             , FieldType.String,	null,			 	false),
new Field(29, "SHIP_TO_CITY"                , FieldType.String,	null,			 	false),
new Field(30, "SHIP_TO_STATE_PROVINCE"      , FieldType.String,	null,			 	false),
new Field(31, "SHIP_TO_POSTAL_CODE"         , FieldType.String,	null,			 	false),
new Field(32, "SHIP_TO_COUNTRY"             , FieldType.String,	null,			 	false),
new Field(33, "SHIP_TO_PHONE"               , FieldType.String,	null,			 	false),
new Field(34, "SOLD_TO_CUSTOMER_ID"         , FieldType.String,	null,			 	false),
new Field(35, "SOLD_TO_NAME"                , FieldType.String,	null,			 	false),
new Field(36, "SOLD_TO_STREET1"             , FieldType.String,	null,			 	false),
new Field(37, "SOLD_TO_STREET2"             , FieldType.String,	null,			 	false),
new Field(38, "SOLD_TO_CITY"                , FieldType.String,	null,			 	false),
new Field(39, "SOLD_TO_STATE_PROVINCE"      , FieldType.String,	null,			 	false),
new Field(40, "SOLD_TO_POSTAL_CODE"         , FieldType.String,	null,			 	false),
new Field(41, "SOLD_TO_COUNTRY"             , FieldType.String,	null,			 	false),
new Field(42, "SOLD_TO_PHONE"               , FieldType.String,	null,			 	false),
new Field(43, "BILL_TO_TAX_NUMBER"          , FieldType.String,	null,			 	false),
new Field(44, "PRODUCT_SALES_REP"           , FieldType.String,	null,			 	false),
new Field(45, "COST_OF_GOODS_SOLD"          , FieldType.String,	null,				false),
new Field(46, "SUBREGION"                   , FieldType.String,	null,				true),
new Field(47, "IDENTIFIER"                  , FieldType.String,	null,				false)
  };
  
  public APC_LAM_POSManufacturerConfiguration() {	  
	super();
	LOG.trace("APC_LAM_POSManufacturerConfiguration()");
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration
   * #getManufacturerId ()
   */ 
public String getManufacturerId() {
	return MANUFACTURER_ID;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dravavik.dataconnect.configuration.ManufacturerConfiguration
   * #getDefaultProperties ()
   */  
public Properties getDefaultProperties() {
	LOG.trace("getDefaultProperties()");
	Properties properties = new Properties();
	InputStream in = null;
	// The class loader resolves the name from the classpath root rather than from this class's
	// package directory.
	try {
	  in = getClass().getClassLoader()
	  .getResourceAsStream(DEFAULT_PROPERTIES_FILE);
	  // A missing resource comes back as null rather than as an exception, so one is thrown here
	  // to let the catch below report it the same way as a load failure.
	  if (in == null) {
		String msg = "Unable to locate the default properties file - " + DEFAULT_PROPERTIES_FILE;
		throw new RuntimeException(msg);
	  }
	  properties.load(in);
	} catch (Exception e) {
	  // Every failure, whether the missing file or an IOException from load, is logged and
	  // rethrown unchecked with its cause, so callers never receive a Properties object after a
	  // failed load.
	  String msg = "Unable to load the default properties for manufacturer - "
	  + getManufacturerId();
	  LOG.error(msg, e);
	  throw new RuntimeException(msg, e);
	} finally {
	  // The stream is closed on both success and failure. An exception from close is swallowed, so
	  // it never replaces the outcome of the load.
	  if (in != null) {
		try {
		  in.close();
		} catch (Exception ignored) {
		}
	  }
	}
	return properties;
  }
  
public List<PromptedValue> getPromptedValues() {
	// Each call builds a new read-only view over the shared static array. Adding, removing or
	// setting through the view throws UnsupportedOperationException.
	return Collections.unmodifiableList(Arrays.asList(promptedValues));
  }

public List<Field> getFields() {
	return Collections.unmodifiableList(Arrays.asList(fields));
  }

/**
 * Linear, case-insensitive search that returns the first match, or null for a null or unknown
 * name. For example, "invoice_date" returns the field at position 4.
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
	List<Operation> ops = new ArrayList<Operation>(operations.length);
	// Declared outside the loop so the catch can name the class that failed.
	String opName = null;
	try {
	  // A single failing class aborts the whole call, and none of the instances already built are
	  // returned.
	  for (String operation : operations) {
		opName = operation;
		@SuppressWarnings("rawtypes")
		Class clazz = Class.forName(opName);
		// newInstance needs a public no-argument constructor. A class that does not implement
		// Operation fails this cast with a ClassCastException, which the catch below also handles.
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
	// Rejecting null here yields a clear message; ResourceBundle.getString would otherwise throw
	// NullPointerException.
	if (key == null) {
	  throw new IllegalArgumentException("Null 'key' provided to getString()");
	}
	String value = null;
	// A key absent from the bundle is logged and null is returned instead of an exception, so
	// callers must handle null.
	try {
	  value = resourceBundle.getString(key);
	} catch (MissingResourceException mre) {
	  LOG.error("Unable to get value for key - " + key, mre);
	}
	return value;
  }
  
public void register() {
	// Registers under the same id that getManufacturerId returns.
	ConfigurationManager.registerManufacturer(getManufacturerId(), this);
  }
}
