/*
 * Writes the upload report on top of CSVFileGenerator, supplying a tab delimiter and the writer,
 * header and footer methods. execute first fetches the per-manufacturer logger from the work
 * item's "mfgLogger" property and then hands off to super.execute. openWriter builds the
 * installation-dir/manufacturerId/reports/tmp directory, creates it if absent and opens a UTF-8
 * file named from GS_NUMBER and a timestamp. It then stores the path in the work item under two
 * keys so later operations can read it. writeHeader writes through the writer field that
 * openWriter sets, so openWriter must run first.
 */
package com.dravavik.dataconnect.plugins.apc_inv_std.operations;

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

public class FileGenerator extends CSVFileGenerator
{
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);

    /**
     * Set in execute and used by openWriter's error path, so openWriter relies on execute having
     * run first.
     */
    private Logger mfgLog = null;
    /**
     * Shared between openWriter, which assigns it, and writeHeader, which writes through it.
     */
    private Writer writer = null;

    public FileGenerator()
    {
        LOG.trace("FileGenerator()");
    }

    protected String getDelimiter()
    {
        // Fields are separated by a tab, even though the file name ends in .csv.
        return "\t";
    }

    @Override
    public void execute(WorkItem workItem)
    {
        LOG.trace("execute(WorkItem workItem)");
        // The property must hold a log4j Logger; if it is absent, mfgLog stays null and the next
        // line throws NullPointerException.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");
        super.execute(workItem);
    }

    protected Writer openWriter(WorkItem workItem)
    {
        LOG.trace("getWriter(WorkItem workItem)");
        String directory = createDirectoryName(workItem);
        validateDirectory(directory);
        String fileName = directory + File.separator + createFileName(workItem);

        try{
            // FileOutputStream creates the file or truncates an existing one with the same name,
            // and the encoding is set to UTF-8 explicitly.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            workItem.setProperty(APC_INV_STDWorkItemConstants.FILE_TO_TRANSPORT, fileName);
            // The same path is stored under a second key, so readers of either key find the file.
            workItem.setProperty("infonow_file", fileName);
        }
        catch(IOException e){
            String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            throw new ChainOfCommandException(msg);
        }

        return writer;
    }

    private String createDirectoryName(WorkItem workItem)
    {
        LOG.trace("createDirectoryName(WorkItem workItem)");
        StringBuilder builder = new StringBuilder();
        // For example, installation dir /opt/dc and manufacturerId APC_INV_STD give
        // /opt/dc/APC_INV_STD/reports/tmp on a Unix file system.
        builder.append(ConfigurationManager.getInstallationDir());
        builder.append(File.separator);
        builder.append(workItem.getProperty("manufacturerId" ));
        builder.append(File.separator);
        builder.append("reports");
        builder.append(File.separator);
        builder.append("tmp");

        return builder.toString();
    }

    private void validateDirectory(String directoryName)
    {
        LOG.trace("validateDirectory(String directoryName)");
        // The directory is created only when absent, so an existing directory and its files are
        // left as they are.
        if(!FileUtilities.fileExists(directoryName)){
            FileUtilities.createDirectory(directoryName);
        }
    }

    private String createFileName(WorkItem workItem)
    {
        LOG.trace("createFileName(WorkItem workItem)");
        String fileName = workItem.getString(APC_INV_STDWorkItemConstants.GS_NUMBER) + "_";
        // Gives names like G123_ followed by eight date digits, an underscore and six time digits;
        // the name varies only to the second.
        fileName = fileName + (new SimpleDateFormat("MMddyyyy_HHmmss")).format(new Date());
        fileName = fileName + ".csv";

        return fileName;
    }

    protected void writeHeader(WorkItem workItem) throws IOException
    {
        LOG.trace("writeHeader(workItem)");
        Object header = workItem.getProperty(APC_INV_STDWorkItemConstants.OUTPUT_HEADERS_KEY);

        // A missing header setting surfaces as the IOException this method declares, not as a null
        // write.
        if(header == null) {
            throw new IOException("Error: property: " + APC_INV_STDWorkItemConstants.OUTPUT_HEADERS_KEY
                + " is not found!");
        }

        // The header must be a String and is written exactly as stored, with no delimiter or line
        // ending added here.
        writer.write((String)header);
    }

    protected void writeFooter(WorkItem workItem) throws IOException
    {
        // No footer is written; the method only logs.
        LOG.trace("writeFooter(workItem)");
    }

}
