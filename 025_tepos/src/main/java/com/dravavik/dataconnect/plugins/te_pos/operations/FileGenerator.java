/*
 * Writes the manufacturer's CSV upload file by overriding the delimiter, writer, header and footer
 * methods of CSVFileGenerator. execute picks up the per-manufacturer logger from the work item and
 * then delegates to the superclass. openWriter builds the directory <installation
 * dir>/<manufacturerId>/reports/tmp, creates it if absent, opens a UTF-8 file named from the GS
 * number and a timestamp, and stores the path in the work item. writeHeader writes through the
 * writer saved by openWriter, so it depends on openWriter having run first on this instance;
 * writeFooter writes nothing.
 */
package com.dravavik.dataconnect.plugins.te_pos.operations;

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
    private static final Logger LOG =
        Logger.getLogger(FileGenerator.class);

    /**
     * Both fields are instance state set during a run: mfgLog in execute, writer in openWriter.
     */
    private Logger mfgLog = null;
    private Writer writer = null;

    public FileGenerator()
    {
        LOG.trace("FileGenerator()");
    }

    protected String getDelimiter()
    {
    	return ",";
    }
    
    @Override
    public void execute(WorkItem workItem)
    {
        LOG.trace("execute(WorkItem workItem)");
        
        // The work item must carry a Logger under "mfgLogger"; without one mfgLog is null and the
        // next line throws NullPointerException.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");
        
        super.execute(workItem);
    }

    protected Writer openWriter(WorkItem workItem)
    {
        LOG.trace("getWriter(WorkItem workItem)");
        
        Writer result = null;
        
        String directory = createDirectoryName(workItem);
        validateDirectory(directory);
        
        String fileName = directory + File.separator + createFileName(workItem);
        try
        {
            // FileOutputStream truncates any existing file with the same name.
            result = new BufferedWriter(
            		new OutputStreamWriter(
            		new FileOutputStream(fileName),"UTF-8"));

            // The path is stored under two keys, so a later step reading either key finds the same
            // file.
            workItem.setProperty(TE_POSWorkItemConstants.FILE_TO_TRANSPORT, fileName);
            workItem.setProperty("infonow_file", fileName);
        }
        catch (IOException e)
        {
            String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            // Only the message is carried over; the original IOException is not attached as a
            // cause.
            throw new ChainOfCommandException(msg);
        }
        
        // Kept in the field so writeHeader can write to the same stream.
        writer = result;
        
        return result;
    }
    
    private String createDirectoryName(WorkItem workItem)
    {
        LOG.trace("createDirectoryName(WorkItem workItem)");

        // For installation dir /opt/dc and manufacturerId TE_POS this yields
        // /opt/dc/TE_POS/reports/tmp on a Unix file system.
        StringBuilder result = new StringBuilder();
        result.append(ConfigurationManager.getInstallationDir());
        result.append(File.separator);
        result.append(workItem.getProperty("manufacturerId"));
        result.append(File.separator);
        result.append("reports");
        result.append(File.separator);
        result.append("tmp");
        
        return result.toString();
    }
    
    private void validateDirectory(String directoryName)
    {
        LOG.trace("validateDirectory(String directoryName)");

        // The directory is created only when it is missing, so existing files in it are left
        // alone.
        if (FileUtilities.fileExists(directoryName))
        {
            // Do nothing
        }
        else
        {
            FileUtilities.createDirectory(directoryName);
        }
    }
    private String createFileName(WorkItem workItem)
    {
        LOG.trace("createFileName(WorkItem workItem)");
        String result =  workItem.getString(TE_POSWorkItemConstants.GS_NUMBER) + "_";
        // The timestamp uses the default time zone and has one-second resolution, so GS number
        // 12345 gives 12345_MMddyyyy_HHmmss.csv, and two runs within the same second get the same
        // name, with the later one overwriting the earlier.
        result = result + new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        result = result + ".csv"; 	
        return result;
    }
    
    protected void writeHeader(WorkItem workItem) throws IOException
    {
        LOG.trace("writeHeader(workItem)");
        
        Object header = workItem.getProperty(TE_POSWorkItemConstants.OUTPUT_HEADERS_KEY);
        // The header is a prebuilt string in the work item; if it is absent the write fails with
        // IOException instead of producing a file without a header.
        if (header == null) throw new IOException("Error: property: " 
        			+ TE_POSWorkItemConstants.OUTPUT_HEADERS_KEY +" is not found!" );        
        // Written as is, with no line terminator added here.
        writer.write((String)header);
    }


    protected void writeFooter(WorkItem workItem) throws IOException
    {
        LOG.trace("writeFooter(workItem)");
    }
}
