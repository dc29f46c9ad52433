/*
 * Holds the property keys shared by the APC_GCN_POS operations. FileGenerator stores the output
 * path under FILE_TO_TRANSPORT, reads the header text under OUTPUT_HEADERS_KEY and reads GS_NUMBER
 * for the file name.
 */
package com.dravavik.dataconnect.plugins.apc_gcn_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class APC_GCN_POSWorkItemConstants implements WorkItemConstants
{
    public static final String FILE_TO_TRANSPORT =
        "partner.infonow.file.to.transport";
    public static final String OUTPUT_FORMAT_KEY =
        "partner.apc_gcn_pos.output.format";
    public static final String OUTPUT_HEADERS_KEY = 
        "partner.apc_gcn_pos.output.header";
    public static String GS_NUMBER = "GS_NUMBER";
    public static String CLIENT_NAME = "CLIENT_NAME";
}
