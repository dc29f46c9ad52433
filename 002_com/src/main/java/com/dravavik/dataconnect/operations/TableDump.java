package com.dravavik.dataconnect.operations;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.data.Field;
import com.dravavik.dataconnect.data.Row;
import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.DateUtilities;
import com.dravavik.dataconnect.utilities.FileUtilities;
import com.dravavik.dataconnect.utilities.OperationUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This operation will take the contents of the data table in
 * WorkItem and dump them to a output file.  Status information
 * is stored in the WorkItem
 *
 */
public class TableDump implements Operation {

	private static final Logger LOG = Logger.getLogger( TableDump.class );
	private Logger mfgLog;

	/**
	 * Constructor
	 */
	public TableDump() {
		LOG.trace( "TableDump()" );
	}

	/**
	 * This method will perform this operations intended work
	 *
	 * @param workItem The <code>WorkItem</code> for this run of the ChainOfCommand
	 */
	@Override
	public void execute( WorkItem workItem ) {
		LOG.trace( "execute(WorkItem workItem)" );
		// The manufacturer logger is fetched first because writeData and getFieldAsString report
		// errors through it.
		mfgLog = OperationUtilities.getManufacturerLogger( workItem );
		OperationUtilities.logOperationHeader( workItem, "Dumping the Data Table Contents" );

		Table dataTable = workItem.getTable("table");
		// The file name is built before the table check, so the dump directory may be created even
		// when the dump is refused.
		String fileName = createFileName(workItem);

		if (dataTable == null) {
			String msg = "Can not dump data that has not been defined";
			LOG.warn( msg );
			OperationUtilities.logOperationMessage( workItem, msg );
			throw new RuntimeException( msg );
		}

		if (fileName == null || fileName.equals( "" ) ) {
			String msg = "Can not dump data without the output file name being defined";
			LOG.warn( msg );
			OperationUtilities.logOperationMessage( workItem, msg );
			throw new RuntimeException( msg );

		}

		writeData(dataTable,fileName);
		// Set only after writeData returns without error, so later steps can rely on the file
		// being complete.
		workItem.setProperty( "tableDumpOperationCompleted", "true" );
	}

	/**
	 * This method will perform some cleanup work specific to the inheriting Operation.
	 * This method will be called for each Operation in the <code>ChainOfCommand</code>
	 * after the Operations have completed.<br>
	 * Operations should not allow any exceptions to get thrown from this method,
	 *
	 * @param workItem the current <code>WorkItem</code>
	 */
	@Override
	public void cleanUp( WorkItem workItem ) {
		LOG.trace( "cleanUp(WorkItem workItem)" );

	}

	/**
	 * Writes one line per row, with fields comma separated in row order. There is no header, and
	 * values are written as is, with no quoting or escaping. An existing file with the same name
	 * is overwritten.
	 */
	private void writeData( Table table, String fileName ) {

		File file = new File(fileName);
		BufferedWriter bfr = null;
		try {
			bfr = new BufferedWriter(new FileWriter(file));



			for (Iterator rows = table.getRows().iterator(); rows.hasNext();) {
				String delimiter = "";
				Row row = (Row) rows.next();

				for (Iterator fields = row.getFields().iterator(); fields.hasNext();) {
					Field field = (Field) fields.next();
					bfr.write(delimiter);
					bfr.write( getFieldAsString(field) );
					delimiter = ",";
				}
				bfr.write(System.getProperty("line.separator"));

			}
			bfr.flush();

		} catch (IOException ioe) {
			String msg = "Problems Dumping the Table Data to File: " + ioe.getMessage();
			LOG.error(msg);
			mfgLog.error(msg);
			throw new RuntimeException(msg);

		} finally {
			// Errors on close are ignored, so they cannot replace the exception thrown from the
			// write loop.
			try {
				if (bfr != null) {
					bfr.close();
				}
			} catch (Exception ignore) {
			}

		}

	}

	/**
	 * Null values are written as empty strings; an unknown field type aborts the whole dump.
	 */
	private String getFieldAsString(Field field) {
		String retc = null;

		switch (field.getType() ) {
			case String:
				retc = field.getAsString();
				break;
			case Number:
				Double num = field.getAsNumber();
				if (num != null) {
					retc = trimTrailingZeros( num.toString() );
				}
				break;
			case Date:
				retc = getStringFromDateField(field);
				break;
			default:
				String msg = "Unable to dump unknown field type of: " + field.getType();
				LOG.error( msg );
				mfgLog.error( msg );
				throw new IllegalArgumentException( msg );
		}
		return retc == null ? "" : retc;
	}

	/**
	 * Drops only an all-zero fraction: "12.0" becomes "12", while "12.5" is unchanged.
	 */
	private String trimTrailingZeros(String doubleVal ) {
		return doubleVal.replaceAll( "\\.0*$", "" );
	}

	private String getStringFromDateField( Field field ) {
		return DateUtilities.getDateString( field.getAsDate(),
				field.getFormat() );
	}

	/**
	 * Builds <installDir>/<manufacturerId>/<dump directory>/<manufacturerId>_MMddyyyyHHmmss.csv.
	 * "currentDate" must be formattable by SimpleDateFormat, and two runs with the same
	 * currentDate write the same file.
	 */
	private String createFileName( WorkItem workItem ) {
		StringBuffer sb = new StringBuffer();

		String dumpDirectory = workItem.getString( "partner.dump.directory" );

		sb.append( ConfigurationManager.getInstallationDir() );
		sb.append( File.separator );
		sb.append( workItem.getString( "manufacturerId" ) );
		sb.append( File.separator );
		sb.append( dumpDirectory );

		//on the off chance that the directory does not exist
		if ( ! FileUtilities.fileExists(sb.toString())) {
			FileUtilities.createDirectory( sb.toString() );
		}

		sb.append( File.separator );
		sb.append( workItem.getString( "manufacturerId" ) );
		sb.append( "_" );

		sb.append( new SimpleDateFormat( "MMddyyyyHHmmss" ).format( workItem.getProperty( "currentDate" ) ) );
		sb.append( ".csv" );
		mfgLog.debug( "Dumping a copy of the Data to " + sb.toString() );

		return sb.toString();
	}
}
