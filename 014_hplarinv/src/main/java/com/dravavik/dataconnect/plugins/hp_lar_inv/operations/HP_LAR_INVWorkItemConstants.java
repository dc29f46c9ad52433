package com.dravavik.dataconnect.plugins.hp_lar_inv.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * Class to hold all constants used by all objects in this package
 *
 */
public class HP_LAR_INVWorkItemConstants implements WorkItemConstants {

	// Property key bases for data transport and the file to transport
	public static final String DATA_TRANSPORT_BASE = "partner.HP_LAR_INV.csra.data";
	public static final String NO_DATA_TRANSPORT_BASE = "partner.HP_LAR_INV.csra.no.data";
	public static final String REQUEST_TYPE = ".type";
	public static final String UPLOAD_DATA_BASE = "partner.HP_LAR_INV.data";
	public static final String UPLOAD_NO_DATA_BASE = "partner.HP_LAR_INV.no.data";
	public static final String LOGIN_BASE = "partner.HP_LAR_INV.login";
	/**
	 * The key that FileGenerator sets and DataTransporter reads for the generated file path.
	 */
	public static final String FILE_TO_TRANSPORT = "partner.HP_LAR_INV.csra.file.to.transport";
	/** Keys of the portal's upload form page and upload post URLs, test and production */
	public static final String TEST_FORM_URL = "partner.HP_LAR_INV.data.test.form.url";
	public static final String TEST_POST_URL = "partner.HP_LAR_INV.data.test.post.url";
	public static final String PRODUCTION_FORM_URL = "partner.HP_LAR_INV.data.production.form.url";
	public static final String PRODUCTION_POST_URL = "partner.HP_LAR_INV.data.production.post.url";
	/** Keys of the portal's no-data form page and no-data post URLs, test and production */
	public static final String NO_DATA_TEST_FORM_URL = "partner.HP_LAR_INV.no.data.test.form.url";
	public static final String NO_DATA_TEST_POST_URL = "partner.HP_LAR_INV.no.data.test.post.url";
	public static final String NO_DATA_PRODUCTION_FORM_URL = "partner.HP_LAR_INV.no.data.production.form.url";
	public static final String NO_DATA_PRODUCTION_POST_URL = "partner.HP_LAR_INV.no.data.production.post.url";
	
	// Property key suffixes for the HTTP requests
	public static final String FILE_INPUT_FIELD_NAME = ".upload.field.name";
	public static final String EMAIL_INPUT_FIELD_NAME = ".upload.email.field.name";
	public static final String SEND_EMAIL_INPUT_FIELD_NAME = ".upload.send.email.field.name";
	public static final String FORM = ".form.to.parse";
	/**
	 * Read as an integer count of requests, indexed from 0.
	 */
	public static final String NUMBER_OF_REQUESTS = ".num.requests";
	/**
	 * Request keys are base + REQUEST_BASE + "." + index + suffix, for example
	 * partner.HP_LAR_INV.csra.data.request.0.type.
	 */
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
	
	// Output Headers
	public static final String OUTPUT_FORMAT_KEY = "partner.HP_LAR_INV.csra.output.format";
	public static final String OUTPUT_HEADERS_KEY = "partner.HP_LAR_INV.csra.output.header";
	
	/** Prompted values to be used */
	public static String CSRA_OUTLET_ID = "RESELLER_NUMBER";
	public static String CLIENT_NAME = "RESELLER_NAME";
	public static String COUNTRY_CODE = "COUNTRY_CODE";
	public static String LOCATION = "LOCATION";
	public static String PARTNER_PORTAL_ID = "LOGIN_ID";
	public static String PARTNER_PORTAL_PWD = "PASSWORD";
	public static String CSRA_CONFIRM_EMAIL_ADDRESS = "CSRA_CONFIRM_EMAIL_ADDRESS";
	public static String RESUBMIT_REASON = "RESUBMIT_REASON";

}
