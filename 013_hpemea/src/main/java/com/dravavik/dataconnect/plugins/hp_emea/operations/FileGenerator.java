package com.dravavik.dataconnect.plugins.hp_emea.operations;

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
 * Creates a particular comma delimited output file.
 */
public class FileGenerator extends CSVFileGenerator
{
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);

    /**
     * Set in execute and read by openWriter's error path, so execute must run first.
     */
    private Logger mfgLog = null;
    
    /**
     * Shared between openWriter and writeHeader. writeHeader needs openWriter to have run first.
     * Concurrent executions on one instance would overwrite this field.
     */
    private Writer writer = null;
        
    /**
     * Default constructor.
     */
    public FileGenerator()
    {
        LOG.trace("FileGenerator()");
    }

    @Override
    protected String getDelimiter()
    {
        return ",";
    }
    
    // Javadoc inherited.
    @Override
    public void execute(WorkItem workItem)
    {
        LOG.trace("execute(WorkItem workItem)");

        // The work item must carry a Logger under "mfgLogger". If it is absent, the next line
        // throws NullPointerException.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");
        
        // The logger is assigned before the base class runs, because openWriter may log to it.
        super.execute(workItem);
    }

    /**
     * Overrides the base class openWriter() method.  This method returns a
     * UTF-8 java.io.BufferedWriter.  The Writer targets a file in the
     * manufacturer's reports/tmp directory under the installation directory,
     * named from the GS number and a date time stamp with the .csv extension.
     * 
     * @param workItem the object containing the data being processed
     * @return the BufferedWriter (which is configured to have the output
     * file as it's target) for this Operation. 
     * 
     * @postcondition the WorkItem will contain the absolute filename in the
     * partner.infonow.file.to.transport and infonow_file properties
     */
    @Override
    protected Writer openWriter(WorkItem workItem)
    {
        LOG.trace("getWriter(WorkItem workItem)");
      
        String directory = createDirectoryName(workItem);

        validateDirectory(directory);

        String fileName = directory +
            File.separator + createFileName(workItem);

        try
        {
            // The encoding is fixed to UTF-8 instead of the platform default. An existing file
            // with the same name is overwritten.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                fileName),"UTF-8"));

            // Both keys are set only after the file opens. Both receive the same path.
            workItem.setProperty(HP_EMEAWorkItemConstants.FILE_TO_TRANSPORT, fileName);
            workItem.setProperty("infonow_file", fileName);
        }
        catch (IOException e)
        {
            String msg = "Unable to write a file to " + fileName + 
                " " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            // Only the message is passed on. The original IOException is not chained.
            throw new ChainOfCommandException(msg);
        }
        
        return writer;
    }
    
    
    /**
     * Creates the full directory name using various properties possessed by
     * the work item.
     * 
     * @param workItem the work item containing properties to create the
     * directory name from
     * @return full directory name where the new delimited file should be placed
     */
    private String createDirectoryName(WorkItem workItem)
    {
        LOG.trace("createDirectoryName(WorkItem workItem)");
        
        StringBuilder directoryName = new StringBuilder();
        // Builds a path such as <installationDir>/HP_EMEA/reports/tmp. A missing manufacturerId
        // appends the text "null".
        directoryName.append(ConfigurationManager.getInstallationDir());
        directoryName.append(File.separator);
        directoryName.append(workItem.getProperty("manufacturerId"));
        directoryName.append(File.separator);
        directoryName.append("reports");
        directoryName.append(File.separator);
        directoryName.append("tmp");

        return directoryName.toString();
    }


    /**
     * Validates an existing directory structure exists.  If the directory does
     * not exist then an attempt to create it will be made.
     * 
     * @param directoryName the directory name to validate
     * 
     * @precondition the fullDirectoryName must have a valid structure
     */
    private void validateDirectory(String directoryName)
    {
        LOG.trace("validateDirectory(String directoryName)");
        
        // If the directory already exists, nothing more is done.
        if (FileUtilities.fileExists(directoryName) == true)
        {
            return;
        }
        
        FileUtilities.createDirectory(directoryName);
    }

    
    /**
     * Creates the name for the CSV file which is intended to be transmission
     * to InfoNOW.
     * 
     * @param workItem the work item from which values should be retrieved from
     * 
     * @return the newly created file name
     */
    private String createFileName(WorkItem workItem)
    {
        LOG.trace("createFileName(WorkItem workItem)");

        // create the file name using the gs number
        String fileName = workItem.getString(HP_EMEAWorkItemConstants.GS_NUMBER) + "_";

        // tack on the date time stamp
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmmss");
        // Gives <GS number>_MMddyyyy_HHmmss.csv, using a 24-hour clock. Two runs with the same GS
        // number in the same second get the same name, and the second run overwrites the first
        // file.
        fileName = fileName + sdf.format(new Date());

        // finally, tack on the file extension
        fileName = fileName + ".csv";

        return fileName;
    }

    
    /**
     * Writes the header for this report from the output header property.
     * 
     * @precondition the writer cannot be null
     */
    @Override
    protected void writeHeader(WorkItem workItem) throws IOException
    {
        LOG.trace("writeHeader(workItem)");

        Object headerValue = workItem.getProperty(HP_EMEAWorkItemConstants.OUTPUT_HEADERS_KEY);
        // A missing header aborts with IOException. A value that is not a String fails the cast
        // below with ClassCastException.
        if (headerValue == null)
        {                
            throw new IOException("Error: property: " +
                HP_EMEAWorkItemConstants.OUTPUT_HEADERS_KEY + " is not found!");            
        }        

        writer.write((String)headerValue);        
    }
    
    /**
     * This report has no footer, so nothing is written.
     */
    @Override
    protected void writeFooter(WorkItem workItem) throws IOException
    {
        // Nothing is written. The method only satisfies the base class.
        LOG.trace("writeFooter(workItem)");
    }

}
