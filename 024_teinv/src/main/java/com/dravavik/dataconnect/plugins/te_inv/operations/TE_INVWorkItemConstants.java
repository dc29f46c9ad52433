package com.dravavik.dataconnect.plugins.te_inv.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * This class is used to ensure proper consistency for all of
 * the internal data elements. These are the names that are used
 * when exchanging data amongst Dataconnect and the different operation
 * classes that process the data.
 * 
 * 
 */
public class TE_INVWorkItemConstants implements WorkItemConstants {

    public TE_INVWorkItemConstants() {
        super();
    }

    // The file that will be transported
    public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";

    // The file format
    public static final String OUTPUT_FORMAT_KEY = "partner.te_inv.output.format";
    /**
     * Read by FileGenerator.writeHeader(); if it is absent, the file write fails.
     */
    public static final String OUTPUT_HEADERS_KEY = "partner.te_inv.output.header";

    // Prompted values
    public static String GS_NUMBER = "GS_NUMBER";

    /**
     * Like GS_NUMBER, this must match the prompted value name in TE_INVManufacturerConfiguration;
     * change them together.
     */
    public static String CLIENT_NAME = "CLIENT_NAME";

}
