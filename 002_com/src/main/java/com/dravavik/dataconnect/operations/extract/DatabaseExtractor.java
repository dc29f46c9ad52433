package com.dravavik.dataconnect.operations.extract;

import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.DatabaseUtilities;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the database specific Extractor which will take a query from a
 * configurable database, execute the query and then place the
 * resultant data into a Table
 *
 */
public class DatabaseExtractor implements Extractor {

	private int fileLineCount = 0;
	private static Logger mfgLog = null;
	private static final Logger LOG = Logger.getLogger( DatabaseExtractor.class );

	public DatabaseExtractor() {
		LOG.trace( "DatabaseExtractor()" );
	}


	/***
	 * This method will start the process for the Database data extraction
	 *
	 */
	public void buildDataTable(WorkItem workItem) {
		mfgLog = (Logger)workItem.getProperty("mfgLogger");
		mfgLog.debug("Running the Database Extract");
		mfgLog.debug("--------------------------------------------------------------------------------");

		try {
			// The source file name is the database name plus ".csv", so "sales" gives "sales.csv".
			// It is set before the query runs, so it is present even when the query fails.
			workItem.setProperty("fileExtractSourceFile",
					workItem.getString( "dataconnect.extract.database.name" ) + ".csv" );

			Table dataTable = processData(workItem);
			workItem.setProperty("table",dataTable);
		} catch (ChainOfCommandException e ) {
			mfgLog.error(e.getMessage());
			throw( e );
		}
	}

	/**
	 * This method will do the necessary cleanup work specific to this
	 * final operation in the COC
	 *
	 */
	public void cleanUp( WorkItem workItem ) {
		LOG.trace( "cleanUp(WorkItem workItem)" );
	}


	/**
	 * Runs the configured query and returns the resulting Table
	 * @param workItem the current <code>WorkItem</code>
	 */
	private Table processData(WorkItem workItem) {
		LOG.trace( "processData(WorkItem workItem)" );

		String mfgId = (String)workItem.getProperty("manufacturerId");

	    // Process the Data
		Table table = processQuery(workItem);
		return table;
	}

	/**
	 * Executes the configured SQL against the configured database
	 * @param workItem the current <code>WorkItem</code>
	 */
	private Table processQuery( WorkItem workItem ) {

	    Table table = null;

		List<Field> fields = workItem.getMappedFields();

		String sql = workItem.getString( "dataconnect.extract.database.sql"   );
		// The port setting is required; when it is missing, intValue throws a
		// NullPointerException.
		int     port = workItem.getInteger( "dataconnect.extract.database.port"  ).intValue();

		String server = workItem.getString( "dataconnect.extract.database.server" );
		String instance = workItem.getString( "dataconnect.extract.database.name"   );
		String userName = workItem.getString( "dataconnect.extract.database.user.id" );
		String password = workItem.getString( "dataconnect.extract.database.password" );
		String template = workItem.getString( "dataconnect.extract.database.url.template" );
		String driver = workItem.getString( "dataconnect.extract.database.driver" );


		try {
			table = DatabaseUtilities.executeSql(driver, template, server, port, instance, userName, password, sql, fields);
		} catch (Exception e) {
			String msg = e.getMessage();
			throw new ChainOfCommandException(msg);
		}

	    return table;
	}



}
