/*
 * Names the work item properties shared by this plugin's operations. FileGenerator stores the
 * output path under FILE_TO_TRANSPORT and reads the header text from OUTPUT_HEADERS_KEY.
 */
package com.dravavik.dataconnect.plugins.apc_gcn_inv.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class APC_GCN_INVWorkItemConstants implements WorkItemConstants {
    
    public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
    public static final String OUTPUT_FORMAT_KEY = "partner.apc_gcn_inv.output.format";
    public static final String OUTPUT_HEADERS_KEY = "partner.apc_gcn_inv.output.header";
    
    public static String GS_NUMBER = "GS_NUMBER";
    public static String CLIENT_NAME = "CLIENT_NAME";

}
