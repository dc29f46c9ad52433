package com.dravavik.dataconnect.plugins.hp_lar_inv.operations;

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
 * Overrides the writer, header and footer hooks of CSVFileGenerator to produce the upload file.
 */
public class FileGenerator extends CSVFileGenerator {

	/** Logger for this class */
	private static final Logger LOG = Logger.getLogger(FileGenerator.class);
	
	/**
	 * The manufacturer and thread specific logger for this invocation
	 */
	private Logger mfgLog = null;
	
	/**
	 * Simple writer reference to the output file.
	 */
	private Writer writer = null;
	
	
	/**
	 * No args Constructor
	 */
	public FileGenerator() {
		LOG.trace("FileGenerator()");
	}
	
	/**
	 * Does the basic setup work of adding a manufacturer specific logger, 
	 * then delegates to the superclass.
	 */
	@Override
	public void execute(WorkItem workItem) {
		LOG.trace("execute(WorkItem workItem)");
		
		// openWriter reports failures through mfgLog, so it is set before delegating to the
		// superclass.
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Generating File For upload to CSRA");
		mfgLog.debug("--------------------------------------------------------------------------------");
		
		super.execute(workItem);
	}

	/**
	 * Open a writer on a new output file in the temporary report directory
	 * @param workItem
	 * @return 
	 */
	protected Writer openWriter(WorkItem workItem) {
		LOG.trace("getWriter(WorkItem workItem)");
		
		// Create the fully qualified output filename <tmp_Directory/<fileName>
		String directory = createDirectoryName(workItem);
		validateDirectory(directory);
		
		String fileName = directory + File.separator + createFileName(workItem);
		Writer result = null;
		try {
			// Init the writer that will be used by the super class to write the data
			result = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
			// Set our output file name to the work item, as we'll need it in downstream operations
			workItem.setProperty(HP_LAR_INVWorkItemConstants.FILE_TO_TRANSPORT, fileName);
		} catch(IOException e) {
			// On failure the path is never stored in the work item, and the run is stopped with a
			// ChainOfCommandException.
			String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
			LOG.error(msg);
			mfgLog.error(msg);
			throw new ChainOfCommandException(msg);
		}
		// Kept in a field so writeHeader writes through the same stream the superclass uses.
		writer = result;
		return result;
	}
	
	/**
	 * Create the directory name for our output file
	 * @param workItem
	 * @return
	 */
	private String createDirectoryName(WorkItem workItem) {
		LOG.trace("createDirectoryName(WorkItem workItem)");
		
		StringBuilder path = new StringBuilder();
		// Produces <installDir>/<manufacturerId>/reports/tmp. DataTransporter later replaces the
		// tmp directory with transformed.
		path.append(ConfigurationManager.getInstallationDir());
		path.append(File.separator);
		path.append(workItem.getProperty("manufacturerId"));
		path.append(File.separator);
		path.append("reports");
		path.append(File.separator);
		path.append("tmp");
		return path.toString();		
	}
	
	/**
	 * Determine if the directory exists, if not then create it
	 * @param directoryName
	 */
	private void validateDirectory(String directoryName) {
		LOG.trace("validateDirectory(String directoryName)");
		if( FileUtilities.fileExists(directoryName)) {
			return;
		}
		FileUtilities.createDirectory(directoryName);
	}
	
	/**
	 * Create the fiel name for the output file
	 * 
	 * @param workItem
	 * @return
	 */
	private String createFileName(WorkItem workItem) {
		LOG.trace("createFileName(WorkItem workItem)");
		
		// For outlet id 123 the name is 123_ followed by the local time as MMddyyyy_HHmmss and
		// then .csv. Names differ only to the second.
		String name = workItem.getString(HP_LAR_INVWorkItemConstants.CSRA_OUTLET_ID) + "_";
		name += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
		name += ".csv";
		return name;
	}

	/**
	 * Write the header to the output file
	 */
	protected void writeHeader(WorkItem workItem) throws IOException {
		LOG.trace("writeHeader(workItem)");
		// The stored header is written unchanged and no line break is added here. A non-String
		// value throws ClassCastException.
		writer.write( (String) workItem.getProperty(HP_LAR_INVWorkItemConstants.OUTPUT_HEADERS_KEY) );
	}

	/** 
	 * No footer required for the CSRA upload process
	 */
	protected void writeFooter(WorkItem workItem) throws IOException {
		LOG.trace("writeFooter(workItem)");
	}	
}
