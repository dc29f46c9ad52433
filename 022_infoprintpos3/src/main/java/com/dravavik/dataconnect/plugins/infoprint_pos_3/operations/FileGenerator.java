/*
 * Writes the manufacturer's upload file as one step of the operation chain. execute takes the
 * per-run logger from the work item and then delegates to CSVFileGenerator. openWriter builds the
 * path installation dir/manufacturerId/reports/tmp/file, creates the directory when it is missing,
 * opens a UTF-8 writer and records the path in the work item for later steps. writeHeader writes a
 * preformatted header string through that same writer, so the mfgLog and writer fields carry state
 * from execute and openWriter into the later calls.
 */
package com.dravavik.dataconnect.plugins.infoprint_pos_3.operations;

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

public class FileGenerator extends CSVFileGenerator {
	private static final Logger LOG = Logger.getLogger(FileGenerator.class);
	private static final String INFOPRINT_DIR = "INFOPRINT";
	private Logger mfgLog = null;	
	private Writer writer = null;	
	
	public FileGenerator() {
		LOG.trace("FileGenerator()");
	}
	
	/**
	 * Overrides the base delimiter with a single tab character, even though the generated name
	 * ends in ".csv".
	 */
	protected String getDelimiter() {	    
		return "\t";
	}
	
	
	@Override
	public void execute(WorkItem workItem){
		LOG.trace("execute(WorkItem workItem)");
		
		// The work item must carry a Logger under "mfgLogger"; it is kept in a field because the
		// error path of openWriter writes to it, so execute has to run first.
		mfgLog = (Logger)workItem.getProperty("mfgLogger");
		mfgLog.debug("Generating File For upload");
		mfgLog.debug("--------------------------------------------------------------------------------");			
		
		super.execute(workItem);			
	}
		
	/**
	 * Return the BufferedWriter which will be used to write the
	 * output files.
	 * 
	 * @param workItem
	 * @return Writer to be used
	 */
	protected Writer openWriter(WorkItem workItem) {
		LOG.trace("getWriter(WorkItem workItem)");
	
		// With installation dir "/opt/dc" and manufacturerId "INFOPRINT_POS_3", the Unix path
		// becomes "/opt/dc/INFOPRINT_POS_3/reports/tmp".
		String directory = createDirectoryName(workItem);
		validateDirectory(directory);
		String fileName = directory + File.separator
				+ createFileName(workItem);
	
		Writer newWriter = null;
		try {
			// FileOutputStream creates the file or truncates an existing one, so a second file for
			// the same partner within the same second overwrites the first.
			newWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName), "UTF-8"));
			
			// Make the name of the file available to the transport operation
			workItem.setProperty(INFOPRINT_POS_3WorkItemConstants.FILE_TO_TRANSPORT,
					fileName);
			
			// Stores the same path under a second key, alongside FILE_TO_TRANSPORT.
			workItem.setProperty("infonow_file", fileName);
		} catch (IOException e) {
			String msg = "Unable to write a file to " + fileName + " "
					+ e.getMessage();
			LOG.error(msg);
			mfgLog.error(msg);
			// The IOException is reduced to its message; its cause is not chained onto the new
			// exception.
			throw new ChainOfCommandException(msg);
		}
	
		// Kept in a field because writeHeader writes through it, so openWriter must be called
		// before writeHeader.
		this.writer = newWriter;
		return newWriter;
	}

	
	  private String createDirectoryName(WorkItem workItem) {
			LOG.trace("createDirectoryName(WorkItem workItem)");
			
			StringBuilder path = new StringBuilder();
			
			path.append(ConfigurationManager.getInstallationDir());
			path.append(File.separator);
			path.append(workItem.getProperty("manufacturerId"));
			path.append(File.separator);
			path.append("reports");
			path.append(File.separator);
			path.append("tmp");
			
			return path.toString();
		}

  private void validateDirectory(String directoryName) {
		LOG.trace("validateDirectory(String directoryName)");
		
		// createDirectory is called only when the path does not already exist.
		if(FileUtilities.fileExists(directoryName)){
			return;
		}else{
			FileUtilities.createDirectory(directoryName);
		}	
	}
  private String createFileName(WorkItem workItem)
  {
	  LOG.trace("createFileName(WorkItem workItem)");
	  
	  // File name: <partner identifier>_MMddyyyy_HHmmss.csv
	  String fileName=workItem.getString(INFOPRINT_POS_3WorkItemConstants.PARTNER_IDENTIFIER)+"_";
	  // A partner identifier "ABC" gives "ABC_", then eight date digits, an underscore and six
	  // time digits from the current clock; a null identifier becomes "null_" through string
	  // concatenation.
	  fileName=fileName+new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
	  
	  fileName = fileName + ".csv";
	  
	  return fileName;
  }
  
  protected void writeHeader(WorkItem workItem) throws IOException
	{
		LOG.trace("writeHeader(workItem)");
	
		// The property must hold a String; it is written verbatim, and this method adds no line
		// ending.
		Object header= workItem.getProperty(INFOPRINT_POS_3WorkItemConstants.OUTPUT_HEADERS_KEY);
		if(header==null)
		{
			throw new IOException("Error: property: "+INFOPRINT_POS_3WorkItemConstants.OUTPUT_HEADERS_KEY+" is not found!");
		}
		
		writer.write((String)header);
	
	}
	  
	/**
	 * Writes no footer, only a trace entry.
	 */
	protected void writeFooter(WorkItem workItem) throws IOException
	{
		LOG.trace("writeFooter(workItem)");
	}	
}
