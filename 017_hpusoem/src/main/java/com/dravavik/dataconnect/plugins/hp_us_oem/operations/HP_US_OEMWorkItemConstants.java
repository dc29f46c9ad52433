/*
 * Defines the property keys that this plug-in's operations share through the work item. Full keys
 * are built by appending the dotted suffixes below to one of the base prefixes.
 */
package com.dravavik.dataconnect.plugins.hp_us_oem.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class HP_US_OEMWorkItemConstants implements WorkItemConstants {

    /**
     * Prefix for the upload request chain; DataTransporter reads the request count and each
     * request's type under it.
     */
    public static final String DATA_TRANSPORT_BASE = "partner.HP_US_OEM.csra.data";

    public static final String NO_DATA_TRANSPORT_BASE = "partner.HP_US_OEM.csra.no.data";

    public static final String REQUEST_TYPE = ".type";

    public static final String UPLOAD_DATA_BASE = "partner.HP_US_OEM.data";

    public static final String UPLOAD_NO_DATA_BASE = "partner.HP_US_OEM.no.data";

    public static final String LOGIN_BASE = "partner.HP_US_OEM.login";

    /**
     * FileGenerator sets this to the full path of the file it writes, and DataTransporter's
     * cleanUp reads it to move that file.
     */
    public static final String FILE_TO_TRANSPORT = "partner.HP_US_OEM.csra.file.to.transport";
    /** Keys of the portal's upload form page and upload post URLs, test and production */
    public static final String TEST_FORM_URL = "partner.HP_US_OEM.data.test.form.url";
    public static final String TEST_POST_URL = "partner.HP_US_OEM.data.test.post.url";
    public static final String PRODUCTION_FORM_URL = "partner.HP_US_OEM.data.production.form.url";
    public static final String PRODUCTION_POST_URL = "partner.HP_US_OEM.data.production.post.url";
    /** Keys of the portal's no-data form page and no-data post URLs, test and production */
    public static final String NO_DATA_TEST_FORM_URL = "partner.HP_US_OEM.no.data.test.form.url";
    public static final String NO_DATA_TEST_POST_URL = "partner.HP_US_OEM.no.data.test.post.url";
    public static final String NO_DATA_PRODUCTION_FORM_URL = "partner.HP_US_OEM.no.data.production.form.url";
    public static final String NO_DATA_PRODUCTION_POST_URL = "partner.HP_US_OEM.no.data.production.post.url";

    /**
     * Suffixes starting with a dot are never used alone; the data base plus REQUEST_BASE, ".0" and
     * REQUEST_TYPE gives the key for the first request's type.
     */
    public static final String FILE_INPUT_FIELD_NAME = ".upload.field.name";

    public static final String EMAIL_INPUT_FIELD_NAME = ".upload.email.field.name";

    public static final String SEND_EMAIL_INPUT_FIELD_NAME = ".upload.send.email.field.name";

    public static final String FORM = ".form.to.parse";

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

    public static final String OUTPUT_FORMAT_KEY = "partner.HP_US_OEM.csra.output.format";

    /**
     * FileGenerator casts the value stored under this key to String and writes it unchanged at the
     * start of the file.
     */
    public static final String OUTPUT_HEADERS_KEY = "partner.HP_US_OEM.csra.output.header";

    /**
     * These four keys match the names of the prompted values in the manufacturer configuration;
     * unlike the others they are not final.
     */
    public static String CSRA_OUTLET_ID = "CSRA_OUTLET_ID";

    public static String PARTNER_PORTAL_ID = "PARTNER_PORTAL_ID";

    public static String PARTNER_PORTAL_PWD = "PARTNER_PORTAL_PWD";

    public static String CSRA_CONFIRM_EMAIL_ADDRESS = "CSRA_CONFIRM_EMAIL_ADDRESS";

}
