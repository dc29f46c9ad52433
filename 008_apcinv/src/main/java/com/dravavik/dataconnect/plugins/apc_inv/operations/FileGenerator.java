package com.dravavik.dataconnect.plugins.apc_inv.operations;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.operation.CSVFileGenerator;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Writes data to a tab separated file which is sent to InfoNow.
 */
public class FileGenerator extends CSVFileGenerator {
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);
    /**
     * mfgLog is assigned in execute, and openWriter uses it on errors. writer is kept so that
     * writeHeader writes to the file openWriter opened.
     */
    private Logger mfgLog = null;
    private Writer writer = null;
    
    /**
     * Constructor
     */
    public FileGenerator() {
      LOG.trace("FileGenerator()");
    }
    
    protected String getDelimiter() {
        // Tab-separated output, even though the class extends CSVFileGenerator.
        return "\t";
    }
    
    public void execute(WorkItem workItem) {
        LOG.trace("execute(WorkItem workItem)");
        // This must come before super.execute, since the writer methods log through mfgLog. The
        // property must hold a log4j Logger under "mfgLogger".
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");
        super.execute(workItem);
    }
    
    /**
     * Get the writer that data will be written to
     * @param workItem The work item 
     * @return The Writer that data will be written to
     */
    protected Writer openWriter(WorkItem workItem) {
      LOG.trace("getWriter(WorkItem workItem)");
      // Create the directory to write to (create if it doesn't already exist)
      String dirName = createDirectoryName(workItem);
      // The directory must exist before FileOutputStream runs, or the open fails.
      validateDirectory(dirName);

      // Build a name for the file generated
      String fileName = dirName + File.separator + createFileName(workItem);
      Writer fileWriter;
      // Open the file for writing
      try {
        OutputStream file = new FileOutputStream(fileName);
        // UTF-8 is set explicitly instead of the platform default encoding.
        fileWriter = new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));  
        // Both keys are set only after the file opened successfully, and both hold the full path.
        workItem.setProperty(APC_INVWorkItemConstants.FILE_TO_TRANSPORT, fileName);
        workItem.setProperty("infonow_file", fileName);
      } catch (IOException e) {
        String errorMsg = "Unable to write a file to " + fileName + " " + e.getMessage();
        LOG.error(errorMsg);
        mfgLog.error(errorMsg);
        // Any IOException, including a missing directory or denied permission, becomes a
        // ChainOfCommandException.
        throw new ChainOfCommandException(errorMsg);  
      }
      writer = fileWriter;
      return fileWriter;
    }
    
    /**
     * Create the name of the directory that generated files will be written to
     * @param workItem The work item
     * @return - The name of the directory that generated files will be written to
     */
    private String createDirectoryName(WorkItem workItem) {
      LOG.trace("createDirectoryName(WorkItem workItem)");
      // Build the directory name to write the file to.
      StringBuilder directoryName = new StringBuilder();
      // Gives <installDir>/<manufacturerId>/reports/tmp, built with the platform separator.
      directoryName.append(ConfigurationManager.getInstallationDir());
      directoryName.append(File.separator);
      directoryName.append(workItem.getProperty("manufacturerId"));
      directoryName.append(File.separator);
      directoryName.append("reports");
      directoryName.append(File.separator);
      directoryName.append("tmp");

      return directoryName.toString();      
    }
    
    /**
     * Validate the provided directory exists and create it if it doesn't
     * @param directoryName The name of the directory that must exist
     */
    private void validateDirectory(String directoryName) {
      LOG.trace("validateDirectory(String directoryName)");
      // Does the directory to save the file to exist?
      if (FileUtilities.fileExists(directoryName)) {
        // Yes, do nothing
      } else {
        // No, create the directory
        FileUtilities.createDirectory(directoryName);        
      }      
    }    
    
    /**
     * Create a name for the generated file.
     * @return A name for the generated file
     */
    private String createFileName(WorkItem workItem) {
      LOG.trace("createFileName(WorkItem workItem)");
      String fileName = workItem.getString(APC_INVWorkItemConstants.GS_NUMBER) + "_";
      // For GS number 42 the name is 42_MMddyyyy_HHmmss.csv. The time has one-second resolution,
      // so a same-second run with the same GS number reuses the name, and FileOutputStream
      // truncates the existing file.
      fileName += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
      fileName += ".csv";
      
      return fileName;      
    }    
    
    /**
     * @see com.dravavik.dataconnect.operation.CSVFileGenerator#writeHeader(com.dravavik.dataconnect.operation.WorkItem)
     */
    protected void writeHeader(WorkItem workItem) throws IOException {
        LOG.trace("writeHeader(workItem)");
        // The header string is written as-is. No delimiter or line terminator is added here.
        writer.write((String)workItem.getProperty(APC_INVWorkItemConstants.OUTPUT_HEADERS_KEY));
    }
    
    /**
     * @see com.dravavik.dataconnect.operation.CSVFileGenerator#writeFooter(com.dravavik.dataconnect.operation.WorkItem)
     */
    protected void writeFooter(WorkItem workItem) throws IOException {
        // No footer is written.
        LOG.trace("writeFooter(workItem)");
    }
}
