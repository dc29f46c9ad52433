package com.dravavik.dataconnect.plugins.hp_lar_pos.operations;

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
 * File generator for HP_LAR_POS
 */
public class FileGenerator extends CSVFileGenerator
{
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);
    /**
     * Set in execute before the base class runs, because openWriter logs through it on failure.
     */
    private Logger mfgLog = null;
    private Writer writer = null;
    
    /**
     * Default Constructor
     */
    public FileGenerator()
    {
        LOG.trace("FileGenerator()");
    }

    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.operations.CSVFileGenerator#execute(com.dravavik.dataconnect.operation.WorkItem)
     */
    public void execute(WorkItem workItem)
    {
        LOG.trace("execute(WorkItem workItem)");
        
        // This must happen before super.execute, since openWriter uses mfgLog when the file cannot
        // be opened.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload to CSRA");
        mfgLog.debug("--------------------------------------------------------------------------------");
        super.execute(workItem);
    }
    
    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.operations.CSVFileGenerator#openWriter(com.dravavik.dataconnect.operation.WorkItem)
     */
    protected Writer openWriter(WorkItem workItem)
    {
        LOG.trace("getWriter(WorkItem workItem)");
        
        // Create the directory and verify that it exists
        String directory = createDirectoryName(workItem);
        // Makes sure the directory exists before the stream is opened.
        validateDirectory(directory);
        
        // Create the file
        String fileName = directory + File.separator  + createFileName(workItem) ;
        Writer newWriter = null;
        
        try
        {
            // UTF-8 is named here, so the output does not depend on the platform default encoding.
            newWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            // The path is stored only after the stream opens; DataTransporter.cleanUp reads this
            // key to rename and move the file.
            workItem.setProperty(HP_LAR_POSWorkItemConstants.FILE_TO_TRANSPORT, fileName);
        }
        catch (IOException e)
        {
            String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            throw new ChainOfCommandException(msg);
        }
        // Kept so writeHeader writes to the same stream that was returned.
        writer = newWriter;
        return newWriter;
    }
    
    /**
     * Creates the directory that the file will be put into.
     * Puts the file in a temporary directory based on the manufacturer id, i.e.
     * $root_install_dir/${manufacturerId}/reports/tmp
     * NOTE: The manufacturer ID will be retrieved from the WorkItem...
     * 
     * @return The directory name as a string
     */
    private String createDirectoryName(WorkItem workItem)
    {
        LOG.trace("createDirectoryName(WorkItem workItem)");
        StringBuilder builder = new StringBuilder();
       
        // Hardcode the path to a temp directory
        builder.append(ConfigurationManager.getInstallationDir());
        builder.append(File.separator);  
        // The manufacturer id is read from the work item, not from this plugin's constant.
        builder.append(workItem.getProperty("manufacturerId"));  
        builder.append(File.separator);
        builder.append("reports");
        builder.append(File.separator);
        builder.append("tmp");   

        return builder.toString();
    }
    
    /**
     * Simply ensures that the directory has been created.  If it has not, then
     * the directory will be created.
     * 
     * @param directoryName
     */
    private void validateDirectory(String directoryName)
    {
        LOG.trace("validateDirectory(String directoryName)");
        
        if(FileUtilities.fileExists(directoryName)) return;
        FileUtilities.createDirectory(directoryName);
    }
    
    /**
     * Creates the file name.
     *
     * @param workItem
     * 
     * @return The file name as a String
     */
    private String createFileName(WorkItem workItem)
    {
        LOG.trace("createFileName(WorkItem workItem)");
        
        // The name is the outlet id, an underscore and the local time to the second, such as
        // R1_MMddyyyy_HHmmss.csv; a missing outlet id becomes the text "null".
        String name = workItem.getString(HP_LAR_POSWorkItemConstants.CSRA_OUTLET_ID) + "_";
        // Names are unique only to the second for the same outlet id.
        name += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        name += ".csv";        
        return(name);
    }

    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.operations.CSVFileGenerator#writeHeader(com.dravavik.dataconnect.operation.WorkItem)
     */
    protected void writeHeader(WorkItem workItem) throws IOException
    {
       LOG.trace("writeHeader(workItem)");
       // The configured header text is written as it is, with no line separator added here.
       writer.write((String)workItem.getProperty(HP_LAR_POSWorkItemConstants.OUTPUT_HEADERS_KEY));
    }
    
    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.operations.CSVFileGenerator#writeFooter(com.dravavik.dataconnect.operation.WorkItem)
     */
    protected void writeFooter(WorkItem workItem) throws IOException
    {
       // This format has no footer, so nothing is written.
       LOG.trace("writeFooter(workItem)");              
    }

}
