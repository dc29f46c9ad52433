package com.dravavik.dataconnect.configuration;

/**
 * Describes a manufacturer specific value that the user is prompted for in the UI. The name is
 * the WorkItem key the value is stored under, and the description key is a key of the
 * manufacturer's own resource bundle.
 * 
 * @see ManufacturerConfiguration#getPromptedValues()
 */
public class PromptedValue
{
  /**
   * How the value is entered: as plain text or hidden as a password.
   */
  public enum Type
  {
    String,
    Password;
  }
  
  private final int    position;        //Order in which the value is prompted
  private final String name;            //WorkItem key the value is stored under
  private final Type   type;            //How the value is entered
  private final String descriptionKey;  //Manufacturer bundle key of the prompt's label
  
  /**
   * Creates a PromptedValue.
   * @param position the order in which the value is prompted
   * @param name the WorkItem key the value is stored under
   * @param type how the value is entered
   * @param descriptionKey the manufacturer bundle key of the prompt's label
   */
  public PromptedValue(int position, String name, Type type, String descriptionKey)
  {
    this.position = position;
    this.name = name;
    this.type = type;
    this.descriptionKey = descriptionKey;
  }
  
  /**
   * Returns the order in which the value is prompted.
   * @return the order in which the value is prompted
   */
  public int getPosition()
  {
    return this.position;
  }
  
  /**
   * Returns the WorkItem key the value is stored under.
   * @return the WorkItem key the value is stored under
   */
  public String getName()
  {
    return this.name;
  }
  
  /**
   * Returns how the value is entered.
   * @return how the value is entered
   */
  public Type getType()
  {
    return this.type;
  }
  
  /**
   * Returns the manufacturer bundle key of the prompt's label.
   * @return the manufacturer bundle key of the prompt's label
   */
  public String getDescriptionKey()
  {
    return this.descriptionKey;
  }
}
