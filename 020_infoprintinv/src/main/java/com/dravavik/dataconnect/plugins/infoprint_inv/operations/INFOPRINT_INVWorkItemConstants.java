/*
 * Holds the work item property keys that this plugin's file generator reads and writes.
 */
package com.dravavik.dataconnect.plugins.infoprint_inv.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class INFOPRINT_INVWorkItemConstants implements WorkItemConstants {
	
	/**
	 * The value matches the PARTNER_IDENTIFIER prompted value and field name, which lets
	 * createFileName read it.
	 */
	public static String PARTNER_IDENTIFIER = "PARTNER_IDENTIFIER";
	
	public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
	
	public static final String OUTPUT_FORMAT_KEY = "partner.infoprint_inv.output.format";
	public static final String OUTPUT_HEADERS_KEY = "partner.infoprint_inv.output.header";
}
