/*
 * Holds the property keys that the HP_US operations read from and write to the work item. Full
 * keys such as DATA_TRANSPORT_BASE are used alone or as bases. The constants that start with a dot
 * are suffixes appended to a base, so DATA_TRANSPORT_BASE + NUMBER_OF_REQUESTS gives
 * "partner.HP_US.csra.data.num.requests", and DATA_TRANSPORT_BASE + REQUEST_BASE + 0 +
 * REQUEST_TYPE gives "partner.HP_US.csra.data.request0.type", as DataTransporter builds them.
 */
package com.dravavik.dataconnect.plugins.hp_us.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

/**
 * This class defines the keys used in the Work Item.
 */
public class HP_USWorkItemConstants implements WorkItemConstants {
	/************ Constants **********************/
	public static final String DATA_TRANSPORT_BASE = "partner.HP_US.csra.data";
	/**
	 * Base for the no-data request sequence that NoDataTransporter runs, counted under
	 * partner.HP_US.csra.no.data.num.requests.
	 */
	public static final String NO_DATA_TRANSPORT_BASE = "partner.HP_US.csra.no.data";
	public static final String REQUEST_TYPE = ".type";
	public static final String UPLOAD_DATA_BASE = "partner.HP_US.data";
	public static final String UPLOAD_NO_DATA_BASE = "partner.HP_US.no.data";
	public static final String LOGIN_BASE = "partner.HP_US.login";
	/**
	 * Holds the path FileGenerator wrote the CSV to; DataTransporter.cleanUp moves that file into
	 * the transformed folder.
	 */
	public static final String FILE_TO_TRANSPORT = "partner.HP_US.csra.file.to.transport";
	/** Keys of the portal's upload form page and upload post URLs, test and production */
	public static final String TEST_FORM_URL = "partner.HP_US.data.test.form.url";
	public static final String TEST_POST_URL = "partner.HP_US.data.test.post.url";
	public static final String PRODUCTION_FORM_URL = "partner.HP_US.data.production.form.url";
	public static final String PRODUCTION_POST_URL = "partner.HP_US.data.production.post.url";
	/** Keys of the portal's no-data form page and no-data post URLs, test and production */
	public static final String NO_DATA_TEST_FORM_URL = "partner.HP_US.no.data.test.form.url";
	public static final String NO_DATA_TEST_POST_URL = "partner.HP_US.no.data.test.post.url";
	public static final String NO_DATA_PRODUCTION_FORM_URL = "partner.HP_US.no.data.production.form.url";
	public static final String NO_DATA_PRODUCTION_POST_URL = "partner.HP_US.no.data.production.post.url";
	/**
	 * The suffixes from here down carry no base and only form keys when appended to one.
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
	public static final String OUTPUT_FORMAT_KEY = "partner.HP_US.csra.output.format";
	/**
	 * The header text that FileGenerator.writeHeader writes verbatim at the top of the file.
	 */
	public static final String OUTPUT_HEADERS_KEY = "partner.HP_US.csra.output.header";
	
	/**************** Manufacturer Specific Constants ******************/
	public static String CSRA_OUTLET_ID = "CSRA_OUTLET_ID";
	/**
	 * Each equals the name of a prompted value in the manufacturer configuration; CSRA_OUTLET_ID
	 * supplies the prefix of the generated file name.
	 */
	public static String PARTNER_PORTAL_ID = "PARTNER_PORTAL_ID";
	public static String PARTNER_PORTAL_PWD = "PARTNER_PORTAL_PWD";
	public static String CSRA_CONFIRM_EMAIL_ADDRESS = "CSRA_CONFIRM_EMAIL_ADDRESS";
}
