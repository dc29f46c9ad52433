/*
 * Writes a plugin's records as a comma-delimited CSV file. It extends CSVFileGenerator, takes its
 * header line from the work item and writes no footer. The UTF-8 file is placed under the
 * installation directory in <manufacturerId>/reports/tmp, and its path is stored on the work item
 * for later steps. execute sets mfgLog before delegating to the base class, because openWriter's
 * error path uses it. openWriter stores the writer in a field, so writeHeader writes into the same
 * stream and relies on openWriter having already run on this instance.
 */
package com.dravavik.dataconnect.plugins.hsm_pos.operations;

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

    private static final Logger LOG    = Logger.getLogger(FileGenerator.class);
    private Logger              mfgLog = null;
    private Writer              writer = null;

    public FileGenerator() {
        LOG.trace("FileGenerator()");
    }

    @Override
    protected String getDelimiter() {
        return ",";
    }

    @Override
    public void execute(WorkItem workItem) {
        LOG.trace("execute(WorkItem workItem)");
        // The work item must carry a Logger under "mfgLogger"; the debug call right after uses it
        // without a null check.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");
        super.execute(workItem);

    }

    protected Writer openWriter(WorkItem workItem) {
        LOG.trace("getWriter(WorkItem workItem)");

        // create the output directory and file name
        String directory = createDirectoryName(workItem);

        validateDirectory(directory);

        String fileName = directory + File.separator + createFileName(workItem);
        Writer fileWriter = null;

        try {
            // FileOutputStream creates the file or truncates an existing one of the same name.
            fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));

            // The same path is stored under two keys so later steps can find the file to send.
            workItem.setProperty(HSM_POSWorkItemConstants.FILE_TO_TRANSPORT, fileName);

            workItem.setProperty("infonow_file", fileName);
        } catch (IOException e) {
            String msg = "Unable to write a file to " + fileName + " " + e.getMessage();

            LOG.error(msg);
            mfgLog.error(msg);

            throw new ChainOfCommandException(msg);
        }
        // Kept for writeHeader, which writes to this field rather than receiving the writer.
        writer = fileWriter;
        return fileWriter;
    }

    /**
     * For a manufacturerId of "HSM_POS", this yields <installation dir>/HSM_POS/reports/tmp with
     * the platform separator.
     */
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

        // The directory is created only when the path does not already exist.
        if (FileUtilities.fileExists(directoryName)) {

            // directory exists
            return;
        }

        FileUtilities.createDirectory(directoryName);
    }

    private String createFileName(WorkItem workItem) {
        LOG.trace("createFileName(WorkItem workItem)");

        // <GS number>_<MMddyyyy_HHmmss>.csv
        String fileName = workItem.getString(HSM_POSWorkItemConstants.GS_NUMBER) + "_";

        // The pattern gives month, day and four-digit year, then 24-hour time, so names are unique
        // only to the second for a given GS number.
        SimpleDateFormat print = new SimpleDateFormat("MMddyyyy_HHmmss");

        fileName += print.format(new Date());

        // add the file extension to the file name
        fileName += ".csv";

        return fileName;
    }

    @Override
    protected void writeHeader(WorkItem workItem)
            throws IOException {
        LOG.trace("writeHeader(workItem)");

        // The header is stored as a String and written exactly as stored; this method adds no
        // delimiter or line break.
        Object header = workItem.getProperty(HSM_POSWorkItemConstants.OUTPUT_HEADERS_KEY);

        if (header == null) {
            throw new IOException("Error: property: " + HSM_POSWorkItemConstants.OUTPUT_HEADERS_KEY + " is not found!");
        }

        writer.write((String) header);
    }

    @Override
    protected void writeFooter(WorkItem workItem)
            throws IOException {
    	LOG.trace("writeFooter(workItem)");

    	// no footer is written
    }
}
