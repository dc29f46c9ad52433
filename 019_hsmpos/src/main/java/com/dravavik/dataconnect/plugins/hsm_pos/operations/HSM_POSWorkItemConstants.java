package com.dravavik.dataconnect.plugins.hsm_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * These are work item property keys shared between the HSM_POS operations.
 */
public class HSM_POSWorkItemConstants implements WorkItemConstants {
	/**
     * The workItem key to store a reference to the file that requires transport
     */
    public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
    
    public static final String OUTPUT_FORMAT_KEY  = "partner.hsm_pos.output.format";
    
    public static final String OUTPUT_HEADERS_KEY = "partner.hsm_pos.output.header";
    
    /**
     * This value matches the GS_NUMBER prompted value name and is used to build the output file
     * name.
     */
    public static String GS_NUMBER = "GS_NUMBER";
    
    public static String CLIENT_NAME = "CLIENT_NAME";	
}
