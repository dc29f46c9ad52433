package com.dravavik.dataconnect.plugins.hp_can.operations;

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
 * Creates a UTF-8 encoded CSV file suitable for upload to CSRA.
 *
 */
public class FileGenerator extends CSVFileGenerator {
  private static final Logger LOG = Logger.getLogger(FileGenerator.class);
  
  private Logger mfgLog = null;
  
  private Writer writer = null;
  
  public FileGenerator() {
    super();
    LOG.trace("FileGenerator()");
  }

  public void execute(WorkItem workItem) {
    LOG.trace("execute(WorkItem workItem)");      
    
    
    mfgLog = (Logger) workItem.getProperty("mfgLogger");
    mfgLog.debug("Generating File For upload to CSRA");
    mfgLog.debug("--------------------------------------------------------------------------------");
    
    // mfgLog must be set before super.execute, because the openWriter failure path writes to it.
    super.execute(workItem);
  }
 
  
 /**
  * Sets up the Writer for the file to be generated.
  * 
  * Overrides the CSVFileGenerator version in order to set workItem property to
  * the correct file to transport.
  */
  protected Writer openWriter(WorkItem workItem) {
    LOG.trace("getWriter(WorkItem workItem)");
    
    String directory = createDirectoryName(workItem);
    validateDirectory(directory);
    String fileName = directory + File.separator + createFileName(workItem);
    
    Writer retc;
    try {
      retc = new BufferedWriter( 
              new OutputStreamWriter(
                new FileOutputStream(fileName),"UTF-8"));      
      // Set only once the stream opens; DataTransporter reads this key to send the file and to
      // move it afterwards.
      workItem.setProperty(HP_CANWorkItemConstants.FILE_TO_TRANSPORT, fileName);
    } catch (IOException e) {
      String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
      LOG.error(msg);
      mfgLog.error(msg);
      throw new ChainOfCommandException(msg);
    }
    
    // Kept so writeHeader writes to the same stream the superclass was given.
    writer = retc;
    return retc;
  }
  
 /**
  * Builds the directory name <installation-dir>/<manufacturer>/reports/tmp
  * During cleanup, the file will be renamed based on whether the transfer was successful. 
  * 
  * @param workItem
  * @return directory name for the file to be transported
  */
  private  String createDirectoryName(WorkItem workItem) {
    LOG.trace("createDirectoryName(WorkItem workItem)");
    
    StringBuilder retc = new StringBuilder();
    retc.append(ConfigurationManager.getInstallationDir());
    retc.append(File.separator);
    // A missing manufacturer id becomes the text "null" in the path.
    retc.append(workItem.getProperty("manufacturerId"));
    retc.append(File.separator);
    retc.append("reports");
    retc.append(File.separator);
    retc.append("tmp");
    
    return retc.toString();
  }
  
 /**
  * Validate the provided directory and create it if it is necessary.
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
  * Calculate the file name based on the following format:
  *  
  *  outletId_MMddyyyy_HHmmss.csv
  *  
  * @param workItem
  * @return file name for the file to be transported
  */
  private String createFileName(WorkItem workItem) {
    LOG.trace("createFileName(WorkItem workItem)");
    
    String retc = workItem.getString(HP_CANWorkItemConstants.CSRA_OUTLET_ID) + "_";
   
    // Names are unique only to the second; a second file for the same outlet within one second
    // replaces the first, since FileOutputStream overwrites.
    retc += (new SimpleDateFormat("MMddyyyy_HHmmss")).format(new Date());
    retc += ".csv";
    return retc;
  }
  
  protected void writeHeader(WorkItem workItem) throws IOException{
    LOG.trace("writeHeader(workItem)");
    // The configured header is written as-is, with nothing appended here; a value that is not a
    // String throws ClassCastException.
    writer.write( (String) workItem.getProperty(HP_CANWorkItemConstants.OUTPUT_HEADERS_KEY) );
  }
  /**
   * The output has no footer.
   */
  protected void writeFooter(WorkItem workItem) throws IOException{
    LOG.trace("writeFooter(workItem)");
  }
}
