/*
 * Property keys and value names that the plugin's operations use to read and store values on a
 * WorkItem.
 */
package com.dravavik.dataconnect.plugins.hp_emea.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * These are constants used with the WorkItem.
 * 
 */
public class HP_EMEAWorkItemConstants implements WorkItemConstants
{
	/**
	 * FileGenerator stores the absolute path of the CSV file it opens under this key.
	 */
	public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
		
    public static final String OUTPUT_FORMAT_KEY = "partner.hp_emea.output.format";
    
    // <partnerId>.hp_emea.output.header
    public static final String OUTPUT_HEADERS_KEY = "partner.hp_emea.output.header";
    
    
	/**
	 * Same name as the first prompted value; FileGenerator reads it to prefix the output file
	 * name.
	 */
	public static String GS_NUMBER = "GS_NUMBER";
	
    public static String CLIENT_NAME = "CLIENT_NAME";
}
