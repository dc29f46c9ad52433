package com.dravavik.dataconnect.plugins.apc_inv.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * A set of constants used to get/set properties from/to a work item by the APC_INV manufacturer plugin 
 */
public class APC_INVWorkItemConstants implements WorkItemConstants {  

    /**
     * FileGenerator.openWriter sets this to the full path of the generated file.
     */
    public static final String FILE_TO_TRANSPORT      = "partner.infonow.file.to.transport";
    public static final String OUTPUT_FORMAT_KEY       = "partner.APC_INV.output.format";
    /**
     * Read by FileGenerator.writeHeader, which casts the value to String, so it must hold a
     * String.
     */
    public static final String OUTPUT_HEADERS_KEY     = "partner.APC_INV.output.header";
    
    // The 'PromptedValue' constants for this manufacturer plugin
    // NOTE: These values MUST match the promptedValues defined in 'APC_INVManufacturerConfiguration'
    public static String GS_NUMBER     = "GS_NUMBER";
    public static String CLIENT_NAME   = "CLIENT_NAME";
}
