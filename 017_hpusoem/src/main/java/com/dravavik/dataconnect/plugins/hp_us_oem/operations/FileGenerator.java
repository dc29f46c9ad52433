package com.dravavik.dataconnect.plugins.hp_us_oem.operations;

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
 * Writes the upload file for CSRA as UTF-8 CSV into <installation
 * dir>/<manufacturerId>/reports/tmp and records its path for DataTransporter.
 */
public class FileGenerator extends CSVFileGenerator {

    private static final Logger LOG = Logger.getLogger(FileGenerator.class);

    private Logger mfgLog = null;

    private Writer writer = null;

    public FileGenerator() {
        super();
        LOG.trace("FileGenerator()");
    }

    /**
     * @see com.dravavik.dataconnect.operation.CSVFileGenerator#execute(com.dravavik.dataconnect.operation.WorkItem)
     */
    @Override
    public void execute(final WorkItem workItem) {
        LOG.trace("execute(WorkItem workItem)");
        // Must be set before super.execute, since openWriter logs failures through mfgLog.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload to CSRA");
        mfgLog.debug("--------------------------------------------------------------------------------");
        super.execute(workItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Writer openWriter(final WorkItem workItem) {
        LOG.trace("getWriter(WorkItem workItem)");

        // Create the directory name
        final String directory = createDirectoryName(workItem);

        // Make sure that the directory exists
        validateDirectory(directory);

        // create the fileName
        final String fileName = directory + File.separator + createFileName(workItem);

        Writer newWriter;
        try {
            newWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            // DataTransporter reads this key to find the file to move. It is set only once the
            // file has been opened.
            workItem.setProperty(HP_US_OEMWorkItemConstants.FILE_TO_TRANSPORT, fileName);
        } catch (IOException e) {
            final String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            throw new ChainOfCommandException(msg);
        }
        // Kept so that writeHeader, which receives no writer, writes to the same stream.
        writer = newWriter;
        return newWriter;
    }

    /**
     * This method creates the directory location where the outgoing file is written.
     * 
     * @param workItem
     * @return
     */
    private String createDirectoryName(final WorkItem workItem) {
        LOG.trace("createDirectoryName(WorkItem workItem)");
        final StringBuilder builder = new StringBuilder();
        builder.append(ConfigurationManager.getInstallationDir());
        builder.append(File.separator);
        builder.append(workItem.getProperty("manufacturerId"));
        builder.append(File.separator);
        builder.append("reports");
        builder.append(File.separator);
        builder.append("tmp");
        return builder.toString();
    }

    /**
     * This method checks to see if the directory exists and creates it if it does not.
     * 
     * @param directoryName
     */
    private void validateDirectory(final String directoryName) {
        LOG.trace("validateDirectory(String directoryName)");
        if (FileUtilities.fileExists(directoryName)) {
            return;
        }
        FileUtilities.createDirectory(directoryName);
    }

    /**
     * This method generates the filename that will be used for the outgoing file.
     * 
     * @param workItem
     * @return
     */
    private String createFileName(final WorkItem workItem) {
        LOG.trace("createFileName(WorkItem workItem)");
        // Outlet id, then MMddyyyy_HHmmss, then .csv. Names are unique only to the second, and
        // renameFile relies on the dot before csv.
        String fileName = workItem.getString(HP_US_OEMWorkItemConstants.CSRA_OUTLET_ID) + "_";
        fileName += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        fileName += ".csv";
        return fileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeHeader(final WorkItem workItem) throws IOException {
        LOG.trace("writeHeader(workItem)");
        // The header is written verbatim, with no line ending added here.
        writer.write((String) workItem.getProperty(HP_US_OEMWorkItemConstants.OUTPUT_HEADERS_KEY));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeFooter(final WorkItem workItem) throws IOException {
        LOG.trace("writeFooter(workItem)");

    }

}
