/*
 * Rewrites configured columns of every row in the work item's table in place, replacing full state
 * names with codes. execute reads the field list, name list and code list from the work item; all
 * three must be present before convertFields runs. convertFields builds the field list and the
 * name-to-code map once, then passes each matching field value through convertState. Errors are
 * logged to both the class logger and the per-run logger set in execute, then raised as
 * ChainOfCommandException.
 */
package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Operation Class that converts the configured fields of every row in the data table
 * from full state names to their configured state codes, in place.
 *
 *
 */
public class StateProvinceConverter implements Operation {

	private static final Logger LOG = Logger.getLogger( StateProvinceConverter.class );
	/**
	 * Static, so it is shared by all instances; execute must assign it before any error path in
	 * convertFields uses it.
	 */
	private static Logger mfgLog = null;
	private StringBuffer errMsg = new StringBuffer();
    private String extractType = null;


	/**
	 *
	 */
	public StateProvinceConverter() {
		LOG.trace( "StateProvinceConverter()" );
	}

	/**
	 * <code>cleanUp</code>
	 *
	 * @see com.dravavik.dataconnect.operation.Operation#cleanUp(com.dravavik.dataconnect.operation.WorkItem)
	 */
	@Override
	public void cleanUp( WorkItem workItem ) {
		LOG.trace( "cleanUp(WorkItem workItem)" );

	}

	/**
	 * <code>execute</code>
	 *
	 * @see com.dravavik.dataconnect.operation.Operation#execute(com.dravavik.dataconnect.operation.WorkItem)
	 */
	@Override
	public void execute( WorkItem workItem ) {
		LOG.trace( "execute(WorkItem workItem)" );


        // The mfgLogger property must hold a log4j Logger, or the cast fails before any conversion
        // starts.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
   	 	mfgLog.debug("Running state province conversions");
   	 	mfgLog.debug("--------------------------------------------------------------------------------");

        extractType = workItem.getString( "dataconnect.extract.type" );

		Table table = workItem.getTable("table");

		String fieldsToConvert = workItem.getString( "partner.state.converter.fields" );
		String fullStateNames = workItem.getString( "partner.state.converter.names" );
		String stateCodes = workItem.getString( "partner.state.converter.codes" );

		// If any one of the three settings is null, nothing is converted and the chain is stopped.
		if (fieldsToConvert != null && fullStateNames != null && stateCodes != null) {
			convertFields(table,fieldsToConvert,fullStateNames,stateCodes);
		} else {
			String msg = "The Configuration must define what fields to do state Conversions on, the state names to convert and the conversion value.";
			mfgLog.error( msg );
		    LOG.error( msg );
		    throw new ChainOfCommandException( msg );

		}

	}

	private void convertFields(Table table, String fieldsToConvert, String fullStateNames, String stateCodes) {
		LOG.trace( "convertFields(Table table, String fieldsToConvert, String fullStateNames, String stateCodes)" );

		// Field names are separated by "~", for example "STATE~SHIP_STATE" gives two fields.
		List fields = convertToList( fieldsToConvert );
		Map stateTranslations = getStateTranslationMap(fullStateNames,stateCodes);
		String state = null;


		for (Iterator rows = table.getRows().iterator(); rows.hasNext();) {
			Row row = (Row) rows.next();

			for (Iterator fieldNames = fields.iterator(); fieldNames
					.hasNext();) {
				String fieldToConvert = (String) fieldNames.next();
				Field field = row.getField(fieldToConvert);

				// A row without one of the listed fields is skipped for that field, with no error.
				if (field == null) {
					continue;
				}

				// A non-String field aborts the whole run, but rows already processed keep their
				// converted values.
				if (field.getType() != Field.FieldType.String) {
				     String msg = "State Conversions can only be applied to String field types. " + fieldToConvert + " is defined as a " + field.getType();
				     mfgLog.error( msg );
				     LOG.error( msg );
				     throw new ChainOfCommandException( msg );
				}

				state = convertState(field.getAsString(), stateTranslations);
				// The converted value replaces the original in the table.
				field.setValue(state);
			}
		}
		if ( errMsg.length() > 0 ) {
			String msg = "Input Data Contains invalid states: " + errMsg.toString();
			mfgLog.error( msg );
			LOG.error( msg );
			throw new ChainOfCommandException( msg );
		}
	}



	private String convertState( String stateVal, Map stateTranslations ) {
		LOG.trace( "convertState(String stateVal, Map<String, String> stateTranslations)" );

		// A null value becomes an empty string, so it is looked up as "" and written back as "".
		if (stateVal == null) {
			stateVal = "";
		}
		String retc =  stateVal;
		// The lookup key is trimmed and upper-cased to match the map keys, so " ohio " finds
		// "OHIO" and returns "OH". A name missing from the map, such as "Ontario", comes back
		// upper-cased but untrimmed as "ONTARIO".
		String translation = (String)stateTranslations.get(stateVal.toUpperCase().trim());
		if (translation != null) {
			retc = translation;
		}

		return retc.toUpperCase();

	}

	private List convertToList(String fieldsToConvert) {
		LOG.trace( "convertToList(String fieldsToConvert)" );

		// String.split drops trailing empty entries, so "STATE~" yields only "STATE".
		String temp[] = fieldsToConvert.split("~");
		List retc = Arrays.asList(temp);

	    return retc;
	}


	private Map getStateTranslationMap(String fullNames, String codes) {
		LOG.trace( "getStateTranslationMap(String fullNames, String codes)" );

		HashMap retc = new HashMap();

		String keys[] = fullNames.split("~");
		String values[] = codes.split("~");

		// Any difference in the count of names and codes stops the run, whichever list is longer.
		if (keys.length != values.length) {
			String msg = "There Are more State Codes Defined than there are fully defined state names.";
			LOG.error(msg);
			throw new ChainOfCommandException(msg);
		}

		for (int i = 0; i < keys.length; i++) {
			// Both sides are trimmed and upper-cased, so names "Ohio~ Texas" with codes "oh~tx"
			// map OHIO to OH and TEXAS to TX.
			retc.put( keys[i].toUpperCase().trim(), values[i].toUpperCase().trim() );
		}


		return retc;

	}

	private boolean isValidState(String state, Map stateTranslations) {
		LOG.trace( "isValidState(String state, Map<String, String> stateTranslations)" );

		return stateTranslations.values().contains(state);
	}
}
