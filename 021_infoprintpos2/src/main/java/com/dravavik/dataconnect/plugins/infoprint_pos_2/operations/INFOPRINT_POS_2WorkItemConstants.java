package com.dravavik.dataconnect.plugins.infoprint_pos_2.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * Constants specific to this manufacturer's operations.
 */
public class INFOPRINT_POS_2WorkItemConstants implements WorkItemConstants {
	/** The key for the infonow file that needs to be transported */
	public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
	/** The output format key */
	public static final String OUTPUT_FORMAT_KEY = "partner.infoprint_pos_2.output.format";
	/** The output headers key */
	public static final String OUTPUT_HEADERS_KEY = "partner.infoprint_pos_2.output.header";
	/** The Partner identifier */
	public static String PARTNER_IDENTIFIER = "PARTNER_IDENTIFIER";
	/** The Partner name */
	public static String PARTNER_NAME = "PARTNER_NAME";
}
