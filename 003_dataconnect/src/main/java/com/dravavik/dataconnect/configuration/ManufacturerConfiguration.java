package com.dravavik.dataconnect.configuration;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.Operation;

import java.util.List;
import java.util.Properties;

/**
 * Defines the methods required to configure a manufacturer. Each manufacturer
 * needs to provide a concrete implementation of this interface
 */
public interface ManufacturerConfiguration 
{
  /**
   * Return the associated manufacturer identifier
   * @return manufacturer identifier
   */
  public String getManufacturerId();
  
  /** 
   * Returns the Properties object containing implementation specific default properties
   * @return the Properties object containing implementation specific default properties
   */
  public Properties getDefaultProperties();
  
  /**
   * Returns a list of PromptedValues that are used to prompt the user (in the UI) 
   *  
   * @return a list of PromptedValues that are used to prompt the user (in the UI)
   * 
   * @see PromptedValue 
   */
  public List<PromptedValue> getPromptedValues();
  
  /** 
   * Returns the list of Fields for this manufacturer
   * @return the list of Fields for this manufacturer 
   */
  public List<Field> getFields();
  
  /** 
   * Returns the Field that represents the specified name
   * @return the Field that represents the specified name 
   */
  public Field getFieldByName(String name);
  
  /**
   * Returns a list of Operations for this manufacturer
   * @return a list of Operations for this manufacturer
   * 
   * @see com.dravavik.dataconnect.operation.Operation
   */
  public List<Operation> getOperations();
  
  /**
   * Returns the implementation specific String value associated with specified key
   * @param key the lookup key to extract the desired value
   * @return the implementation specific String value associated with specified key, or null if no
   *         match can be found
   */
  public String getString(String key);
  
  /**
   * Register the ManufacturerConfiguration with the ConfigurationManager
   * @see ConfigurationManager#registerManufacturer(String, ManufacturerConfiguration)
   */
  public void register();
}
