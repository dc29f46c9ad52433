/*
 * Property keys this plugin reads from and writes to the work item; GS_NUMBER and CLIENT_NAME
 * equal the prompted value names.
 */
package com.dravavik.dataconnect.plugins.te_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class TE_POSWorkItemConstants implements WorkItemConstants {
    public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
    public static final String OUTPUT_FORMAT_KEY   = "partner.te_pos.output.format";
    public static final String OUTPUT_HEADERS_KEY  = "partner.te_pos.output.header";

    public static String GS_NUMBER = "GS_NUMBER";
    public static String CLIENT_NAME = "CLIENT_NAME";
    }
