package com.dravavik.dataconnect.plugins.apc_nam_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * <p>Keys for properties available to operations for this use case.</p>
 */
public class APC_NAM_POSWorkItemConstants implements WorkItemConstants {

    /*
     * Holds the built upload file name (full path).
     */
    public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";
    
  /**
   * This is the work item property key for the output format.
   */
  public static final String OUTPUT_FORMAT_KEY = "partner.apc_nam_pos.output.format";
    
  /**
   * FileGenerator writes this property's String value verbatim as the header.
   */
  public static final String OUTPUT_HEADERS_KEY = "partner.apc_nam_pos.output.header";
  
    /**
     * This matches the prompted value name. FileGenerator reads it to start the upload file name.
     */
    public static String GS_NUMBER = "GS_NUMBER";
    public static String CLIENT_NAME = "CLIENT_NAME";

} // End APC_NAM_POSWorkItemConstants class definition.
