/*
 * Defines the string keys the APC_EMEA_POS operations use to store and read WorkItem properties,
 * such as the file to transport and the output format and header settings.
 */
package com.dravavik.dataconnect.plugins.apc_emea_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * This class defines constants for use within a WorkItem.
 */
public class APC_EMEA_POSWorkItemConstants implements WorkItemConstants {

	public static final String FILE_TO_TRANSPORT =
        "partner.infonow.file.to.transport";

    public static final String OUTPUT_FORMAT_KEY =
        "partner.APC_EMEA_POS.output.format";

    public static final String OUTPUT_HEADERS_KEY =
        "partner.APC_EMEA_POS.output.header";

    /**
     * Same text as the GS_NUMBER prompted value and field name in the manufacturer configuration.
     */
    public static String GS_NUMBER = "GS_NUMBER";

    public static String CLIENT_NAME = "CLIENT_NAME";
}
