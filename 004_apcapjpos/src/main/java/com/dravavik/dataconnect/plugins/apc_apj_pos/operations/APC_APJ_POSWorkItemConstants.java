/*
 * Holds the work-item property keys for output file path, format and header, plus the GS_NUMBER
 * and CLIENT_NAME prompted-value names matching the manufacturer configuration.
 */
package com.dravavik.dataconnect.plugins.apc_apj_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class APC_APJ_POSWorkItemConstants implements WorkItemConstants
{
    public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
    public static final String OUTPUT_FORMAT_KEY = "partner.apc_apj_pos.output.format";
    public static final String OUTPUT_HEADERS_KEY = "partner.apc_apj_pos.output.header";

    // PROMPTED VALUES
	public static String GS_NUMBER = "GS_NUMBER";
	public static String CLIENT_NAME = "CLIENT_NAME";
}
