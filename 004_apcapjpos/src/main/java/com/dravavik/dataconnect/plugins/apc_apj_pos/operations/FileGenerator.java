/*
 * Specializes CSVFileGenerator to write a tab-delimited UTF-8 file with a verbatim header and no
 * footer. The file goes under the installation directory in <manufacturerId>/reports/tmp. execute
 * must run first, because it stores the manufacturer logger that openWriter uses on failure.
 * openWriter must run before writeHeader, because writeHeader writes through the writer field that
 * openWriter sets. The chosen path is recorded on the work item.
 */
package com.dravavik.dataconnect.plugins.apc_apj_pos.operations;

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
	
	private Logger mfgLog = null;
	private Writer writer = null;
	
	
	public FileGenerator()
	{
		LOG.trace("FileGenerator()");
	}
	
	
	/**
	 * Fields are separated by a tab, even though createFileName gives the file a .csv extension.
	 */
	protected String getDelimiter()
	{
		return "\t";
	}
	
	
	@Override
	public void execute(WorkItem workItem)
	{
		LOG.trace("execute(WorkItem workItem)");
		
		// The work item must carry a Logger under "mfgLogger". It is kept in a field so openWriter
		// can report errors to it.
		mfgLog = (Logger) workItem.getProperty("mfgLogger");
		mfgLog.debug("Generating File For upload");
		mfgLog.debug("--------------------------------------------------------------------------------");
		super.execute(workItem);
	}
	
	
	protected Writer openWriter(WorkItem workItem)
	{
		LOG.trace("getWriter(WorkItem workItem)");
		
		Writer result = null;
		String directory = this.createDirectoryName(workItem);
		this.validateDirectory(directory);
		String fileName = directory + File.separator + this.createFileName(workItem);

		try
		{
			// FileOutputStream creates the file or truncates an existing one. The path is stored
			// under two keys so later steps can find the file.
			result = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
		    workItem.setProperty(APC_APJ_POSWorkItemConstants.FILE_TO_TRANSPORT, fileName);
		    workItem.setProperty("infonow_file", fileName);
		}
		catch (IOException e)
		{
			String msg = "Unable to write a file to " + fileName + " " + e.getMessage();
			LOG.error(msg);
			mfgLog.error(msg);
			throw new ChainOfCommandException(msg);
		}
		
		// Kept in a field so writeHeader can write to the same stream.
		return (this.writer = result);
	}
	
	
	/**
	 * For example, an installation directory /opt/dc and manufacturerId APC_APJ_POS give
	 * /opt/dc/APC_APJ_POS/reports/tmp on Unix.
	 */
	private String createDirectoryName(WorkItem workItem)
	{
		LOG.trace("createDirectoryName(WorkItem workItem)");

		StringBuilder builder = new StringBuilder();
		builder.append(ConfigurationManager.getInstallationDir());
		builder.append(File.separator);
		builder.append(workItem.getProperty("manufacturerId"));
		builder.append(File.separator);
		builder.append("reports");
		builder.append(File.separator);
		builder.append("tmp");
		
		return (builder.toString());
	}
	
	
	private void validateDirectory(String directoryName)
	{
		LOG.trace("validateDirectory(String directoryName)");
		
		if (!FileUtilities.fileExists(directoryName))
		{
			FileUtilities.createDirectory(directoryName);
		}
		
		return;
	}
	
	
	/**
	 * The name is GS_NUMBER, an underscore, then local month, day and four-digit year, an
	 * underscore, then 24-hour hour, minute and second. For GS_NUMBER "GS123" this gives
	 * GS123_MMddyyyy_HHmmss.csv with those digits filled in. Two runs in the same second produce
	 * the same name.
	 */
	private String createFileName(WorkItem workItem)
	{
		LOG.trace("createFileName(WorkItem workItem)");
		String fileName = "";
		
		fileName += workItem.getString(APC_APJ_POSWorkItemConstants.GS_NUMBER) + "_";
		fileName += new SimpleDateFormat("MMddyyyy_HHmmss").format(new Date());
		fileName += ".csv";
		
		
		return (fileName);
	}
	
	
	protected void writeFooter(WorkItem workItem) throws IOException
	{
		LOG.trace("writeFooter(workItem)");
		// Don't write the footer
	}

	/**
	 * The header property is written exactly as stored. No delimiter or line break is added here.
	 * A missing property raises an IOException.
	 */
	protected void writeHeader(WorkItem workItem) throws IOException
	{
		LOG.trace("writeHeader(workItem)");
		Object header_fields = workItem.getProperty(APC_APJ_POSWorkItemConstants.OUTPUT_HEADERS_KEY);
	    if (header_fields == null)
	    {
	      throw new IOException("Error: property: " + APC_APJ_POSWorkItemConstants.OUTPUT_HEADERS_KEY + 
	      " is not found!");
	    }
	    writer.write((String)header_fields);
	}

}
