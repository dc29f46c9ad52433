package com.dravavik.dataconnect.data;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A field represents a single cell within a row.
 * 
 */
@SuppressWarnings("unchecked")
public class Field implements Comparable{

  private static final Logger LOG = Logger.getLogger(Field.class);

  private int position;
  private String name;
  private FieldType type;
  private String format;
  private Object value;
  private boolean required;
  private Row containingRow;

  public enum FieldType {
    String, Number, Date
  };

  /**
   * Constructor for a field with a given name and type.  Any field constructed in this
   * manner is not required.
   * 
   * @param n the name of the field
   * @param t the type
   */
  public Field(int position, String n, FieldType t) {
    LOG.trace("Field(int, " + n + ", FieldType)");
    this.position = position;
    name = n;
    type = t;
    format = null;
    value = null;
    // Fields start with no format and no value, and are not required.
    required = false;
  }
  
  /**
   * Constructor for a field with a given name, type and format.  Any field constructed in this
   * manner is not required.
   * 
   * @param n the name of the field
   * @param t the type
   * @param format the string format - may be null
   */
  public Field(int position, String n, FieldType t, String format) {
    this(position, n, t);
    this.format = format;
  }
  
  public Field(int position, String n, FieldType t, String format, boolean required) {
    this(position, n, t, format);
    this.required = required;
  }

  public Field(int position, String n, FieldType t, String format, Object value) {
    this(position, n, t, format);
    this.value = value;
  }
  
  public Field(int position, String n, FieldType t, String format, boolean required, Object value) {
    this(position, n, t, format, required);
    this.value = value;
  }
  
  public final Row getContainingRow() {
    return containingRow;
  }

  public void setContainingRow(Row newContainingRow) {
    containingRow = newContainingRow;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FieldType getType() {
    return type;
  }

  public void setType(FieldType type) {
    this.type = type;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * Returns the value based on the type of the Field object.
   * @return the value of this field as a Date object
   * @throws ClassCastException if the type is not a Date field
   */
  public Date getAsDate() {
    Date retc = null;
    // A null value returns null whatever the declared type.
    if (value == null) {
      return retc;
    } 
    // Only the declared FieldType is checked, not the value's class. A Date field holding another
    // object fails at the cast with ClassCastException.
    if (getType() == FieldType.Date) {
      retc = (Date)value;
      return retc;
    } else {
      String msg = "Unable to convert the Field '" + getName() + "' with value of type " + getType() + " to a Date";
      LOG.error(msg);
      throw new ClassCastException(msg);
    }
  }
  
  /**
   * Returns the value based on the type of the Field object.
   * @return the value of this field as a String object
   * @throws ClassCastException if the type is not a String field
   */
  public String getAsString() {
    String retc = null;
    if (value == null) {
      return retc;
    } 
    if (getType() == FieldType.String) {
      retc = (String)value;
      return retc;
    } else {
      String msg = "Unable to convert a Field '" + getName() + "' with value of type " + getType() + " to a String";
      LOG.error(msg);
      throw new ClassCastException(msg);
    }
  }
  
  /**
   * Returns the value based on the type of the Field object.
   * @return the value of this field as a Number object
   * @throws ClassCastException if the type is not a Number field
   */
  public Double getAsNumber() {
    Double retc = null;
    if (value == null) {
      return retc;
    } 
    if (getType() == FieldType.Number) {
      // Number fields must hold a Double. Another Number such as an Integer fails the cast.
      retc = (Double)value;
      return retc;
    } else {
      String msg = "Unable to convert a Field '" + getName() + "' with value of type " + getType() + " to a Double";
      LOG.error(msg);
      throw new ClassCastException(msg);
    }
  }
  
  /**
   * Returns true if the value of this field meets the given requirements (if any), false if invalid
   * @return true if valid, false otherwise
   */
  public boolean validate() {
    // TODO: Implement me
    return false;
  }


  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean newRequired) {
    required = newRequired;
  }

  public void markRowDeleted() {
    // Needs a containing row, which Row.addField sets. A field never added to a row fails here
    // with NullPointerException.
    containingRow.markDeleted();
  }
  
  public boolean isRowDeleted() {
    return containingRow.isDeleted();
  }
  
  public String toString() {
    return getName();
  }

  /**
   * Two Fields are considered equal if their names are equal
   */
  public boolean equals(Object obj) {
    // equals, hashCode and compareTo use only the name, so fields with the same name at different
    // positions are equal. The name must be non-null.
    if(obj != null && obj instanceof Field) {
      return getName().equals( ((Field)obj).getName() );
    }
    
    return false;
  }

  public int hashCode() {
    return 47 + getName().hashCode();
  }

  /**
   * Compares the names of the object 
   */
  public int compareTo(Object o) {
    if(o != null && o instanceof Field) {
      return getName().compareTo( ((Field)o).getName() );
    }
    
    // Anything that is not a Field orders before this one.
    return 1;
  }
}
