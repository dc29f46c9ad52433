/*
 * Holds the property key fragments and values that the HP_CAN operations use to look up settings
 * in the work item. Full keys are built by joining a base with suffixes, for example
 * partner.HP_CAN.csra.data + .request + .0 + .type.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class HP_CANWorkItemConstants implements WorkItemConstants {
  
  /**
   * Bases passed to each request as its target base: one for the file upload flow, one for the
   * no-data report flow.
   */
  public static final String DATA_TRANSPORT_BASE = "partner.HP_CAN.csra.data";
  public static final String NO_DATA_TRANSPORT_BASE = "partner.HP_CAN.csra.no.data"; 
  
  public static final String REQUEST_TYPE = ".type";
  
  public static final String UPLOAD_DATA_BASE = "partner.HP_CAN.data";
  public static final String UPLOAD_NO_DATA_BASE = "partner.HP_CAN.no.data";  
  public static final String LOGIN_BASE = "partner.HP_CAN.login";
  /**
   * Set to the generated file's full path when its writer opens; DataTransporter reads it to move
   * the file in cleanUp.
   */
  public static final String FILE_TO_TRANSPORT = "partner.HP_CAN.csra.file.to.transport";
  /** Keys of the portal's upload form page and upload post URLs, test and production */
  public static final String TEST_FORM_URL = "partner.HP_CAN.data.test.form.url";
  public static final String TEST_POST_URL = "partner.HP_CAN.data.test.post.url";
  public static final String PRODUCTION_FORM_URL = "partner.HP_CAN.data.production.form.url";
  public static final String PRODUCTION_POST_URL = "partner.HP_CAN.data.production.post.url";
  /** Keys of the portal's no-data form page and no-data post URLs */
  public static final String NO_DATA_FORM_URL = "partner.HP_CAN.no.data.form.url";
  public static final String NO_DATA_POST_URL = "partner.HP_CAN.no.data.post.url";
  
  public static final String TEST_MODE = "Test";
  public static final String PRODUCTION_MODE = "Production";
  /**
   * Transfer mode values. WriteOnly is compared, ignoring case, against
   * dataconnect.general.transferMode, and a match skips all sending.
   */
  public static final String WRITE_ONLY_MODE = "WriteOnly";
  
  public static final String FILE_INPUT_FIELD_NAME = ".upload.field.name";  
  public static final String EMAIL_INPUT_FIELD_NAME = ".upload.email.field.name";  
  public static final String SEND_EMAIL_INPUT_FIELD_NAME = ".upload.send.email.field.name";    
  
  public static final String FORM = ".form.to.parse";
  public static final String SELECT_BOX_TO_PARSE = ".form.select.to.parse";
  public static final String SELECT_BOX_INDEX = ".form.select.index.to.parse";
  /**
   * Fragments appended to a base. For example, base + .num.requests holds the request count, and
   * requests are numbered from 0 below that count.
   */
  public static final String NUMBER_OF_REQUESTS = ".num.requests";
  public static final String REQUEST_BASE = ".request";
  public static final String URL = ".url";
  public static final String REQUIRED_COOKIE = ".required.cookie";
  public static final String SUCCESSFUL_PHRASE = ".successful.phrase";
  public static final String FAILURE_MESSAGE = ".failure.message";
  public static final String PARAM = ".param";
  public static final String PARAM_NAME = ".name";
  public static final String PARAM_VALUE = ".value";
  public static final String NUM_PARAMS = ".num.params";
  public static final String TARGET = ".target";
  
  public static final String OUTPUT_FORMAT_KEY = "partner.HP_CAN.csra.output.format";
  /**
   * Key of the header text that is written unchanged at the start of the CSV file.
   */
  public static final String OUTPUT_HEADERS_KEY = "partner.HP_CAN.csra.output.header";

  
  // Constants for the configuation file property names/values
  public static String CSRA_OUTLET_ID="CSRA_OUTLET_ID";
  public static String PARTNER_PORTAL_ID="PARTNER_PORTAL_ID";
  public static String PARTNER_PORTAL_PWD="PARTNER_PORTAL_PWD";
  public static String CSRA_CONFIRM_EMAIL_ADDRESS="CSRA_CONFIRM_EMAIL_ADDRESS";
 
}
