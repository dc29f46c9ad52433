/*
 * Writes an upload file for a work item under the plugin's reports/tmp directory by overriding the
 * hooks of CSVFileGenerator. execute takes the per-manufacturer logger from the work item, then
 * passes control to the parent's execute. openWriter builds the directory and creates it if it is
 * absent. It then opens a UTF-8 buffered writer named from the partner identifier and a timestamp,
 * and records the file path on the work item under two keys. writeHeader needs openWriter to have
 * stored the writer first, and openWriter's error path needs execute to have set the logger.
 */
package com.dravavik.dataconnect.plugins.infoprint_inv.operations;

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

public class FileGenerator extends CSVFileGenerator{

	/**
	 * The <code>Logger</code> for this class.
	 */
	private static final Logger LOG = Logger.getLogger(FileGenerator.class);

	private static final String INFOPRINT_DIR = "INFOPRINT";

	/**
	 * Assigned in execute from the work item's mfgLogger property and null until then.
	 */
	private Logger mfgLog = null;

	/**
	 * Assigned by openWriter and written through by writeHeader, so it is null until openWriter
	 * succeeds.
	 */
	private Writer writer = null; 

	public FileGenerator() {
		LOG.trace("FileGenerator()");
	}

	/**
	 * A tab replaces the comma as the delimiter, even though the file name ends in .csv.
	 */
	protected String getDelimiter(){
		return "\t";
	}

	public void execute(WorkItem workItem) {
		
		LOG.trace("execute(WorkItem workItem)");
		// The cast expects a log4j Logger; if the property is absent, the next line throws a
		// NullPointerException.
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Generating File For upload");
		mfgLog.debug("--------------------------------------------------------------------------------");


		super.execute(workItem);
	}


	/**
	 * this is where the writer should be initialized
	 */
	protected Writer openWriter(WorkItem workItem){
		
		LOG.trace("getWriter(WorkItem workItem)");
		String directory = createDirectoryName(workItem);
		validateDirectory(directory);

		String fileName = directory + File.separator + createFileName(workItem);
		Writer result;
		try {
			result = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8") );
			// Both keys are set only after the stream has opened, and both hold the same path.
			workItem.setProperty(INFOPRINT_INVWorkItemConstants.FILE_TO_TRANSPORT, fileName);
			workItem.setProperty("infonow_file", fileName);
		} 
		catch (IOException e){
			String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
			LOG.error(msg);
			mfgLog.error(msg);
			// Only the IOException's message is carried over; the cause itself is not attached.
			throw new ChainOfCommandException(msg);
		} 

		writer = result;
		return result;
	}

	/**
	 * @return the temporary reports directory for this manufacturer
	 */
	private String createDirectoryName(WorkItem workItem) {
		LOG.trace("createDirectoryName(WorkItem workItem)");

		// For example, installation dir /opt/dc and manufacturerId INFOPRINT_INV give
		// /opt/dc/INFOPRINT_INV/reports/tmp on Unix; a missing manufacturerId appends the text
		// null.
		StringBuilder directoryName = new StringBuilder();
		directoryName.append(ConfigurationManager.getInstallationDir());
		directoryName.append(File.separator);
		directoryName.append(workItem.getProperty("manufacturerId")); // the name of the plugin
		directoryName.append(File.separator);
		directoryName.append("reports");
		directoryName.append(File.separator);
		directoryName.append("tmp");

		return directoryName.toString();
	}


	private void validateDirectory(String directoryName)
	{
		LOG.trace("validateDirectory(String directoryName)");

		// PRECONDITION: directoryName must not be null
		if (FileUtilities.fileExists(directoryName)) {
			return;
		}
		FileUtilities.createDirectory(directoryName);
	}


	/**
	 * Builds the output file name from the partner identifier and the current time.
	 */
	private String createFileName(WorkItem workItem) {
		LOG.trace("createFileName(WorkItem workItem)");

		String fileName = workItem.getString(INFOPRINT_INVWorkItemConstants.PARTNER_IDENTIFIER) + "_";
		// For partner P1 this gives P1_MMddyyyy_HHmmss.csv, for example P1_01152023_093005.csv;
		// two files for one partner within the same second get the same name, and the second
		// FileOutputStream overwrites the first.
		fileName = fileName + (new SimpleDateFormat("MMddyyyy_HHmmss")).format(new Date() );
		fileName = fileName + ".csv";
		return fileName;
	}

	/**
	 * write the header to the output file
	 */
	protected void writeHeader(WorkItem workItem) throws IOException{
		LOG.trace("writeHeader(workItem)");
		Object header = workItem.getProperty(INFOPRINT_INVWorkItemConstants.OUTPUT_HEADERS_KEY);
		
		if (header == null){
			throw new IOException("Error: property: " + INFOPRINT_INVWorkItemConstants.OUTPUT_HEADERS_KEY+ " is not found!");
		}
		// The header string is written exactly as stored, with no line separator added here.
		writer.write((String)header);
	}

	protected void writeFooter(WorkItem workItem) throws IOException{
		LOG.trace("writeFooter(workItem)");
		//nothing to do
	}
}
