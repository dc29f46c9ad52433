package com.dravavik.dataconnect.license;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The LicenseManager is used to validate and store the license keys provided to DataConnect.
 * Each license consists of a manufacturer id, a user, an expiration date and a key that is
 * an MD5 hash of the other three values.
 *
 */
public class LicenseManager {
    
    private static final Logger LOG = Logger.getLogger(LicenseManager.class);

    // Secret salt appended to the hashed license fields; never give it out.
    private static final String DATA_CONNECT_INTERNAL_KEY = "LICENSE_SALT_PLACEHOLDER";
    private static final String LICENSE_FILE_NAME = "license.properties";
    private static final String LICENSE_PREFIX = "dataconnect";
    private static final String INDEX_KEY = ".{0}";
    private static final String MFG_ID_KEY = ".manufacturerIid";
    private static final String USER_ID_KEY = ".userid";
    private static final String EXPIRATION_DATE_KEY = ".expirationdate";
    private static final String LICENSE_KEY = ".licensekey";
    private static final String EXPIRATION_DATE_FORMAT = "MM/dd/yyyy";
    private static final SimpleDateFormat EXPIRATION_DATE_FORMATTER = new SimpleDateFormat(EXPIRATION_DATE_FORMAT); 
    private static final String HASH_TYPE = "MD5";
    private static final String SEPARATOR_STRING = "|";
    
    private static ConcurrentHashMap<String,License> LICENSE_MAP = new ConcurrentHashMap<String,License>();
    
    private static final Object LOCK = new Object();
    
    // our data connect level of licensing
    public static final String DATACONNECT_MFG_ID = "DataConnect";
    
    // Prevent instantiation
    private LicenseManager() {
        LOG.trace("LicenseManager()");
        // just need to prevent instantiation...
    }
    
    /**
     * Loads the license Properties file and adds the licenses it contains to the license map.
     * Invalid licenses are logged but still added.
     */
    public static void initialize() {
        LOG.trace("initialize()");
        try {
        	File file = createLicenseFile();
        	Properties props = ConfigurationManager.loadPropertiesFile(file);
        	createLicenseMap(props);
        } catch( Exception e ) {
        	String msg = "Unable to load the License File";
        	LOG.error(msg, e);
        }
	}

    private static File createLicenseFile() {
        LOG.trace("createLicenseFile()");
		StringBuilder buf = new StringBuilder();
        buf.append(ConfigurationManager.getInstallationDir());
        buf.append(File.separator);
        buf.append("config");
        buf.append(File.separator);
        buf.append(LICENSE_FILE_NAME);
		File file = new File(buf.toString());
		if( !file.exists() ) {
			LOG.warn("The License File '"+buf.toString()+"' does NOT exist");
		}		
        return file;
	}

	/**
	 * This creates the license map by reading the licenses from the Properties 
	 * and checking their validity.
	 * @param props The Properties containing the data connect licenses.
	 */
	private static void createLicenseMap(Properties props) {
        LOG.trace("createLicenseMap(Properties)");
		if( props != null ) {
			int index = 0;
			License license = null;
			do {
				license = extractLicense(props, index++);
				if( license != null ) {
					LICENSE_MAP.put(license.getManufacturerId(), license);
				}
			} while( license != null );
		}
	}

	/**
     * Extract the License's information from their Properties. An invalid key is logged.
	 * @param props The Properties container the data connect licenses.
	 * @param index The specific license to loade from the Properties.
     * @return Null if no license was found with the provided index. Otherwise the
     *         license, whether valid or not.
	 */
	private static License extractLicense(Properties props, int index) {
        LOG.trace("extractLicense(Properties, int)");
		License license = null;
		if( props != null ) {
			String baseKey = LICENSE_PREFIX + MessageFormat.format(INDEX_KEY, index);
			String mfgId = props.getProperty(baseKey + MFG_ID_KEY);
			if(mfgId == null || mfgId.length() == 0) {
				return license;
			}
			String userName = props.getProperty(baseKey + USER_ID_KEY);
			String expirationDate = props.getProperty(baseKey + EXPIRATION_DATE_KEY);
			String licenseKey = props.getProperty(baseKey + LICENSE_KEY);
			if( !isValidKey(mfgId, userName, expirationDate, licenseKey) ) {
				String msg = "An invalid license key exists for manufacturer '"+mfgId+"'.";
				LOG.error(msg);
			}
			license = new License(mfgId, userName, expirationDate, licenseKey);
		}
		return license;
	}

	
	private static Properties encodeLicense(License license, int index) {
        LOG.trace("encodeLicense(License,int)");
		Properties props = null;
		if (license != null) {
			props = new Properties();
			String baseKey = LICENSE_PREFIX + MessageFormat.format(INDEX_KEY, index);
			props.put(baseKey + MFG_ID_KEY, license.getManufacturerId());
			props.put(baseKey + USER_ID_KEY, license.getUserName());
			props.put(baseKey + EXPIRATION_DATE_KEY, license.getExpirationDate());
			props.put(baseKey + LICENSE_KEY, license.getLicenseKey());
		}
		return props;
	}

	/**
     * Cheks whether the particular manufacturer has a license to use DataConnect.
     * @param manufacturerId The manufacturer whose id is to be checked. Null is allowed
     *                       and false will be returned.
	 * @return True if the manufacturer has a valid, unexpired license, false
     *         otherwise.
	 */
	public static boolean isLicensed(String manufacturerId) {
        LOG.trace("isLicensed(String)");
        LicenseManager.initialize();
		boolean licensed = false;		
		if( manufacturerId != null ) {
			License license = LICENSE_MAP.get(manufacturerId);
            licensed = isValidKey(license);
		}
		return licensed;
	}

    /**
     * Validate the key provided by the package. 
     * @param  license The license to be validated. Null is allowed and false will be returned.
     * @return True if the parameters form a valid and unexpired license key, false
     *         otherwise.
     */
    private static boolean isValidKey(License license) {
        LOG.trace("isValidKey(License)");
        boolean valid = false;
        if( license != null ) {
            valid = isValidKey(
                             license.getManufacturerId(), 
                                 license.getUserName(), 
                                 license.getExpirationDate(), 
                                 license.getLicenseKey());
        }
        return valid;
    }

    /**
	 * Validate the key provided by the packaging tool. 
	 * @param manufacturerId The manufacturer badge id.
	 * @param userName       The user who the license was issued to.
	 * @param expirationDate The expiration date to be validated.
	 * @param licenseKey     The validation key of the id, user, and expiration date.
	 * @return True if the parameters form a valid and unexpired license key, false
     *         otherwise.
	 */
	public static boolean isValidKey(String manufacturerId, 
	                                 String userName, 
									 String expirationDate, 
									 String licenseKey) {
        LOG.trace("isValidKey(String, String, String, String)");
		boolean valid = false;
        if( !isExpirationPassed(expirationDate) && licenseKey != null ) {
        	String calculatedLicenseKey = generateLicenseKey(
                                                             manufacturerId, 
															 userName, 
															 expirationDate);
        	valid = calculatedLicenseKey != null
        	        && MessageDigest.isEqual(licenseKey.getBytes(StandardCharsets.UTF_8),
        	                                 calculatedLicenseKey.getBytes(StandardCharsets.UTF_8));
        }
        return valid;
	}

	/**
	 * This method generates the key for the provided parameters. It uses MD5 to generate the hash.
	 * @param manufacturerId The manufacturer badge id.
	 * @param userName       The user who the license was issued to.
	 * @param expirationDate The expiration date.
	 * @return The generated license key value. 
	 */
	private static String generateLicenseKey(String manufacturerId, 
			                                 String userName, 
											 String expirationDate) {
        LOG.trace("generateLicenseKey(String, String, String)");
		String hashword = null;
        try {
			StringBuilder buf = new StringBuilder();
			buf.append(manufacturerId);
			buf.append(SEPARATOR_STRING);
			buf.append(userName);
			buf.append(SEPARATOR_STRING);
			buf.append(expirationDate);
			buf.append(SEPARATOR_STRING);
			buf.append(DATA_CONNECT_INTERNAL_KEY);
			MessageDigest md5 = MessageDigest.getInstance(HASH_TYPE);
			md5.update(buf.toString().getBytes());
			BigInteger hash = new BigInteger(1, md5.digest());
			hashword = hash.toString(16);
        } catch( NoSuchAlgorithmException nsae ) {
        	LOG.error("Unable to find the '" + HASH_TYPE + "' algorithm.  Unable to generate license keys.", nsae);
        }
        return hashword;
	}


    /**
     * Validate that expiration date has passed. 
     * @return True if the expriation date has passed. False otherwise, including when
     *         the date cannot be parsed.
     */
    public static boolean isExpirationPassed(String expirationDate) {
        LOG.trace("isExpirationPassed(String expriationDate)");
        boolean expired = false;
        try {
            // get instance will use the default time and timezone
        	Calendar expirDate = Calendar.getInstance();
        	expirDate.setTime(EXPIRATION_DATE_FORMATTER.parse(expirationDate));
        	Calendar now = Calendar.getInstance();
            expired = now.after(expirDate);
        } catch( Exception e ) {
        	LOG.error("Error parsing the expiration date.", e);
        }
        return expired;
    }

	/**
	 * This will validate and save the four parameters that define a license.
	 * 
	 * @param manufacturerId The manufacturer badge id.
	 * @param userName       The user who the license was issued to
	 * @param expirationDate The expiration date
	 * @param licenseKey     The user license key
	 * @throws RuntimeException if the license is not valid.
	 */
	public static void addLicense(String manufacturerId, 
								  String userName, 
								  String expirationDate, 
								  String licenseKey) {
        LOG.trace("addLicense(String, String, String, String)");
		if( !isValidKey(
					manufacturerId, 
					userName, 
					expirationDate, 
					licenseKey) ) {
			String msg = "Attempting to save an invalid license";
			LOG.error(msg);
			throw new RuntimeException(msg);
		}
		License license = new License(manufacturerId, userName, expirationDate, licenseKey);
		LICENSE_MAP.put(license.getManufacturerId(), license);
		saveLicenses();
	}


	/**
	 * Store the license keys in the DataConnect LICENSE_FILE_NAME.
	 */
	private static void saveLicenses() {
        LOG.trace("saveLicenses()");
        synchronized(LOCK) {
			Set<String> keys = LICENSE_MAP.keySet();
			int index = 0;
			Properties properties = new Properties();
			for (String key : keys) {
				License license = LICENSE_MAP.get(key);
				properties.putAll(encodeLicense(license, index++));
			}
			File file = createLicenseFile();
	
			ConfigurationManager.savePropertiesFile(file, properties);
        }
	}

	
	/**
	 * Access a License object given its manufacturer ID. Null is returned if no license was found;
	 * the returned License is not checked for validity.
	 * @param manufacturerId The manufacturer whose license is desired. Cannot be null.
	 * @return The License object if it exists, null otherwise.
	 */
	public static License getLicense(String manufacturerId) {
        LOG.trace("getLicense(String)");
		return LICENSE_MAP.get(manufacturerId);
	}

	public static class License {
		
		private String manufacturerId = null;
		private String userName       = null;
		private String expirationDate = null;
		private String licenseKey     = null;
		
		/**
		 * Instantiate a new license object with the argument data.
		 * @param manufacturerId The manufacturer identifier.
		 * @param userName The user
		 * @param expirationDate The expiration date.
		 * @param licenseKey The license key.
		 */
		License(String manufacturerId, String userName, String expirationDate,
				String licenseKey) {
			this.manufacturerId = manufacturerId;
			this.userName = userName;
			this.expirationDate = expirationDate;
			this.licenseKey = licenseKey;
		}
		
		public String getManufacturerId() {
			return manufacturerId;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public String getExpirationDate() {
			return expirationDate;
		}
		
		public String getLicenseKey(){
			return licenseKey;
		}		
	}
}
