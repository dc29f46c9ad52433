package com.dravavik.dataconnect.plugins.infoprint_pos_2.operations;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.operation.CSVFileGenerator;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * An implementation of the Operation interface that generates a file for
 * upload.
 * 
 * <p>
 * Input Requires:
 * workItem.getProperty(manufacturerId) returns the manufacturerId
 * workItem.getProperty(partner.infoprint_pos_2.output.header) returns a String for the csv header
 *
 * <p>
 * Output Generates:
 * workItem.setProperty(partner.infonow.file.to.transport) is set
 * workItem.setProperty(infonow_file) is set
 * 
 * <p>
 * The file generated has the following format and name:
 * {PARTNER ID}_{MMDDYYYY_HHMMSS}.csv
 * 
 * Example: 32604_01012012_000000.csv
 */
public class FileGenerator extends CSVFileGenerator {
	private static final Logger LOG = Logger.getLogger(FileGenerator.class);
	
	/** The default directory name. */
	private static final String INFOPRINT_DIR = "INFOPRINT";

	/**  The mfg. log */
	private Logger mfgLog = null;
	
	/** The writer. */
	private Writer writer = null;
	
	/**
	 * The default constructor.  
	 */
	public FileGenerator() {
		LOG.trace("FileGenerator()");
		
	}
	
	/**
	 * Returns the delimiter format
	 * @return the tab delimiter
	 */
	protected String getDelimiter() {
		// Tab, not comma, although the generated file name ends in .csv.
		return "\t";
	}

	/**
	 * Creates the file with the values associated to the workItem
	 * @param workItem the work item to process
	 * 
	 * @see com.dravavik.dataconnect.operation.CSVFileGenerator#execute(com.dravavik.dataconnect.operation.WorkItem)
	 */
	@Override
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem workItem)");
		// The work item must carry a Logger under "mfgLogger". If it is absent, the debug call
		// below throws NullPointerException before any file is opened.
		mfgLog =  (Logger)workItem.getProperty("mfgLogger");
		mfgLog.debug("Generating File For upload");
		mfgLog.debug("--------------------------------------------------------------------------------");
		// mfgLog is set before delegating because openWriter logs to it when the file cannot be
		// created.
		super.execute(workItem);
	}

	
	/**
	 * Creates the writer and the name associated to the partner
	 * @param workItem
	 * @return writer
	 */
	protected Writer openWriter(WorkItem workItem) {
		LOG.trace("getWriter(WorkItem workItem)");
		
		String directory = createDirectoryName(workItem);
		validateDirectory(directory);
		
		// Full path is {installation dir}/{manufacturerId}/reports/tmp/{partner
		// id}_{MMddyyyy_HHmmss}.csv.
		String fileName = directory + File.separator + createFileName(workItem);
		Writer result = null;

		try {
			// Output is always UTF-8, whatever the platform default charset.
			result = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName), "UTF-8")); //$NON-NLS-1$
			// Both keys hold the same full path.
			workItem.setProperty(INFOPRINT_POS_2WorkItemConstants.FILE_TO_TRANSPORT, fileName);
			workItem.setProperty("infonow_file", fileName);
		} catch (IOException e) {
			String msg = "Unable to write a file to " + fileName + " " + e.getMessage();  //$NON-NLS-1$  //$NON-NLS-2$
			LOG.error(msg);
			mfgLog.error(msg);
			// Only the IOException message is carried over; the exception itself is not chained as
			// a cause.
			throw new ChainOfCommandException(msg);
		}

		// Kept in the field because writeHeader writes through it, so openWriter must run before
		// writeHeader.
		this.writer = result;

		
		return result;
	}

	/**
	 * Creates the directory to where the file will be placed
	 * @param workItem
	 * @return path
	 */
	private String createDirectoryName(WorkItem workItem) {
		LOG.trace("createDirectoryName(WorkItem workItem)");
		
		StringBuilder path = new StringBuilder();
		path.append(ConfigurationManager.getInstallationDir());
		path.append(File.separator);
		// If manufacturerId is missing, StringBuilder.append(Object) inserts the text "null" as a
		// directory name.
		path.append(workItem.getProperty("manufacturerId"));
		path.append(File.separator);
		path.append("reports");
		path.append(File.separator);
		path.append("tmp");
		
		return path.toString();
	}

	/**
	 * Validates directory exist if does not it will create it for the partner
	 * @param directoryName
	 */
	private void validateDirectory(String directoryName){
		LOG.trace("validateDirectory(String directoryName)");
		
		if(FileUtilities.fileExists(directoryName)){
			//Directory exist so it's ok
		} else {
			FileUtilities.createDirectory(directoryName);
		}
	}
	
	/**
	 * Creates a File name based on the partner identifier, format and actual date of upload 
	 * @param workItem
	 * @return name
	 */
	private String createFileName(WorkItem workItem){
		LOG.trace("createFileName(WorkItem workItem)");
		
		String name = workItem.getString(INFOPRINT_POS_2WorkItemConstants.PARTNER_IDENTIFIER) + "_";
		// Example: 2 Jan 2012 at 13:05:09 gives 01022012_130509. Two files for the same partner
		// within one second get the same name, and FileOutputStream replaces the earlier one.
		name += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
		name += ".csv";
		
		return name;

	}
	
	/**
	 * Writes the header line taken from the work item
	 * @see com.dravavik.dataconnect.operation.CSVFileGenerator#writeHeader(com.dravavik.dataconnect.operation.WorkItem)
	 */
	protected void writeHeader(WorkItem workItem) throws IOException {
		
		LOG.trace("writeHeader(workItem)");
		
		//Get the Headers
		Object header = workItem.getProperty(INFOPRINT_POS_2WorkItemConstants.OUTPUT_HEADERS_KEY);
		
		// A missing header aborts with IOException. Otherwise the header is written exactly as
		// stored, with no line terminator added here.
		if (header == null) {
			throw new IOException("Error: property: "+INFOPRINT_POS_2WorkItemConstants.OUTPUT_HEADERS_KEY+" is not found!");	
		}
		
		writer.write((String)header);

	}

	/**
	 * There are no footer report fields for Infoprint
	 * @see com.dravavik.dataconnect.operation.CSVFileGenerator#writeFooter(com.dravavik.dataconnect.operation.WorkItem)
	 */
	protected void writeFooter(WorkItem workItem) throws IOException {
		LOG.trace("writeFooter(workItem)");
	}

	

}
