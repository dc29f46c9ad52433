package com.dravavik.dataconnect.plugins.apc_lam_pos.operations;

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
 * Writes tab-delimited output to a timestamped file and records its path on the work item.
 */
public class FileGenerator extends CSVFileGenerator {

 private final static Logger LOG = Logger.getLogger(FileGenerator.class);

  private Logger mfgLog = null;
  private Writer writer = null;
  
  public FileGenerator() {
	LOG.trace("FileGenerator()");
  }

  protected String getDelimiter() {
	return"\t";
  }
  
  @Override
  public void execute(WorkItem workItem) {
	LOG.trace("execute(WorkItem workItem)");
	// The work item must carry a Logger under "mfgLogger" before this runs, otherwise the next
	// line throws NullPointerException.
	this.mfgLog = (Logger) workItem.getProperty("mfgLogger");
	mfgLog.debug("Generating File For upload");
	mfgLog.debug("--------------------------------------------------------------------------------");
	super.execute(workItem);
  }

  protected Writer openWriter(WorkItem workItem) {
	LOG.trace("getWriter(WorkItem workItem)");
	String directory = createDirectoryName(workItem);
	// The directory is created if it is absent, before the file inside it is opened.
	validateDirectory(directory);
	String fileName = directory + File.separator + 
	createFileName(workItem);
	Writer result;
	try {
	  // The encoding is fixed to UTF-8 rather than left to the platform default.
	  result = new BufferedWriter(new OutputStreamWriter(
	  new FileOutputStream(fileName), "UTF-8"));
	  // The path is stored under two keys so later operations in the chain can locate the file.
	  workItem.setProperty(
	  APC_LAM_POSWorkItemConstants.FILE_TO_TRANSPORT, fileName);
	  workItem.setProperty("infonow_file", fileName);
	} catch (IOException e) {
	  String msg = "Unable to write a file to " + fileName + " "
	  + e.getMessage();
	  LOG.error(msg);
	  mfgLog.error(msg);
	  throw new ChainOfCommandException(msg);
	}
	// This is kept so writeHeader writes to the same stream the superclass uses.
	this.writer = result;
	return result;
  }

  /**
   * Create the name of the directory where the files containing data to be
   * uploaded should be placed.
   * 
   * @param workItem
   * @return
   */
  private String createDirectoryName(WorkItem workItem) {
	LOG.trace("createDirectoryName(WorkItem workItem)");
	StringBuilder path = new StringBuilder();
	path.append(ConfigurationManager.getInstallationDir());
	path.append(File.separator);
	path.append(workItem.getProperty("manufacturerId"));
	path.append(File.separator);
	// For example, <installDir>/APC_LAM_POS/reports/tmp.
	path.append("reports").append(File.separator).append("tmp"); 
	return path.toString();
  }

  /**
   * Validate that the given directory exists. If necessary, this
   * directory will be created.
   * 
   * @param directoryName
   */
  private void validateDirectory(String directoryName) {
	LOG.trace("validateDirectory(String directoryName)");
	if (FileUtilities.fileExists(directoryName)) {
	  return;
	}
	FileUtilities.createDirectory(directoryName);
  }

  /**
   * Create a file name for the file to be uploaded. The filename consists of
   * the GS number followed by an underscore and the current date and time
   * (formatted MMddyyyy_HHmmss) followed by the extension ".csv".
   * 
   * @param workItem
   * @return
   */
  private String createFileName(WorkItem workItem) {
	LOG.trace("createFileName(WorkItem workItem)");
	String fileName = workItem.getString(APC_LAM_POSWorkItemConstants.GS_NUMBER) + "_";
	// With GS_NUMBER 123 this gives 123_MMddyyyy_HHmmss.csv. Two runs in the same second with the
	// same GS number produce the same name, and FileOutputStream truncates the existing file.
	fileName += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
	fileName += ".csv";
	return fileName;
  }

  @Override
  protected void writeHeader(WorkItem workItem) throws IOException {
	LOG.trace("writeHeader(workItem)");
    // The header text is written exactly as stored in the work item property.
    writer.write((String) workItem.getProperty(
		APC_LAM_POSWorkItemConstants.OUTPUT_HEADERS_KEY));
  }

  /**
   * No footer required
   */
  
  @Override
  protected void writeFooter(WorkItem workItem) throws IOException {
	LOG.trace("writeFooter(workItem)");
	
  }
  
}
