/*
 * Produces the plugin's upload file by overriding CSVFileGenerator hooks. execute takes the
 * per-manufacturer logger from the work item and then defers to the base class. openWriter builds
 * the directory installation/manufacturerId/reports/tmp, creating it if absent, and opens a UTF-8
 * file there. It records the path on the work item and keeps the writer in a field. writeHeader
 * writes through that field, so openWriter must run before it. The openWriter error path logs
 * through mfgLog, so it depends on execute having set it.
 */
package com.dravavik.dataconnect.plugins.apc_gcn_inv.operations;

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
    
    private static final Logger LOG = Logger.getLogger(FileGenerator.class);
    private Logger mfgLog = null;
    private Writer writer = null;
    
    public FileGenerator() {
        LOG.trace("FileGenerator()");
    }
    
    /**
     * Output is tab-separated even though the base class and the .csv extension suggest commas.
     */
    protected String getDelimiter() {
        return "\t";
    }
    
    @Override
    public void execute(WorkItem workItem) {
        LOG.trace("execute(WorkItem workItem)");
        // The work item must carry a log4j Logger under "mfgLogger". The next line dereferences it
        // immediately.
        mfgLog = (Logger) workItem.getProperty("mfgLogger");
        mfgLog.debug("Generating File For upload");
        mfgLog.debug("--------------------------------------------------------------------------------");
        super.execute(workItem);
    }
    
    protected Writer openWriter(WorkItem workItem) {
        LOG.trace("getWriter(WorkItem workItem)");
        
        String directory = createDirectoryName(workItem);
        validateDirectory(directory);
        String fileName = directory + File.separator + createFileName(workItem);
        Writer writer = null;
        
        try {
            // FileOutputStream truncates any existing file with the same name.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
            // The same path is stored under two keys so that later steps reading either key find
            // the file.
            workItem.setProperty(APC_GCN_INVWorkItemConstants.FILE_TO_TRANSPORT, fileName);
            workItem.setProperty("infonow_file", fileName);
        }
        catch (IOException ioe) {            
            String msg = "Unable to write a file to " + fileName + " " + ioe.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            // The IOException is reduced to its message, so the original stack trace is not
            // carried into ChainOfCommandException.
            throw new ChainOfCommandException(msg);
        }
        
        // The writer is kept so writeHeader can use it, since writeHeader receives only the work
        // item.
        this.writer = writer;
        return writer;
    }
    
    private String createDirectoryName(WorkItem workItem) {
        LOG.trace("createDirectoryName(WorkItem workItem)");
        
        StringBuilder result = new StringBuilder();
        result.append(ConfigurationManager.getInstallationDir());
        result.append(File.separator);
        // A missing manufacturerId appends the text "null".
        result.append(workItem.getProperty("manufacturerId"));
        result.append(File.separator);
        result.append("reports");
        result.append(File.separator);
        result.append("tmp");    
        
        return result.toString();
    }
    
    private void validateDirectory(String directoryName) {
        LOG.trace("validateDirectory(String directoryName)");
        
        if (FileUtilities.fileExists(directoryName)) {
            return;
        }
        
        FileUtilities.createDirectory(directoryName);
    }
    
    private String createFileName(WorkItem workItem) {
        LOG.trace("createFileName(WorkItem workItem)");
        
        String fileName = workItem.getString(APC_GCN_INVWorkItemConstants.GS_NUMBER) + "_";
        // The timestamp has one-second resolution. Two runs with the same GS number in the same
        // second produce the same name, and the second run overwrites the first file.
        fileName += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
        fileName += ".csv";
        return fileName;
    }
    
    protected void writeHeader(WorkItem workItem) throws IOException {
        LOG.trace("writeHeader(workItem)");
        
        Object header = workItem.getProperty(APC_GCN_INVWorkItemConstants.OUTPUT_HEADERS_KEY);
        
        // A missing header property is turned into an IOException, so no file body is written
        // without a header.
        if( header == null)
            throw new IOException("Error: property: "+APC_GCN_INVWorkItemConstants.OUTPUT_HEADERS_KEY + " is not found!");
        
        // The property must be a String or the cast fails. The text is written as-is, and no line
        // terminator is added here.
        writer.write((String) header);
    }

    /**
     * There is no footer for this format, so nothing is written after the rows.
     */
    protected void writeFooter(WorkItem workItem) throws IOException {
        LOG.trace("writeFooter(workItem)");
                
        return;
    }
    
}
