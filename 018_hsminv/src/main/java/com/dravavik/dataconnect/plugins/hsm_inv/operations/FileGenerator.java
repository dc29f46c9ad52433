/*
 * Produces the comma-delimited HSM_INV upload file by extending CSVFileGenerator. execute takes
 * the manufacturer logger from the work item and then delegates to the base class, while the
 * overridden hooks supply the delimiter, open the output file, write the header and write no
 * footer. openWriter stores the writer in an instance field that writeHeader writes to, so
 * openWriter must run on this instance before writeHeader. The chosen path is recorded on the work
 * item under two property keys for later steps.
 */
package com.dravavik.dataconnect.plugins.hsm_inv.operations;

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

    private Logger mfgLog = null;
    private Writer writer = null;

    public FileGenerator(){
    	LOG.trace("FileGenerator()");
    }

    protected String getDelimiter(){
    	return ",";
    }
    
    @Override
    public void execute(WorkItem workItem){
    	LOG.trace("execute(WorkItem workItem)");
    	// The work item must carry a Logger under "mfgLogger". It is kept in a field because
    	// openWriter also reports errors to it, so execute has to run before openWriter.
    	mfgLog = (Logger)workItem.getProperty("mfgLogger");
    	mfgLog.debug("Generating File For upload");
    	mfgLog.debug("--------------------------------------------------------------------------------");
    	super.execute(workItem);
    }
            
    
    protected Writer openWriter(WorkItem workItem){
    	LOG.trace("getWriter(WorkItem workItem)");
    	String directory = createDirectoryName(workItem);
    	validateDirectory(directory);
        // Example: with GS_NUMBER "G1" the path is
        // <installDir>/<manufacturerId>/reports/tmp/G1_MMddyyyy_HHmmss.csv, with the pattern
        // filled in from the current time.
        String fileName = directory + File.separator + createFileName(workItem);
        Writer newWriter;
        try {
            // The explicit UTF-8 charset keeps the file's encoding independent of the platform
            // default.
            newWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            // The path is stored only after the file has opened, so a failure leaves both
            // properties unset.
            workItem.setProperty(HSM_INVWorkItemConstants.FILE_TO_TRANSPORT, fileName);
            workItem.setProperty("infonow_file", fileName);
        } catch (IOException e) {
        	String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
			LOG.error(msg);
			mfgLog.error(msg);
			// Only the message is passed on; the IOException itself is not attached as a cause.
			throw new ChainOfCommandException(msg);
        }
        this.writer = newWriter;
        return newWriter;
    }
 
    private String createDirectoryName(WorkItem workItem){
    	LOG.trace("createDirectoryName(WorkItem workItem)");
    	StringBuilder directory = new StringBuilder();
    	directory.append(ConfigurationManager.getInstallationDir());
    	directory.append(File.separator);
    	// A missing id is written as "null". The result is, for example,
    	// <installDir>/HSM_INV/reports/tmp.
    	directory.append(workItem.getProperty("manufacturerId"));
    	directory.append(File.separator);
    	directory.append("reports");
    	directory.append(File.separator);
    	directory.append("tmp");
    	return directory.toString();
    }
    
    private void validateDirectory(String directoryName){
    	LOG.trace("validateDirectory(String directoryName)");
		if(FileUtilities.fileExists(directoryName) ){
            // directory exists, you are good!
            return;
        }
        FileUtilities.createDirectory(directoryName);
    }
    
    private String createFileName(WorkItem workItem){
    	LOG.trace("createFileName(WorkItem workItem)");
    	String fileName = workItem.getString(HSM_INVWorkItemConstants.GS_NUMBER) + "_";
    	fileName += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        fileName += ".csv";
    	return fileName;
    }
        
    protected void writeHeader(WorkItem workItem) throws IOException {
    	LOG.trace("writeHeader(workItem)");
    	Object header = workItem.getProperty(HSM_INVWorkItemConstants.OUTPUT_HEADERS_KEY);
        // A missing header property is reported as an IOException.
        if (null == header) {
            throw new IOException("Error: property: " + HSM_INVWorkItemConstants.OUTPUT_HEADERS_KEY + " is not found!");
        }
        // The value is cast to String and written as it is. Nothing is appended here, so any
        // delimiters or line break must already be part of the value.
        this.writer.write((String) header);
    }

    protected void writeFooter(WorkItem workItem) throws IOException {
    	LOG.trace("writeFooter(workItem)");
    	// No Op - There is no footer on this file type
    }

}
