/*
 * Runs a SQL query through a JDBC driver loaded by class name and maps the result set into a
 * Table. executeSql opens a connection with getConnection and runs the query. It then checks that
 * the result has at least as many columns as mapped Fields, and builds one Row per result row,
 * converting each column with getValue. The result set, statement and connection are closed
 * afterwards whether or not this succeeded, and failures reach the caller as RuntimeException
 * after being logged.
 */
package com.dravavik.dataconnect.utilities;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DatabaseUtilities
{
    private static final Logger LOG = Logger.getLogger( DatabaseUtilities.class);

    /**
     * Resolved under the installation directory given by ConfigurationManager, so driver jars not
     * on the classpath can be found in its lib/ext folder.
     */
    private static final String EXT_DIR = "lib" + File.separator + "ext";
    
    /**
     * Return a Database connection
     *
     *  Note: The jar file containing the JDBC driver referenced in the sql rule MUST be in the classpath 
     *        of this product or in lib/ext of the installation directory.
     * 
     * @param driver
     * @param urlTemplate
     * @param server
     * @param port
     * @param instance
     * @param user
     * @param pwd
     * @return
     */
    public static Connection getConnection( String driver, 
                                            String urlTemplate, 
                                            String server, 
                                            int port, 
                                            String instance, 
                                            String user, 
                                            String pwd )
    {
        LOG.trace( "getConnection(String driver, String urlTemplate, String server, int port, String instance, String user, String pwd)");
        Connection conn=null;
        String url = null;
        try
        {
            LOG.debug( "     Driver - '" + driver + "'" );
            // Loads the driver by class name, from the classpath or a jar in lib/ext, and connects
            // through it directly instead of through DriverManager.
            Driver jdbcDriver = (Driver)Class.forName( driver, true, new ExtensionClassLoader(
                ConfigurationManager.getInstallationDir( ) + File.separator + EXT_DIR,
                DatabaseUtilities.class.getClassLoader( ) ) ).newInstance( );
            // Placeholders {0}, {1} and {2} in the template take the server, port and instance, in
            // that order; the port is passed as text so that it has no grouping separator.
            url = MessageFormat.format( urlTemplate, server, String.valueOf( port ), instance );
            Properties props = new Properties();
            props.setProperty( "user", user);
            props.setProperty( "password", pwd );
            LOG.debug( "     URL - '" + url + "'" );
            // user and password are the standard property keys a JDBC driver reads on connect.
            conn = jdbcDriver.connect( url, props );
            return conn;
        }
        catch ( SQLException sqle )
        {
            // SQL failures while connecting keep the driver's message; any other exception, such
            // as a missing class or a class that is not a Driver, falls to the next handler as a
            // load error.
            String msg = "Unable to creat a connection to the database using driver: " + driver + "and url: " + url + ": " + sqle.getMessage( );
            LOG.error( msg );
            throw new RuntimeException( msg );
        }
        catch ( Exception e )
        {
            String msg = "Unable to load driver " + driver + " to obtain a database connection";
            LOG.error( msg );
            throw new RuntimeException( msg );
        }
    }
    
    public static void closeConnection( Connection conn )
    {
        LOG.trace( "closeConnection(Connection conn)");
        // Any failure on close, including a null connection, is swallowed so that a cleanup error
        // never propagates to the caller.
        try { conn.close( ); } catch ( Exception e ) {}
    }

    public static Table executeSql(String driver, 
                                   String urlTemplate, 
                                   String server, 
                                   int port, 
                                   String instance, 
                                   String user, 
                                   String pwd, 
                                   String sql,
                                   List<Field> fields )
    {
        LOG.trace( "executeSql(String driver, String urlTemplate, String server, int port, String instance, String user, String pwd, String sql)");
        return executeSql( driver, urlTemplate, server, port, instance, user, pwd, sql, true, fields );
    }

    public static Table executeSql(String driver, 
                                   String urlTemplate, 
                                   String server, 
                                   int port, 
                                   String instance, 
                                   String user, 
                                   String pwd, 
                                   String sql,
                                   boolean returnData,
                                   List<Field> fields )
    {
        LOG.trace( "executeSql(String driver, String urlTemplate, String server, int port, String instance, String user, String pwd, String sql , boolean returnData)");
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs=null;
        Table table = null;
        try 
        {
            // A RuntimeException from getConnection is not a SQLException, so it passes the catch
            // below unchanged; the finally block still runs with every resource null.
            conn = getConnection( driver, urlTemplate, server, port, instance, user, pwd );
            stmt = conn.createStatement();
            // The query runs even when returnData is false; in that case the result set is never
            // read and null is returned.
            rs = stmt.executeQuery( sql );
            
            if( returnData )
            {
                table = new Table( );
                
                // Check to see that the data returned matches the mapped Fields
                ResultSetMetaData metaData = rs.getMetaData( );
                // Only the column count is compared. For example, 2 columns with 3 mapped Fields
                // fails here, while 5 columns with 3 Fields passes and only the columns the Fields
                // point to are read.
                if( metaData.getColumnCount( ) < fields.size( ) )
                {
                    String msg = "There are more fields mapped than the query returns. Unable to poulate the Table";
                    LOG.error( msg );
                    throw new RuntimeException( msg );
                }
                
                // Iterate through the resultset and build a table
                Row row = null;
                int rowCount = 0;
                while( rs.next( ) )
                {
                    // Row numbers start at 0; the error message below adds 1, so the first result
                    // row reads as Row 1.
                    row = new Row( rowCount++ );
                    for ( Field field : fields )
                    {
                        try
                        {
                            Object value = getValue( field, rs );
                            row.addField( new Field( field.getPosition( ), field.getName( ), field.getType( ), field.getFormat( ), value ) );
                        }
                        catch ( Exception e )
                        {
                            String msg = "Unable to convert the value in Row " + ( row.getRowNumber( ) + 1 ) + ", Field " + field.getName( ) + " to a " + field.getType( ).toString( );
                            LOG.error( msg, e );
                            // Any conversion failure, such as non-numeric text for a Number field
                            // or a date that does not parse, aborts the whole table and names the
                            // row and field.
                            throw new RuntimeException(msg, e);
                        }
                    }
                    table.addRow( row );
                }
            }

        } 
        catch ( SQLException sqe )
        {
            // RuntimeExceptions thrown inside the try, including the field-count and conversion
            // errors above, are not caught here and reach the caller as thrown.
            String msg = "Error trying to build table from query: " + sqe.getMessage( );
            LOG.error( msg );
            throw new RuntimeException( msg );
        }
        finally 
        {
            // Resources are closed in reverse order of opening; one left null by an earlier
            // failure throws on close, and that error is ignored.
            try { rs.close(); } catch (Exception e) { /* ignore rs error */ }
            try { stmt.close(); } catch (Exception e) { /* ignore stmt error */ }
            closeConnection( conn );
        }
        return table;
    }
    
    /**
     * Reads the column at the Field's zero-based position plus one, since JDBC columns start at 1.
     * A type not handled below leaves null.
     */
    private static Object getValue( Field field, ResultSet rs ) throws Exception
    {
        LOG.trace( "getValue(Field field, ResultSet rs)");
        Object retc = null;
        switch ( field.getType( ) )
        {
        case String:
            retc = rs.getString( field.getPosition( ) + 1 );
            break;
        case Number:
            // Read as text and parsed into a Double, so "12.50" becomes 12.5; SQL NULL or an empty
            // string gives null.
            String dbNumValue = rs.getString( field.getPosition( ) + 1 );
            if( dbNumValue != null && !dbNumValue.equals( "" ) )
                retc = new Double( dbNumValue );
            else
                retc = null;
            break;
        case Date:
            String dbDateValue = rs.getString( field.getPosition( ) + 1 );
            // Parsed with the Field's format through DateUtilities.getDate, which throws
            // IllegalArgumentException when the text does not match; SQL NULL or empty text gives
            // null.
            if( dbDateValue != null && !dbDateValue.equals( "" ) )
                retc = DateUtilities.getDate( dbDateValue, field.getFormat( ) );
            else
                retc = null;        
            break;
        }
        return retc;
    }
}
