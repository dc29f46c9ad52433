/*
 * Checks date formats written in this product's own letters (M month, D day, Y year, h hour, m
 * minute, s second, A AM/PM). Valid formats are translated into SimpleDateFormat patterns and used
 * to parse or format dates. isValidFormat gates reformatDateFormat, which both getDate and
 * getDateString call, so an unsupported format fails before any parsing. Each part check counts
 * its letter with getCharCount and requires an allowed count that also appears as one unbroken
 * run.
 */
package com.dravavik.dataconnect.utilities;

import com.dravavik.dataconnect.operation.ChainOfCommandException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class DateUtilities
{
    private static final Logger LOG = Logger.getLogger( DateUtilities.class);
    
    // Needed Indicators
    public static final char MONTH_INDICATOR  = 'M';
    public static final char DAY_INDICATOR    = 'D';
    public static final char YEAR_INDICATOR   = 'Y';
    public static final char HOUR_INDICATOR   = 'h';
    public static final char MINUTE_INDICATOR = 'm';
    public static final char SECOND_INDICATOR = 's';
    public static final char AM_PM_INDICATOR  = 'A';
    
    /**
     * isValidFormat uses this list only to reject a format that starts with one of these
     * characters; separators elsewhere are not checked.
     */
    public static Character[] VALID_SEPARATORS = new Character[]{ ' ', ':', '/', ',', '-' };

    /**
     * Verifies if the supplied Date Format String is supportable by this product
     * 
     * @param format
     * @return
     */
    public static boolean isValidFormat( String format )
    {
        LOG.trace( "isValidFormat(String format)");
        boolean retc = false;
        if( format != null && format.length( ) >= 1 )
        {
            List<Character> seps = Arrays.asList( VALID_SEPARATORS );
            // Every part check runs even after one fails, because &= does not short-circuit, so
            // each faulty part logs its own warning. For example, MM/DD/YYYY hh:mm A passes all of
            // them, while M/DD/YYYY fails only the month check.
            retc = !seps.contains( format.charAt( 0 ) );
            retc &= isValidMonth( format );
            retc &= isValidDay( format );
            retc &= isValidYear( format );
            retc &= isValidHour( format );
            retc &= isValidMinute( format );
            retc &= isValidSecond( format );
            retc &= isValidAMIndicator( format );
            return retc;
        }
        return retc;
    }
    
    private static boolean isValidMonth( String format )
    {
        LOG.trace( "isValidMonth(String format)");
        boolean retc = true;
        int monthCount = getCharCount( MONTH_INDICATOR, format );
        // Two or three M letters are allowed, and they must form one run. MM/DD/YYYY M counts 3 M
        // letters but contains no MMM run, so it fails.
        if( monthCount != 2 && monthCount != 3 )
            retc = false;
        String mm = "";
        for ( int i = 0; i < monthCount; i++ )
        {
            mm += Character.toString( MONTH_INDICATOR );
        }
        if( retc && format.indexOf( mm ) < 0 )
            retc = false;
        
        if( !retc )
        {
            LOG.warn( "Date Format: " + format + " has invalid Month definition." );
        }
        
        return retc; 
    }
    private static boolean isValidDay( String format )
    {
        LOG.trace( "isValidDay(String format)");
        boolean retc = true;
        int dayIndx = 0;
        int ACCEPTABLE_COUNT = 2;
        // Exactly two D letters, adjacent, are required; D and DDD both fail.
        if( getCharCount( DAY_INDICATOR, format ) != ACCEPTABLE_COUNT )
            retc = false;
        String dd = Character.toString( DAY_INDICATOR ) + Character.toString( DAY_INDICATOR );
        if( retc && format.indexOf( dd ) < 0 )
            retc = false;
        
        if( !retc )
        {
            LOG.warn( "Date Format: " + format + " has invalid Day definition." );
        }
        
        return retc; 
    }
    private static boolean isValidYear( String format )
    {
        LOG.trace( "isValidYear(String format)");
        boolean retc = true;
        int charCount = getCharCount( YEAR_INDICATOR, format );
        // Two or four Y letters are allowed; for four, the run to find is YYYY, so YY/MM/DD/YY
        // fails even though its count is four.
        if( charCount != 2 && charCount != 4 )
            retc = false;
        String yy = Character.toString( YEAR_INDICATOR ) + Character.toString( YEAR_INDICATOR );
        if( charCount == 4 )
            yy += yy;
        if( retc && format.indexOf( yy ) < 0 )
            retc = false;
        
        if( !retc )
        {
            LOG.warn( "Date Format: " + format + " has invalid Year definition." );
        }
        
        return retc; 
    }
    private static boolean isValidHour( String format )
    {
        LOG.trace( "isValidHour(String format)");
        boolean retc = true;
        int charCount = getCharCount( HOUR_INDICATOR, format );
        // Hours are optional: zero letters pass, otherwise there must be exactly two in a row.
        if( charCount != 0 && charCount != 2 )
            retc = false;
        if( charCount != 0 )
        {
            String hh = Character.toString( HOUR_INDICATOR ) + Character.toString( HOUR_INDICATOR );
            if( format.indexOf( hh ) < 0 )
                retc = false;
        }
        
        if( !retc )
        {
            LOG.warn( "Date Format: " + format + " has invalid Hour definition." );
        }

        return retc; 
    }
    private static boolean isValidMinute( String format )
    {
        LOG.trace( "isValidMinute(String format)");
        boolean retc = true;
        int charCount = getCharCount( MINUTE_INDICATOR, format );
        if( charCount != 0 && charCount != 2 )
        {
            retc = false;
            LOG.warn( "Date Format: " + format + " has invalid Minute definition." );
        }
        if( charCount != 0 )
        {
            // Minutes require hours; without hours, the run check below is skipped because the
            // check has already failed.
            if( getCharCount( HOUR_INDICATOR, format ) == 0 )
            {
                retc = false;
                LOG.warn( "Date Format: " + format + " has Minutes defined and no Hours defined." );
            }
            String mm = Character.toString( MINUTE_INDICATOR ) + Character.toString( MINUTE_INDICATOR );
            if( retc && format.indexOf( mm ) < 0 )
            {
                retc = false;
                LOG.warn( "Date Format: " + format + " has invalid Minute definition." );
            }
        }
        
        return retc;
    }
    private static boolean isValidSecond( String format )
    {
        LOG.trace( "isValidSecond(String format)");
        boolean retc = true;
        int charCount = getCharCount( SECOND_INDICATOR, format );
        if( charCount != 0 && charCount != 2 )
        {
            retc = false;
            LOG.warn( "Date Format: " + format + " has invalid Second definition." );
        }
        if( charCount != 0 )
        {
            // Seconds require minutes, just as minutes require hours.
            if( getCharCount( MINUTE_INDICATOR, format ) == 0 )
            {
                retc = false;
                LOG.warn( "Date Format: " + format + " has Seconds defined but no Minutes defined." );
            }
            String ss = Character.toString( SECOND_INDICATOR ) + Character.toString( SECOND_INDICATOR );
            if( retc && format.indexOf( ss ) < 0 )
            {
                retc = false;
                LOG.warn( "Date Format: " + format + " has invalid Second definition." );
            }
        }
        return retc; 
    }
    private static boolean isValidAMIndicator( String format )
    {
        LOG.trace( "isValidAMIndicator(String format)");
        boolean retc = true;
        int amcount = getCharCount( AM_PM_INDICATOR, format );
        int hourCount = getCharCount( HOUR_INDICATOR, format );
        // A needs hours, but any number of A letters passes; whether A is present decides how
        // reformatDateFormat reads hours.
        if( amcount > 0 && hourCount == 0 )
        {
            retc = false;
            LOG.warn( "Date Format: " + format + " has AM/PM< indicator defined but no Hours defined." );
        }
        return retc;
    }
   
    /**
     * Returns the count of occurrences of the Character supplied in the entire String
     * 
     * @param character
     * @param format
     * @return
     */
    private static int getCharCount( char character, String format )
    {
        LOG.trace( "getCharCount(char character, String format) {");
        int count = 0;
        // The count is case-sensitive, so M (month) and m (minute) are counted separately. A null
        // format would throw NullPointerException, which isValidFormat prevents by checking for
        // null first.
        char[] formatChars = format.toCharArray( );
        for ( int i = 0; i < formatChars.length; i++ )
        {
            if( formatChars[ i ] == character )
                count++;
        }
        return count;
    }
    
    /**
     * Convert Month-Year-Day to a format Java can deal with MY given Date Format Strings
     * 
     * @param pattern
     * @return
     */
    public static String reformatDateFormat( String pattern )
    {
        LOG.trace( "reformatDateFormat(String pattern)");
        // A null or unsupported pattern is rejected here with IllegalArgumentException.
        if( !isValidFormat( pattern ) )
        {
            String msg = "Invalid Date Format Supplied";
            LOG.error( msg );
            throw new IllegalArgumentException( msg );
        }
        String newFormat = null;
        // Converts to SimpleDateFormat letters: Y becomes y and D becomes d, because there D means
        // day in year; M, m and s already match. With an A present (checked case-insensitively), A
        // becomes the marker a and h stays 1-12; otherwise h becomes k, hour 1-24. For example,
        // MM/DD/YYYY hh:mm gives MM/dd/yyyy kk:mm.
        boolean hasAmIndicator = pattern.toUpperCase( ).contains( "A" );
        newFormat = pattern.replaceAll( "Y", "y" );
        newFormat = newFormat.replaceAll( "D", "d" );
        if( hasAmIndicator )
            newFormat = newFormat.replaceAll( "A", "a" );
        else
            newFormat = newFormat.replaceAll( "h", "k" );
        return newFormat;
    }
    
    /**
     * Accepts a String date and returns a date Object using the supplied format. Care must be
     * taken as the string AND format need to be verified prior to sending to this method.
     * 
     * @param value
     * @param fmt
     * @return
     */
    public static Date getDate( String value, String fmt )
    {
        LOG.trace( "getDate(String value, String fmt)");
        Date result = null;
        // Each call validates and translates fmt again and builds its own SimpleDateFormat, so no
        // formatter is shared between calls.
        String pattern = reformatDateFormat( fmt );
        SimpleDateFormat dtFmt = new SimpleDateFormat( );
        dtFmt.applyPattern( pattern );
        // Strict parsing rejects out-of-range fields, such as 02/30/2020 with MM/DD/YYYY, instead
        // of rolling them into the next month.
        dtFmt.setLenient( false );
        
        try 
        {
            // DateFormat.parse(String) may stop before the end of the text, so trailing characters
            // after a full match do not cause an error.
            result = dtFmt.parse( value );
            return result;
        }
        catch( ParseException e ) 
        {
            String msg = "Unable to parse " + value + " using fmt " + pattern;
            LOG.error( msg );
            throw new IllegalArgumentException( msg );
        }
    }

    /**
     * Accepts a date Object and returns a date String using the supplied format. Care must be
     * taken as the format needs to be verified prior to sending to this method.
     * 
     * @param date
     * @param fmt
     * @return
     */
    public static String getDateString( Date date, String fmt )
    {
        String retc = null;
        // A null date or a null or empty format returns null without formatting.
        if( date != null && fmt != null && !fmt.equals( "" ) )
        {
            try
            {
                SimpleDateFormat dtFmt = new SimpleDateFormat( reformatDateFormat( fmt ) );
                retc = dtFmt.format( date );
            }
            catch ( Exception e )
            {
                String msg = "Unable to convert " + date + " to a string using format " + fmt;
                LOG.error( msg );
                // This covers the invalid-format IllegalArgumentException from reformatDateFormat,
                // which is reported as a ChainOfCommandException.
                throw new ChainOfCommandException( msg );
            }
        }
        return retc;
    }
}
