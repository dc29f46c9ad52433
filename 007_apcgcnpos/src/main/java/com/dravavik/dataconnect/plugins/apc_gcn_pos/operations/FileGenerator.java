/*
 * Writes the tab-delimited upload file through the CSVFileGenerator base class. execute picks up
 * the manufacturer logger from the work item and then hands control to the base class. openWriter
 * builds the directory installation/manufacturerId/reports/tmp and creates it if it is absent. It
 * then opens a UTF-8 file there named from the GS number and the current time, and records the
 * file path on the work item. writeHeader writes the header text stored on the work item through
 * the writer that openWriter saved, so openWriter must run first; writeFooter writes nothing.
 */
package com.dravavik.dataconnect.plugins.apc_gcn_pos.operations;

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
 * The FileGenerator is responsible for generating the associated data file.
 */
public class FileGenerator extends CSVFileGenerator
{
    final private static Logger LOG = Logger.getLogger(FileGenerator.class);
    /**
     * Set in execute from the work item's "mfgLogger" property and used again in the error path of
     * openWriter.
     */
    private Logger mfgLog           = null;
    /**
     * Kept from openWriter so writeHeader can write to the same stream; it stays null until
     * openWriter succeeds.
     */
    private Writer writer           = null;

    public FileGenerator()
    {
        LOG.trace("FileGenerator()");
    }

    /**
     * Fields are separated by a tab character even though the file name ends in .csv.
     */
    protected String getDelimiter()
    {
        return "\t";
    }

    @Override
    public void execute(WorkItem workItem)
    {
        LOG.trace("execute(WorkItem workItem)");

        // The work item must carry a Logger under "mfgLogger", because the debug call right after
        // this dereferences it.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");

        super.execute(workItem);
    }
    
    protected Writer openWriter(WorkItem workItem)
    {
        LOG.trace("getWriter(WorkItem workItem)");

        Writer retc        = null;
        String directory   = createDirectoryName(workItem);

        // The directory is created before the stream is opened, because FileOutputStream does not
        // create missing parent directories.
        validateDirectory(directory);

        String fileName = directory + File.separator +
                          createFileName(workItem);

        try
        {
            // FileOutputStream creates the file, or truncates it if it already exists; the
            // buffered writer must be flushed or closed for its content to reach disk.
            retc =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                                                              "UTF-8"));

            // The same path is stored under two keys so that later operations reading either key
            // find the generated file.
            workItem.setProperty(APC_GCN_POSWorkItemConstants.FILE_TO_TRANSPORT,
                                 fileName);
            workItem.setProperty("infonow_file",
                                 fileName);  //write to infonowfilename
        }
        catch (IOException e)
        {
            // The IOException is turned into a ChainOfCommandException whose message includes the
            // target path and the original message.
            final String msg = "Unable to write a file to " + fileName + " " +
                               e.getMessage();

            LOG.error(msg);
            mfgLog.error(msg);

            throw new ChainOfCommandException(msg);
        }

        writer =   retc;
        
        return retc;
    }
    
    private String createDirectoryName(WorkItem workItem)
    {
        LOG.trace("createDirectoryName(WorkItem workItem)");


        StringBuilder retc = new StringBuilder();

        // For example, an installation directory "inst" and manufacturerId "APC_GCN_POS" give
        // inst/APC_GCN_POS/reports/tmp on a system that uses "/" as the separator.
        retc.append(ConfigurationManager.getInstallationDir());
        retc.append(File.separator);
        retc.append(workItem.getProperty("manufacturerId"));
        retc.append(File.separator);
        retc.append("reports");
        retc.append(File.separator);
        retc.append("tmp");
        return retc.toString();
    }
    
    private void validateDirectory(String directoryName)
    {
        LOG.trace("validateDirectory(String directoryName)");


        // An existing path is used as is; otherwise FileUtilities.createDirectory is asked to make
        // it.
        if (FileUtilities.fileExists(directoryName))
            return;

        FileUtilities.createDirectory(directoryName);

    }
    
    private String createFileName(WorkItem workItem)
    {
        LOG.trace("createFileName(WorkItem workItem)");


        //File Name convention = <gsnumber>_<mmddyyyy>_<HHmmss>.csv
        String retc = workItem.getString(APC_GCN_POSWorkItemConstants.GS_NUMBER) +
                      "_";

        // The pattern gives a two-digit month, two-digit day, four-digit year, an underscore, then
        // a 24-hour time in hours, minutes and seconds. Two runs within the same second for the
        // same GS number therefore produce the same name, and the second run overwrites the first
        // file.
        retc += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        retc += ".csv";

        return retc;
    }
      /**
       * Throws IOException naming the key when the work item has no header property. Otherwise the
       * value is cast to String and written unchanged, with no line separator added here.
       */
      protected void writeHeader(WorkItem workItem) throws IOException
    {
        LOG.trace("writeHeader(workItem)");

        //get the header to write 
        Object header = workItem.getProperty(APC_GCN_POSWorkItemConstants.OUTPUT_HEADERS_KEY);
        if(header == null){
            throw new IOException("Error: property: " +
                    APC_GCN_POSWorkItemConstants.OUTPUT_HEADERS_KEY +
                    " is not found!");
        }
        writer.write( (String) header);
    }
    
    /**
     * Left empty so that nothing follows the data rows.
     */
    protected void writeFooter(WorkItem workItem) throws IOException
    {
        LOG.trace("writeFooter(workItem)");

        //don't write anything in the footer
    }

}
