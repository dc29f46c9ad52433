/*
 * Describes the LEX_INS manufacturer to the data-connect framework through a fixed set of 29 input
 * fields, two prompted values, an ordered list of operation class names, default properties loaded
 * from the class path, and message text from a resource bundle. All of these tables are static and
 * shared by every instance. The getters hand out unmodifiable views of them or, for operations,
 * freshly built objects. register() places the instance in ConfigurationManager under the id
 * "LEX_INS".
 */
package com.dravavik.dataconnect.plugins.lex_ins;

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

public class LEX_INSManufacturerConfiguration implements ManufacturerConfiguration
{
      private static final Logger      LOG = Logger.getLogger( LEX_INSManufacturerConfiguration.class );

      private static final String      MANUFACTURER_ID         = "LEX_INS";

      /**
       * Loaded once when the class initializes, with the manufacturer id as the bundle base name;
       * if no such bundle exists, ResourceBundle.getBundle throws and the class fails to
       * initialize, so no instance can be created.
       */
      private static final ResourceBundle resourceBundle = ResourceBundle.getBundle( MANUFACTURER_ID );

      /**
       * Resolves to default_LEX_INS.properties, which getDefaultProperties looks up at the root of
       * the class path.
       */
      private static final String      DEFAULT_PROPERTIES_FILE = "default_" + MANUFACTURER_ID + ".properties";

      /**
       * Each entry pairs a position and a name with a type and a bundle key for its text;
       * GS_NUMBER is the same key FileGenerator reads to start the output file name.
       */
      private static final PromptedValue[] promptedValues =
      {
              new PromptedValue( 0, "GS_NUMBER", PromptedValue.Type.String, "dataconnect.lex_ins.promptedvalue.gsnumber" ),
              new PromptedValue( 1, "CLIENT_NAME", PromptedValue.Type.String, "dataconnect.lex.ins.promptedvalue.clientname" )
      };

      /**
       * getOperations loads these fully qualified names in exactly this order, so moving an entry
       * changes the order of the returned list. Each class must implement Operation and have a
       * public no-argument constructor.
       */
      private static final String[]    operations              =
      {
        "com.dravavik.dataconnect.operations.Notification",
        "com.dravavik.dataconnect.operations.ExtractOperation",
        "com.dravavik.dataconnect.operations.ArchiveSourceData",
        "com.dravavik.dataconnect.operations.FieldGenerator",
        "com.dravavik.dataconnect.operations.ApplyTransformRules",
        "com.dravavik.dataconnect.operations.RequiredFieldValidator",
        "com.dravavik.dataconnect.plugins.lex_ins.operations.FileGenerator",
        "com.dravavik.dataconnect.operations.InfoNowTransporter"
      };

      /**
       * The first constructor argument matches the array index, 0 through 28. The format argument
       * is set only for the Date field and is null elsewhere.
       */
      private static final Field[]     fields =
      {
          new Field( 0, "Bill to Name", Field.FieldType.String, null, true ),
          new Field( 1, "Bill to Address 1", Field.FieldType.String, null, true ),
          new Field( 2, "Bill to Address 2", Field.FieldType.String, null, false ),
          new Field( 3, "Bill to City", Field.FieldType.String, null, true ),
          new Field( 4, "Bill to State", Field.FieldType.String, null, true ),
          new Field( 5, "Bill to Country", Field.FieldType.String, null, true ),
          new Field( 6, "Bill to Zip", Field.FieldType.String, null, true ),
          new Field( 7, "Customer Class", Field.FieldType.String, null, true ),
          new Field( 8, "Invoice No", Field.FieldType.String, null, true ),
          new Field( 9, "Order No", Field.FieldType.String, null, true ),
          new Field( 10, "Order No Origin", Field.FieldType.String, null, true ),
          new Field( 11, "Date", Field.FieldType.Date, "MM/DD/YYYY", true),
          new Field( 12, "Ship to Name", Field.FieldType.String, null, true ),
          new Field( 13, "Ship to Address 1", Field.FieldType.String, null, true ),
          new Field( 14, "Ship to Address 2", Field.FieldType.String, null, false ),
          new Field( 15, "Ship to City", Field.FieldType.String, null, true ),
          new Field( 16, "Ship to State", Field.FieldType.String, null, true ),
          new Field( 17, "Ship to Country", Field.FieldType.String, null, true ),
          new Field( 18, "Ship to Zip", Field.FieldType.String, null, true ),
          new Field( 19, "Part No", Field.FieldType.String, null, true ),
          new Field( 20, "Qty Shipped", Field.FieldType.Number, null, true ),
          new Field( 21, "Serial No", Field.FieldType.String, null, false ),
          new Field( 22, "Our PO No", Field.FieldType.String, null, true ),
          new Field( 23, "Our Cost", Field.FieldType.Number, null, true ),
          new Field( 24, "Our Total Cost", Field.FieldType.Number, null, true ),
          new Field( 25, "5.25 EDGE", Field.FieldType.Number, null, false ),
          new Field( 26, "10.5 EDGE", Field.FieldType.Number, null, false ),
          new Field( 27, "Rebate_Bid", Field.FieldType.String, null, false ),
          new Field( 28, "Promo Code", Field.FieldType.String, null, false ),
      };

      public LEX_INSManufacturerConfiguration()
      {
            LOG.trace( "LEX_INSManufacturerConfiguration()" );
      }

      @Override
      public String getManufacturerId()
      {
            return MANUFACTURER_ID;
      }

      @Override
      public Properties getDefaultProperties()
      {
            LOG.trace( "getDefaultProperties()" );

            // A new Properties object is built on every call, so callers may change the result
            // without affecting later calls.
            Properties properties = new Properties();

            InputStream in = null;

            try
            {
                  in = getClass().getClassLoader().getResourceAsStream( DEFAULT_PROPERTIES_FILE );

                  // This exception is thrown inside the try, so the catch below wraps it again;
                  // callers see the generic load message with this one as the cause.
                  if ( in == null )
                  {
                        String msg = "Unable to locate the default properties file - " +
                            DEFAULT_PROPERTIES_FILE;
                        throw new RuntimeException( msg );
                  }

                  properties.load( in );

            }
            catch ( Exception e )
            {
                  String msg = "Unable to load the default properties for manufacturer - " + getManufacturerId();
                  LOG.error( msg, e );
                  throw new RuntimeException( msg, e );
            }
            finally
            {
                  // Failures while closing are swallowed so they cannot replace the loaded result
                  // or an exception already on its way out.
                  if ( in != null )
                  {
                        try
                        {
                              in.close();
                        }
                        catch ( Exception ignore )
                        {
                        }
                  }
            }

            return properties;
      }

      @Override
      public List<PromptedValue> getPromptedValues()
      {
            // The unmodifiable wrapper blocks writes through the list, so callers cannot alter the
            // shared static array.
            return Collections.unmodifiableList( Arrays.asList( promptedValues ) );
      }

      @Override
      public List<Field> getFields()
      {
        return Collections.unmodifiableList( Arrays.asList( fields ) );
      }

      @Override
      public Field getFieldByName( String name )
      {
            Field found = null;

            // A null name returns null without searching. Otherwise the first field whose name
            // matches ignoring case wins, so "bill to zip" finds field 6. No match also returns
            // null.
            if ( name != null )
            {
                  for ( Field field: getFields() )
                  {
                        if (name.equalsIgnoreCase( field.getName() ))
                        {
                              found = field;
                              break;
                        }
                  }
            }

            return found;
      }

      @Override
      public List<Operation> getOperations()
      {
            LOG.trace( "getOperations()" );

            // New instances are made on every call, so two callers never share operation objects.
            List<Operation> ops = new ArrayList<Operation>( operations.length );

            String opName = null;

            try
            {
                  for ( String operation : operations )
                  {
                        // Recorded before loading so the error message names the class that
                        // failed. One failure discards the instances already made and aborts the
                        // whole list.
                        opName = operation;
                        Class clazz = Class.forName( opName );
                        Operation opInstance = (Operation) clazz.newInstance();
                        ops.add( opInstance );
                  }
            }
            catch ( Exception e )
            {
                  String msg = "Unable to create an instance of Operation - " + opName;
                  LOG.error( msg, e );
                  throw new RuntimeException( msg, e );
            }

            return ops;
      }

      @Override
      public String getString( String key )
      {
            LOG.trace( "getString(" + key + ")" );

            // A null key is rejected with IllegalArgumentException, while a missing key is only
            // logged and yields null, so callers must handle a null result.
            if ( key == null )
            {
                  throw new IllegalArgumentException( "Null 'key' provided to getString()" );
            }

            String value = null;

            try
            {
                  value = resourceBundle.getString( key );
            }
            catch ( MissingResourceException mre )
            {
                  LOG.error( "Unable to get value for key - " + key, mre );
            }

            return value;
      }

      public void register()
      {
            // The constructor registers nothing, so an instance is only registered once this is
            // called.
            ConfigurationManager.registerManufacturer( getManufacturerId(), this );
      }
}
