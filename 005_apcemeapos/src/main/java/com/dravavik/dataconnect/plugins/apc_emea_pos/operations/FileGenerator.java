package com.dravavik.dataconnect.plugins.apc_emea_pos.operations;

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
 * FileGenerator creates the tab-delimited data file for upload.
 */
public class FileGenerator extends CSVFileGenerator {

    // CLASS VARS //
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);

    // INSTANCE VARS //
    private Logger mfgLog = null;
    /**
     * Kept so writeHeader writes to the stream returned by openWriter; writeHeader therefore
     * depends on openWriter having run first.
     */
    private Writer writer = null;

    /**
     * Default Constructor.
     */
    public FileGenerator() {
        LOG.trace("FileGenerator()");
    }

    @Override
    protected String getDelimiter() {
        // Tab-delimited output, even though the file name ends in ".csv".
        return "\t";
    }

    @Override
    public void execute(final WorkItem workItem) {
        LOG.trace("execute(WorkItem workItem)");

        // The work item must carry "mfgLogger" before execute runs. It is used here and on the
        // openWriter error path.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");

        super.execute(workItem);
    }


    // BEGIN - IMPLEMENTATION - CSVFileGenerator //
    /**
     * Creates a Writer to be used by this class when writing out the file.
     *
     * @param workItem
     *            The WorkItem for the current transaction.
     * @return The Writer that will be used when writing out the file.
     */
    @Override
    protected Writer openWriter(final WorkItem workItem) {
        LOG.trace("getWriter(WorkItem workItem)");

        // GET THE DIRECTORY //
        final String directory = createDirectoryName(workItem);

        // VALIDATE THE DIRECTORY //
        validateDirectory(directory);

        // CREATE THE FILE NAME AND PATH //

        final String fileName = directory + File.separator + createFileName(workItem);

        // CREATE THE WRITER //
        Writer newWriter = null;
        try {
            // Encoding is set explicitly so the output does not depend on the platform default.
            // The path is posted under both keys only after the stream opens.
            newWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            workItem.setProperty(APC_EMEA_POSWorkItemConstants.FILE_TO_TRANSPORT, fileName);

            // ALSO POST THE FILE UNDER THE INFONOW FILE KEY //
            workItem.setProperty("infonow_file", fileName);
        } catch (IOException e) {
            final String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            // The IOException, including a missing or unwritable directory, is turned into a
            // ChainOfCommandException carrying only its message.
            throw new ChainOfCommandException(msg);
        }
        this.writer = newWriter;
        return newWriter;
    }
    // END - IMPLEMENTATION - CSVFileGenerator //

    /**
     * This method generates the path to the output directory on the local filesystem.
     *
     * @param workItem
     *            The WorkItem for the current transaction.
     * @return A String representing the path to the directory.
     */
    private String createDirectoryName(final WorkItem workItem) {
        LOG.trace("createDirectoryName(WorkItem workItem)");

        final StringBuilder builder = new StringBuilder();
        // Builds, for example, "<installDir>/APC_EMEA_POS/reports/tmp" when manufacturerId is
        // APC_EMEA_POS.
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
     * Validates the existence of the 'directoryName' on the local file system.
     *
     * @param directoryName
     *            The name of the directory.
     */
    private void validateDirectory(final String directoryName) {
        LOG.trace("validateDirectory(String directoryName)");

        // The directory is created only if it does not already exist.
        if (FileUtilities.fileExists(directoryName)) {
            return;
        }

        FileUtilities.createDirectory(directoryName);
    }

    /**
     * Creates the name of the generated data file.
     *
     * @param workItem
     *            The WorkItem for the current transaction.
     * @return The name of the generated data file.
     */
    private String createFileName(final WorkItem workItem) {
        LOG.trace("createFileName(WorkItem workItem)");

        // Example: GS number 12345 gives "12345_MMddyyyy_HHmmss.csv", with a 24-hour clock. Two
        // files for the same GS number within one second get the same name.
        String fileName = workItem.getString(APC_EMEA_POSWorkItemConstants.GS_NUMBER)+ "_";

        // APPEND THE CURRENT DATE TIME - MMddyyyy_HHmmss //
        fileName += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());

        // APPEND THE FILE EXTENSION //
        fileName += ".csv";

        return fileName;
    }

    @Override
    protected void writeHeader(final WorkItem workItem) throws IOException {
        LOG.trace("writeHeader(workItem)");

        final String headers = (String) workItem.getProperty(
                APC_EMEA_POSWorkItemConstants.OUTPUT_HEADERS_KEY);
        // The header string is written exactly as stored, with nothing added; it must be present
        // on the work item.
        writer.write(headers);
    }

    @Override
    protected void writeFooter(final WorkItem workItem) throws IOException {
        // No footer is written for this manufacturer.
        LOG.trace("writeFooter(workItem)");
    }
}
