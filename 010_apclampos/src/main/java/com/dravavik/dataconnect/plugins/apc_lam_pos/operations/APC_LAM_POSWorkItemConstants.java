/*
 * Holds the work-item property keys and prompted-value names used by this manufacturer's
 * operations.
 */
package com.dravavik.dataconnect.plugins.apc_lam_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class APC_LAM_POSWorkItemConstants implements WorkItemConstants {

  /**
   * The name of a field containing the file to be uploaded.
   */
  public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport";					

  public static final String OUTPUT_FORMAT_KEY = "partner.apc_lam_pos.output.format";						

  public static final String OUTPUT_HEADERS_KEY = "partner.apc_lam_pos.output.header";						

  /**
   * Matches the prompted value name in the manufacturer configuration; FileGenerator reads it to
   * prefix output file names.
   */
  public static String GS_NUMBER   = "GS_NUMBER";
  
  public static String CLIENT_NAME = "CLIENT_NAME";
}
