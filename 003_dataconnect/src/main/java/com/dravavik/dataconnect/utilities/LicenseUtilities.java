package com.dravavik.dataconnect.utilities;

import java.util.Date;

/**
 * Limited license helper; every license and license key is reported as invalid.
 */
public class LicenseUtilities {
	
	/**
	 * Always returns false; the argument is ignored.
	 */
	public static boolean isLicenseValid(String manufacturerId) {
		boolean retc = false;
		
		return retc;
	}
	/**
	 * Always returns false; no key is ever accepted.
	 */
	public static boolean isValidLicenseKey(String manufacturerId, String userId, String key, Date expirationDate) {
		boolean retc = false;
		
		return retc;
	}
}
