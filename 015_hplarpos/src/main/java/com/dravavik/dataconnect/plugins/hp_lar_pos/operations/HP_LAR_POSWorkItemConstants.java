package com.dravavik.dataconnect.plugins.hp_lar_pos.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * HP_LAR_POS specific WorkItemConstants
 * 
 * These are constants which point to a value in a WorkItem object.
 */
public class HP_LAR_POSWorkItemConstants implements WorkItemConstants
{     
	
    // The data base for 'something to send' request information
    public static final String DATA_TRANSPORT_BASE = "partner.HP_LAR_POS.csra.data";
    
    // The data base for 'nothing to send' request information
    public static final String NO_DATA_TRANSPORT_BASE = "partner.HP_LAR_POS.csra.no.data";
    
    // The key reflecting the type of request to be used... NoData, Login, or FileUpload
    public static final String REQUEST_TYPE = ".type";
    
    // Base information for creating something to send requests
    public static final String UPLOAD_DATA_BASE = "partner.HP_LAR_POS.data";
    
    // Base information for creating nothing to send requests
    public static final String UPLOAD_NO_DATA_BASE = "partner.HP_LAR_POS.no.data";
    
    // Maintain login information for HP_LAR_POS, e.g. username, password
    public static final String LOGIN_BASE = "partner.HP_LAR_POS.login";
    
    // The fully qualified name of the generated file that is transferred to HP_LAR_POS.
    // This value is set by the FileGenerator when it opens the output file.
    public static final String FILE_TO_TRANSPORT = "partner.HP_LAR_POS.csra.file.to.transport";
    /** Keys of the portal's upload form page and upload post URLs, test and production */
    public static final String TEST_FORM_URL = "partner.HP_LAR_POS.data.test.form.url";
    public static final String TEST_POST_URL = "partner.HP_LAR_POS.data.test.post.url";
    public static final String PRODUCTION_FORM_URL = "partner.HP_LAR_POS.data.production.form.url";
    public static final String PRODUCTION_POST_URL = "partner.HP_LAR_POS.data.production.post.url";
    /** Keys of the portal's no-data form page and no-data post URLs, test and production */
    public static final String NO_DATA_TEST_FORM_URL = "partner.HP_LAR_POS.no.data.test.form.url";
    public static final String NO_DATA_TEST_POST_URL = "partner.HP_LAR_POS.no.data.test.post.url";
    public static final String NO_DATA_PRODUCTION_FORM_URL = "partner.HP_LAR_POS.no.data.production.form.url";
    public static final String NO_DATA_PRODUCTION_POST_URL = "partner.HP_LAR_POS.no.data.production.post.url";
    
    // The name of the field in the form that identifies the upload field/component
    public static final String FILE_INPUT_FIELD_NAME = ".upload.field.name";
    
    // The name of the field in the form that identifies the email field/component
    public static final String EMAIL_INPUT_FIELD_NAME = ".upload.email.field.name";

    // The name of the field in the form that identifies the send email field/component
    public static final String SEND_EMAIL_INPUT_FIELD_NAME = ".upload.send.email.field.name";

    // The name of the form to parse and process
    public static final String FORM = ".form.to.parse";
    
    // The number of requests to perform
    public static final String NUMBER_OF_REQUESTS = ".num.requests";
    
    // The base information for a request, must be proceeded by a number between 0 and 'numRequests - 1'
    public static final String REQUEST_BASE = ".request";
    
    // The key for pointing to the url for a request, must be proceeded by a number between 0 and 'numRequests - 1', and the REQUEST_BASE
    public static final String URL = ".url";
    
    // The key for determining if a request requires a certain cookie, if this key is not present then
    // no cookie is required.
    public static final String REQUIRED_COOKIE = ".required.cookie";
    
    // The key for determining if a response was successful.
    // If this key, and the key 'FAILURE_MESSAGE', are not defined then no message will be searched
    // for in the response and the assumption will be that the message was successful.
    public static final String SUCCESSFUL_PHRASE = ".successful.phrase";
    
    // The key for determining if a response was unsucessful, should be identified by a phrase in the returned message.
    // Note, if this key, and the 'SUCCESSFUL_PHRASE' key, are not defined then no message will be searched
    // for in the response and the assumption will be that the message was successful.
    public static final String FAILURE_MESSAGE = ".failure.message";
    
    // The key for pointing to the parameter associated to a request
    // Each parameter in a request must follow the same suffix, i.e.
    // partner.HP_LAR_POS.data.request.0.param.0.name=login
    // partner.HP_LAR_POS.data.request.0.param.0.value=test
    // partner.HP_LAR_POS.data.request.0.param.1.name=pwd
    // partner.HP_LAR_POS.data.request.0.param.1.value=test
    public static final String PARAM = ".param";
    
    // The key for pointing to the name of the parameter
    public static final String PARAM_NAME = ".name";
    
    // The key for pointing to the value of the parameter
    public static final String PARAM_VALUE = ".value";
    
    // The key for pointing to the number of parameters associated to a request
    public static final String NUM_PARAMS = ".num.params";
    
    // The key to point the the target of the request, e.g. returnTo
    public static final String TARGET = ".target";
    
    // The key for retrieving the output format - CSV or fixed width
    public static final String OUTPUT_FORMAT_KEY = "partner.HP_LAR_POS.csra.output.format";
    
    // The key for retrieving the headers, only if they EXIST...
    public static final String OUTPUT_HEADERS_KEY = "partner.HP_LAR_POS.csra.output.header";

    // Key values for the Prompted Values
    public static String CSRA_OUTLET_ID = "RESELLER_NUMBER"; 
    /**
     * These keys are public but not final, so they can be reassigned at runtime; RESELLER_NAME
     * matches the client name prompted value.
     */
    public static String CLIENT_NAME = "RESELLER_NAME"; 
    public static String COUNTRY_CODE = "COUNTRY_CODE"; 
    /**
     * Matches the LOCATION prompted value key.
     */
    public static String LOCATION = "LOCATION"; 
    public static String PARTNER_PORTAL_ID = "LOGIN_ID"; 
    public static String PARTNER_PORTAL_PWD = "PASSWORD"; 
    public static String CSRA_CONFIRM_EMAIL_ADDRESS = "CSRA_CONFIRM_EMAIL_ADDRESS";
    /**
     * Matches the RESUBMIT_REASON prompted value key.
     */
    public static String RESUBMIT_REASON = "RESUBMIT_REASON";

}
