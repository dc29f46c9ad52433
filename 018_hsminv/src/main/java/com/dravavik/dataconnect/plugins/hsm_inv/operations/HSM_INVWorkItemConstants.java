/*
 * Names the work-item property keys and prompted-value names for the HSM_INV plugin; FileGenerator
 * sets FILE_TO_TRANSPORT and reads OUTPUT_HEADERS_KEY and GS_NUMBER, and the last matches the
 * prompted value declared in the manufacturer configuration.
 */
package com.dravavik.dataconnect.plugins.hsm_inv.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class HSM_INVWorkItemConstants implements WorkItemConstants {
    // WorkItem Properties
    public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
    public static final String OUTPUT_FORMAT_KEY = "partner.hsm_inv.output.format";
    public static final String OUTPUT_HEADERS_KEY = "partner.hsm_inv.output.header";
    
    public static String GS_NUMBER = "GS_NUMBER";
    public static String CLIENT_NAME = "CLIENT_NAME";
}
