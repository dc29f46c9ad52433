package com.dravavik.dataconnect.plugins.te_inv.operations;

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
 * This class generates the comma separated file that will be transported.
 * The header line is taken from the work item property
 * partner.te_inv.output.header; there is no footer.
 * 
 */
public class FileGenerator extends CSVFileGenerator {
    /** The class logger. */
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);

    /**
     * Set in execute() before super.execute(). The error path in openWriter() uses it, so a writer
     * is only opened after execute() has run.
     */
    private Logger mfgLog = null;
    private Writer writer = null;

    /** Default constructor. */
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
        // The work item must hold a log4j Logger under "mfgLogger". Without it the next line
        // throws a NullPointerException.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");
        super.execute(workItem);
    }

    @Override
    protected Writer openWriter(WorkItem workItem) {
        LOG.trace("getWriter(WorkItem workItem)");
        // create the directory to put the output file
        String directory = createDirectoryName(workItem);
        // FileOutputStream does not create parent directories, so the directory must exist before
        // the file is opened.
        validateDirectory(directory);
        // create the filename
        StringBuilder builder = new StringBuilder();
        builder.append(directory);
        builder.append(File.separator);
        builder.append(createFileName(workItem));
        String fileName = builder.toString();

        Writer fileWriter = null;
        try {
            // An existing file with the same name is truncated. Names are unique only to the
            // second per GS_NUMBER value.
            fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            // Make sure the file gets sent
            workItem.setProperty(TE_INVWorkItemConstants.FILE_TO_TRANSPORT, fileName);
            // Both keys are set only after the file has been opened successfully.
            workItem.setProperty("infonow_file", fileName);
        } catch (IOException e) {
            String msg = "Unable to write a file to " + fileName + " "
                    + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            // Only the message is passed on; the IOException is not attached as the cause.
            throw new ChainOfCommandException(msg);
        }
        // Kept in a field because writeHeader() writes through it directly.
        writer = fileWriter;
        return fileWriter;
    }

    /**
     * This method creates the fully qualified directory name. 
     * <p> InstallationDir/manufacturerId/reports/tmp </p>
     * 
     * The directory is created under the InstallationDir and then a subdirectory with 
     * the same name as the manufacturer.
     */
    private String createDirectoryName(WorkItem workItem) {
        LOG.trace("createDirectoryName(WorkItem workItem)");
        // Create the directory to put the file in
        StringBuilder builder = new StringBuilder();
        // <install_dir>/TE_INV/reports/tmp
        builder.append(ConfigurationManager.getInstallationDir());
        builder.append(File.separator);
        // Taken from the work item, not from MANUFACTURER_ID, giving for example
        // <install_dir>/TE_INV/reports/tmp.
        builder.append(workItem.getProperty("manufacturerId"));
        builder.append(File.separator);
        builder.append("reports");
        builder.append(File.separator);
        builder.append("tmp");
        return builder.toString();
    }

    /**
     * This ensures that all of the subdirectories exist; if they don't, they will be created.
     * 
     * @param directoryName The fully qualified directory name.
     */
    private void validateDirectory(String directoryName) {
        LOG.trace("validateDirectory(String directoryName)");
        // If the directory exists, return
        if (FileUtilities.fileExists(directoryName)) {
            return;
        }
        FileUtilities.createDirectory(directoryName);
    }

    /**
     * This method creates the file name in the following format:
     * <p> GSNUMBER_MMddyyyy_HHmmss.csv </p>
     * <ul>
     * <li>GS number</li>
     * <li>Current date and time in 24 hour format</li>
     * </ul>
     */
    private String createFileName(WorkItem workItem) {
        LOG.trace("createFileName(WorkItem workItem)");
        // Create the file name
        StringBuilder builder = new StringBuilder();
        String distrCode = workItem.getString(TE_INVWorkItemConstants.GS_NUMBER);
        builder.append(distrCode);
        builder.append("_");
        // Built per call because SimpleDateFormat is not thread-safe. The local default time zone
        // is used; HH gives 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmmss");
        builder.append(sdf.format(new Date()));
        builder.append(".csv");
        return builder.toString();
    }
    
    /**
     * Writes the headers to the output file
     */
    @Override
    protected void writeHeader(WorkItem workItem) throws IOException { 
        LOG.trace("writeHeader(workItem)");
        Object obj = workItem.getProperty(TE_INVWorkItemConstants.OUTPUT_HEADERS_KEY);
        // A missing header stops the file write instead of producing a file without headers.
        if (obj == null) {
            throw new IOException("Error: property: "
                    + TE_INVWorkItemConstants.OUTPUT_HEADERS_KEY + " is not found!");
        }
        // Written exactly as stored; the property must be a String or the cast fails.
        writer.write((String) obj);
    }

    /**
     * Writes trailer to the output file. There is no trailer in TE_INV output file.
     */
    @Override
    protected void writeFooter(WorkItem workItem) throws IOException {
        // Deliberately writes nothing.
        LOG.trace("writeFooter(workItem)");
    }
}
