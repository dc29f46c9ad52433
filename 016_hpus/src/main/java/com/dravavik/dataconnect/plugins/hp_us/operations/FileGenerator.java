/*
 * Writes the CSV file that is later uploaded to CSRA, building on CSVFileGenerator, which drives
 * the writing. execute only picks up the manufacturer logger from the work item and then hands off
 * to the superclass. openWriter creates the output under this manufacturer's reports/tmp folder in
 * the installation directory, records the path in the work item for the transport step, and keeps
 * the writer in a field so writeHeader can use it. writeFooter writes nothing.
 */
package com.dravavik.dataconnect.plugins.hp_us.operations;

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
    /**
     * Set only by openWriter; writeHeader writes through it, so the header can only be written
     * after openWriter has run on this instance.
     */
    private Writer writer = null;
    
	public FileGenerator() {
	    LOG.trace("FileGenerator()");
	}
	
	public void execute(WorkItem workItem) {
	    LOG.trace("execute(WorkItem workItem)");
	    // Must be set before super.execute, since openWriter logs IO failures to it.
	    mfgLog = (Logger)workItem.getProperty("mfgLogger");
	    mfgLog.debug("Generating File For upload to CSRA");
	    mfgLog.debug("--------------------------------------------------------------------------------");
	    super.execute(workItem);
	}
	
	protected Writer openWriter(WorkItem workItem) {
	    LOG.trace("getWriter(WorkItem workItem)");
	    String directory = createDirectoryName(workItem);
	    validateDirectory(directory);
	    String fileName = directory + File.separator + createFileName(workItem);
	    Writer result;
        try {
            result = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            // Recorded only once the stream has opened; DataTransporter.cleanUp reads this path to
            // move the file after upload.
            workItem.setProperty(HP_USWorkItemConstants.FILE_TO_TRANSPORT, fileName);
        } catch (IOException e) {
            String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            throw new ChainOfCommandException(msg);
        }
        writer = result;
        return result;
	}
	
    private String createDirectoryName(WorkItem workItem) {
        LOG.trace("createDirectoryName(WorkItem workItem)");
        StringBuilder result = new StringBuilder();
        result.append(ConfigurationManager.getInstallationDir());
        result.append(File.separator);
        result.append(workItem.getProperty("manufacturerId"));
        result.append(File.separator);
        result.append("reports");
        result.append(File.separator);
        result.append("tmp");
        // For example installDir/HP_US/reports/tmp when the work item's manufacturerId is HP_US;
        // validateDirectory creates it if it is missing.
        return result.toString();
    }
    
    private void validateDirectory(String directoryName) {
        LOG.trace("validateDirectory(String directoryName)");
        if(FileUtilities.fileExists(directoryName)) {
            return;
        }
        FileUtilities.createDirectory(directoryName);
    }

    private String createFileName(WorkItem workItem) {
        LOG.trace("createFileName(WorkItem workItem)");
        String result = workItem.getString(HP_USWorkItemConstants.CSRA_OUTLET_ID) + "_";
        // Yields names such as <outletId>_MMddyyyy_HHmmss.csv, on a 24-hour clock, with the
        // timestamp taken to the second.
        result += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        result += ".csv";
        return result;
    }
    
    protected void writeHeader(WorkItem workItem) throws IOException {
        LOG.trace("writeHeader(workItem)");
        // The stored header text is written exactly as it is; this method adds no line separator.
        writer.write((String)workItem.getProperty(HP_USWorkItemConstants.OUTPUT_HEADERS_KEY));
    }
    
    protected void writeFooter(WorkItem workItem) throws IOException {
        LOG.trace("writeFooter(workItem)");
        // NoOp
    }
    
}
