package com.dravavik.dataconnect.rule.comparatorimpls;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.operation.WorkItemConstants;
import com.dravavik.dataconnect.rule.Comparator;
import com.dravavik.dataconnect.rule.Metadata;
import com.dravavik.dataconnect.rule.Parameter;
import com.dravavik.dataconnect.rule.ParameterType;
import com.dravavik.dataconnect.utilities.RuleUtilities;
import com.dravavik.dataconnect.utilities.RunTimePropertiesUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Comparator that returns true when a record's date falls outside the extract window, meaning the
 * record should be dropped.
 */
public class DateFilterComparator implements Comparator {

	private static final Logger LOG = 
		Logger.getLogger( DateFilterComparator.class);
	
	private static final int NUM_PARAMETERS = 2;
	
	private static final List<Metadata> generalDescription =
		new ArrayList<Metadata> ( NUM_PARAMETERS);
		
	// Label that refers to this Comparator
	private static final String label = "com.dravavik.dataconnect.comparator.datefilter";
	
	// Property Impl values
	private List<Metadata> metaDescriptions;
	private Logger mfgLog = null;
	
	private boolean isCaseSensitive = false;
	
	private final String DEFAULT_DATE_FORMAT = "MM/dd/yy";
	
	static {
		generalDescription.add ( new Metadata ( 0, ParameterType.Field));
		// Arg 1 is a work item, read with getValue and cast, rather than a constant.
		generalDescription.add ( new Metadata ( 1, ParameterType.WorkItem));		
	}
	
	public DateFilterComparator() {
		LOG.trace( "DateFilterComparator()");
	}
	
	public boolean run(List<Parameter> args) {
		
		LOG.trace( "run(List<Parameter> args)");
		
		// Validate: one field param and one workItem param
		RuleUtilities.validateParameters( args, getGeneralDescription());
		Field dateField = args.get(0).getValueAsField();
		
		WorkItem workItem = (WorkItem) args.get(1).getValue();
		
		// The work item must carry a Logger under "mfgLogger", because it is used unconditionally
		// below.
		mfgLog = (Logger) workItem.getProperty ( "mfgLogger");
		
		mfgLog.debug ( "Applying the Date Filter Rule."); 
		mfgLog.debug ( "--------------------------------------------------------------------------------"); 
		
		// make sure that the field type is a date :
		if ( dateField.getType() != Field.FieldType.Date) {
			// Only Date fields are accepted; any other type stops the chain with
			// ChainOfCommandException.
			String msg = "The Date Filter Rule must be applied to a field with a date field type"; 
			LOG.error ( msg);
			throw new ChainOfCommandException ( msg);	
		}
		
		return applyDateFilter ( dateField, workItem);
	}


	public boolean isValid() {
		LOG.trace( "isValid()");
		boolean retc = false;

		retc = RuleUtilities.validateMetadata( getMetadataDescriptions(), getGeneralDescription());

		return retc;

	}
	

	public static String getLabel() {
		return label;
	}

	
	public String getDisplayLabel() {
		LOG.trace( "getDisplayLabel()");
		return getLabel();
	}


	public List<Metadata> getGeneralDescription() {
		LOG.trace( "getGeneralDescription()");
		return generalDescription;
	}

	
	public List<Metadata> getMetadataDescriptions() {
		LOG.trace( "getMetadataDescriptions()");
		return metaDescriptions;
	}

	
	public void setMetatdataDescriptions(List<Metadata> metadata) {
		LOG.trace( "setMetatdataDescriptions(List<MetaData> metadata)");
		metaDescriptions = metadata;
	}
	
	
	public void setCaseSensitive ( boolean flag) {
		LOG.trace ( "setCaseSensitive(boolean flag)");
		isCaseSensitive = flag;
	}

	public boolean isCaseSensitive() {
		LOG.trace ( "isCaseSensitive");
		return isCaseSensitive;
	}
	
		
	/**
	 * takes a field value, and compares the field to the date range
	 * that starts at (1) the date specified for extract date
	 * on the schedule tab of the dataconnect definition, or else
	 * (2) the manufacturers setting for last successful run
	 * @param field
	 * @param workItem
	 * @return true if the record is outside the date range and
	 *  should be filtered from the dataset
	 */
	private boolean applyDateFilter( Field field, WorkItem workItem) {
		
		Date fieldValue = field.getAsDate();
		// A record with no date fails the whole run instead of being filtered.
		if ( fieldValue == null) {
			String msg = "The Field specified " + 
				"for date filtering must be " +
				"populated."; 
			LOG.error ( msg);
			throw new ChainOfCommandException ( msg);	

		}
		
		// Calendar.getInstance uses the default time zone, so day boundaries follow the server's
		// local time.
		Calendar extractFromDate = Calendar.getInstance();
		
		String mfgId = workItem.getString("manufacturerId");
		String dateString = 
			workItem.getString( WorkItemConstants.SCHEDULE_EXTRACT_FROM_DATE);
		
		// An explicit schedule date takes priority. Otherwise the manufacturer's last successful
		// run is used, and with neither the window starts at the epoch.
		if ( dateString == null || dateString.equals("")) {
			
			Properties runTimeProps = 
					RunTimePropertiesUtilities.getRunTimes( mfgId);
			String lastSuccRun = (String)runTimeProps.get ( RunTimePropertiesUtilities.LAST_SUCCESSFUL_RUN_KEY);
			if ( lastSuccRun == null || lastSuccRun.equals("")) {
				extractFromDate.setTime( new Date ( 0));
			} else {
				// lastSuccessfulRun holds epoch milliseconds as text; a non-numeric value throws
				// NumberFormatException.
				long extractDateMilli = new Long ( lastSuccRun);
				extractFromDate.setTime( new Date ( extractDateMilli));
			}

		} else {
			
			try { 
				SimpleDateFormat fmt = new SimpleDateFormat ( DEFAULT_DATE_FORMAT);
				extractFromDate.setTime( fmt.parse( dateString));
			} catch (ParseException pe) {
				String msg = "Unable to parse a date from value: "+ dateString;
				LOG.error ( msg);
				throw new ChainOfCommandException ( msg);	
			}
		
			
		}

		// must set the time aspect so that the dates will be consistent...

		extractFromDate = setTimeAspect ( extractFromDate);
		
		// an extract to date is needed.
		Calendar extractToDate = Calendar.getInstance();
		// Both ends pass through setTimeAspect, so the window runs from the end of the day before
		// the from date to the end of yesterday.
		extractToDate = setTimeAspect ( extractToDate);
	
		validateExtractFromDate ( extractFromDate, extractToDate);
		
		Calendar dateForEval = Calendar.getInstance();
		dateForEval.setTime ( fieldValue);
		
		mfgLog.debug("Determining if record Date of : "+
			dateForEval.getTime() + 
			" is outside date range for filter: " + 
			extractFromDate.getTime() + " - " +  
			extractToDate.getTime());
		
		return shouldRecordBeFiltered ( extractFromDate, extractToDate, dateForEval);	
		
	}
	
	/*
	 * given the evaluation date, and the range....
	 * determine if it should be removed from the dataset
	 */
	
	private boolean shouldRecordBeFiltered ( Calendar extractFromDate,
			Calendar extractToDate, Calendar evalDate) {

		// Both bounds are strict tests, so a record exactly at a boundary instant is kept. Any
		// record dated today falls after the to date and is filtered.
		boolean retc = false;
		
		if ( evalDate.after( extractToDate) || 
				evalDate.before ( extractFromDate ))
			retc = true;
		return retc;
	}
	
	private Calendar setTimeAspect ( Calendar date) {
		
		// This mutates and returns the same Calendar. Example: 10:15 on the 5th becomes
		// 23:59:59.999 on the 4th, so a from date of the 5th keeps records from the 5th onward.
		Calendar result = date;
		
		// now set the hours of this date to the 
		// last milli of the day
		result.set ( Calendar.HOUR_OF_DAY, 23);
		result.set ( Calendar.MINUTE, 59);
		result.set ( Calendar.SECOND, 59);
		result.set ( Calendar.MILLISECOND, 999);
		// set it back to the previous day
		result.add ( Calendar.DATE, -1);
				
		return result;
	}

	/*
	 * validation fails only if the from/extract date is after
	 * the to date.
	 */
	
	private boolean validateExtractFromDate ( Calendar extractFromDate, 
			Calendar extractToDate) {
		// This either returns true or throws; the caller ignores the return value.
		boolean retc = true;
		
		// A from date of today passes, because both ends become the same instant; every record
		// except one at exactly that instant is then filtered.
		if ( extractFromDate.after ( extractToDate)) {
			String msg = "The Extract From Date Entered in the schedule " +
					"tab must be a date prior to the current runtime."; 
			mfgLog.error( msg);
			LOG.error ( msg);
			throw new ChainOfCommandException ( msg);					
		} 
		
		return retc; 
	}

		
}
