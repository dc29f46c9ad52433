package com.dravavik.dataconnect.plugins.infoprint_pos_3.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * Work-item property keys used by this plugin's operations.
 */
public class INFOPRINT_POS_3WorkItemConstants implements WorkItemConstants {

	// Path of the generated output file that is to be transported.
	public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
	
	/**
	 * Key for look up output format for a particular manufacturer
	 */
	public static final String OUTPUT_FORMAT_KEY = "partner.infoprint_pos_3.output.format";
	
	/**
	 * Key for look up CSV header for a particular manufacturer
	 */
	public static final String OUTPUT_HEADERS_KEY = "partner.infoprint_pos_3.output.header";
	
	
	/**
	 * This value matches the prompted value and field named PARTNER_IDENTIFIER. createFileName
	 * reads the partner identifier through it.
	 */
	public static String PARTNER_IDENTIFIER = "PARTNER_IDENTIFIER";
	public static String PARTNER_NAME= "PARTNER_NAME";
	
}
