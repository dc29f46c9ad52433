package com.dravavik.dataconnect.plugins.apc_nam_pos.operations;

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
 * <p>Generates a tab delimited file to be uploaded.</p>
 */
public class FileGenerator extends CSVFileGenerator {

    /**
     * Reference to the logging instance.
     */
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);

    /**
     * This is set in execute from the work item, so execute must run before openWriter, whose
     * error path logs here.
     */
    private Logger mfgLog = null;

    /**
     * This is kept by openWriter so writeHeader can write to it, so the writer must be opened
     * before the header is written.
     */
    private Writer writer = null;

    /**
     * <p>Constructor</p>
     */
    public FileGenerator() {
        LOG.trace("FileGenerator()");
    } // End constructor.


    /**
     * Fields in the generated file are separated by tabs.
     */
    protected String getDelimiter() {
        // Tab is used even though the base class is a CSV generator and the file name ends in
        // ".csv".
        return "\t";
    }


    @Override
    public void execute(WorkItem workItem) {
    	LOG.trace("execute(WorkItem workItem)");
        // The work item must carry a Logger under "mfgLogger". If it is absent, the next line
        // fails.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");

        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");

        super.execute(workItem);
    } // End execute(WorkItem).


    /**
     * Opens a UTF-8 writer on the upload file and records its path in the work item.
     */
    protected Writer openWriter(WorkItem workItem) {
        LOG.trace("getWriter(WorkItem workItem)");

        String directory = createDirectoryName(workItem);

        // First, validate that the directory exists.
        validateDirectory(directory);

        // This builds <installation dir>/<manufacturerId>/reports/tmp/<GS
        // number>_MMddyyyy_HHmmss.csv.
        String fileName = directory + File.separator + createFileName(workItem);
        Writer retc;

        try { 
            // UTF-8 is set explicitly so the output does not depend on the platform default
            // charset.
            retc = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),"UTF-8")); 
            workItem.setProperty(APC_NAM_POSWorkItemConstants.FILE_TO_TRANSPORT,fileName);
            // Both keys hold the same full path for later operations in the chain.
            workItem.setProperty("infonow_file",fileName);
        } catch (IOException e) {
            String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
            LOG.error(msg); 
            mfgLog.error(msg);
            // The IOException is converted to the chain's exception type. Only its message is
            // carried over.
            throw new ChainOfCommandException(msg);
        }
        writer = retc;
        return retc;
    } // End openWriter(WorkItem).

    private String createDirectoryName(WorkItem workItem) {
    	LOG.trace("createDirectoryName(WorkItem workItem)");

        StringBuilder retc = new StringBuilder();

        // Get the root of the Data Connect installation directory.
        retc.append(ConfigurationManager.getInstallationDir());
        retc.append(File.separator);

        // Put this in THIS MANUFACTURER's registered directory.
        retc.append(workItem.getProperty("manufacturerId"));
        retc.append(File.separator);

        // Store it off with other reports.
        retc.append("reports");
        retc.append(File.separator);
        retc.append("tmp");

        return retc.toString();
    } // End createDirectoryName(WorkItem).


    private void validateDirectory(String directoryName) {
    	LOG.trace("validateDirectory(String directoryName)");

        // First, see if the directory exists.
        if (!FileUtilities.fileExists(directoryName)) {
            // It doesn't, so create the directory.
            FileUtilities.createDirectory(directoryName);
        }
    } // End validateDirectory(String).


    /**
     * <p>Generates the data file name.</p>
     *
     * @param workItem
     *     Contains the parameters needed for this operation.
     */
    private String createFileName(WorkItem workItem) {
    	LOG.trace("createFileName(WorkItem workItem)");

        String retc = workItem.getString(APC_NAM_POSWorkItemConstants.GS_NUMBER) + "_";
        // Names only have one-second resolution. Two runs for the same GS number within one second
        // give the same name, and FileOutputStream truncates the earlier file.
        retc += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        retc += ".csv";

        return retc;
    } // End createFileName(WorkItem).

    protected void writeHeader(WorkItem workItem) throws IOException {
        
        LOG.trace("writeHeader(workItem)");
        // A missing header property stops generation. The value must be a String, and no line
        // separator is added here.
        Object header = workItem.getProperty(APC_NAM_POSWorkItemConstants.OUTPUT_HEADERS_KEY);
        if (header == null) {
            throw new IOException("Error: property: " + APC_NAM_POSWorkItemConstants.OUTPUT_HEADERS_KEY +" is not found!" );
        } else {
            writer.write((String)header);
        }
    } // End writeHeader(WorkItem).

    /**
     * No footer is written.
     */
    protected void writeFooter(WorkItem workItem) throws IOException {
        LOG.trace("writeFooter(workItem)");
    }

}
