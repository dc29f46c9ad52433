package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class defines some utility methods used by multiple editors.
 */
public class EditorUtils
{
  private static final Logger LOG = Logger.getLogger(EditorUtils.class);
  public static final int NOT_FOUND = -1;

  /**
   * This method takes a list of keys where the keys are used
   * in the reflection methods and creates the String values from
   * the keys.
   *
   * @param keys the list containing the keys. The Objects will be
   *        converted to String. It will use the property files
   *        to get the display values. If a property doesn't
   *        exist for the key then it will use the key as
   *        the display value.
   * @return a String array containing the translated key values.<br>
   */
  public static String[] getNames(final List<? extends Object> keys)
  {
    LOG.trace("getNames(List<Object>)");
    if (keys == null)
    {
      return new String[]{};
    }
    final List<String> names = new ArrayList<String>(keys.size());
    // Process each of the keys.
    for (final Object obj : keys)
    {
      // Translate each key to its display name.
      names.add(getName(obj.toString()));
    }
    // Return the string.
    return names.toArray(new String[names.size()]);
  }

  /**
   * This method returns the appropriate value
   * for the reflection key.
   *
   * @param key the class name (also the key used to retrieve the possible
   *        end user value).<br>
   * @return the String value of the key.<br>
   */
  public static String getName(final String key)
  {
    LOG.trace("getName(String)");
    // Translate the reflection name of the Condition or Comparator to the
    // name value for use in the UI.
    final String name = ConfigurationManager.getInstance().getString(key);
    return name == null ? key : name;
  }

  /**
   * This method returns the value to use as the selected index.
   * If the value cannot be found,
   * the <code>NOT_FOUND</code> value is returned.
   *
   * @param value the value to search for.
   * @param values the list of Objects to search for the value.  It uses a basic
   * <code>equals()</code> comparison.
   * @return the correct index or <code>NOT_FOUND</code> if the value cannot be found.<br>
   */
  public static int getIndex(final String value, final List<? extends Object> values)
  {
    LOG.trace("getIndex(String, List<Object>)");
    int index = NOT_FOUND;
    if (value != null && values != null)
    {
      int offset = 0;
      for (final Object obj : values)
      {
        if (value.equals(obj.toString()))
        {
          index = offset;
          break;
        }
        offset++;
      }
    }
    // Return the appropriate index.
    return index;
  }
}
