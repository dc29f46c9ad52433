/*
 * Names the work-item property keys and value names that the plugin's operations share, including
 * the transport file path key, the output format and header keys, and GS_NUMBER and CLIENT_NAME.
 */
package com.dravavik.dataconnect.plugins.apc_inv_std.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class APC_INV_STDWorkItemConstants implements WorkItemConstants
{
    public final static String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";

    public final static String OUTPUT_FORMAT_KEY = "partner.apc_inv_std.output.format";
    public final static String OUTPUT_HEADERS_KEY = "partner.apc_inv_std.output.header";

    public static String GS_NUMBER = "GS_NUMBER";
    public static String CLIENT_NAME = "CLIENT_NAME";

}
