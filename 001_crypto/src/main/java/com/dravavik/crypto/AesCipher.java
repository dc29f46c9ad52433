package com.dravavik.crypto;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.Key;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public class AesCipher implements Decrypter, Encrypter {
	// methods from log4j, logging messages to the console
	private static final Logger LOG = Logger.getLogger(AesCipher.class);

	private static final String ALGORITHM_NAME = "AES";

	private static final String DEFAULT_KEY_FILE = "com/dravavik/crypto/aesKey";

	// decrypt cipher, initialized in the constructor
	private Cipher decryptCipher = null;

	// encrypt cipher, initialized in the constructor
	private Cipher encryptCipher = null;

	/**
	 * Default constructor that uses the key file name specified by
	 * DEFAULT_KEY_FILE.
	 */
	public AesCipher() {
		LOG.trace("AesCipher()");
		initialize(DEFAULT_KEY_FILE);
	}

	/**
	 * Takes the name of the key file as a parameter.
	 * 
	 * @param keyFile
	 *            - the key file name
	 */
	public AesCipher(String keyFile) {
		LOG.trace("AesCipher(String)");
		initialize(keyFile);
	}

	/**
	 * Utility method for initializing the ciphers.
	 * 
	 * @param keyFile
	 *            - the key file name
	 */
	private void initialize(String keyFile) {
		try {
			// retrieve the key
			Key key = getKey(keyFile);
			
			// get an instance of the AES decryption cipher
			decryptCipher = Cipher.getInstance(ALGORITHM_NAME);
			decryptCipher.init(Cipher.DECRYPT_MODE, key);

			// get an instance of the AES encryption cipher
			encryptCipher = Cipher.getInstance(ALGORITHM_NAME);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key);

		} catch (Exception e) {
			// allow constructor to pass along exception
			String msg = "An error occured while initializing AesCipher.  The exception is - " + e.getMessage();
			LOG.error(msg, e);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.dravavik.crypto.Decrypter#getDecryptCipher()
	 */
	public Cipher getDecryptCipher() {
		LOG.trace("getDecryptCiper()");
		return decryptCipher;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.dravavik.crypto.Encrypter#getEncryptCipher()
	 */
	public Cipher getEncryptCipher() {
		LOG.trace("getEncryptCipher()");
		return encryptCipher;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.dravavik.crypto.Decrypter#decrypt(java.lang.String)
	 */
	public String decrypt(String encrypted) {
		LOG.trace("decrypt(String)");

		String plainText = null;
		try {
			if (encrypted != null) {
				// first decode the encrypted hex string
				byte[] input = convertFromHex(encrypted);

				// then decrypt the bytes
				byte[] output = decryptCipher.doFinal(input);

				// then default decode the bytes into the plaintext string
				plainText = new String(output);
			}
		} catch (Exception e) {
			String msg = "An error occured while attempting to decrypt.  The exception is - " + e.getMessage();
			LOG.error(msg, e);
			throw new RuntimeException(msg);
		}

		return plainText;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.dravavik.crypto.Encrypter#encrypt(java.lang.String)
	 */
	public String encrypt(String plainText) {
		LOG.trace("encrypt(String)");

		String encrypted = null;
		try {
			if (plainText != null) {
				// first default encode the plaintext string into bytes
				byte[] input = plainText.getBytes();

				// then encrypt the bytes
				byte[] output = encryptCipher.doFinal(input);

				// then hex encode the encrypted bytes
				encrypted = convertToHex(output);
			}
		} catch (Exception e) {
			String msg = "An error occured while attempting to encrypt.  The exception is - " + e.getMessage();
			LOG.error(msg, e);
			throw new RuntimeException(msg);
		}

		return encrypted;
	}

	/**
	 * Retrieves the symetric encryption key.
	 * 
	 * @return the secret key.
	 * @throws Exception
	 */
	private Key getKey(String keyFile) throws Exception {
		LOG.trace("getKey(String)");
		Key key = null;
		ObjectInputStream ois = null;
		try {
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(keyFile);
			if (is == null) {
				throw new Exception("Unable to locate the key file - " + keyFile);
			}
			
			ois = new ObjectInputStream(is);
			Object obj = ois.readObject();
			if (obj instanceof Key) {
				key = (Key) obj;
			}
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception ignore) {
				}
			}
		}

		return key;
	}

	/**
	 * Converts a hex String input to a byte array.
	 * 
	 * @param input
	 *            hex string
	 * @return byte array of input hex string
	 */
	private byte[] convertFromHex(String input) {
		LOG.trace("convertFromHex(String)");

		byte[] buf = new byte[input.length() / 2];

		for (int i = 0; i < input.length(); i += 2) {
			String sub = input.substring(i, i + 2);
			buf[i / 2] = Integer.valueOf(sub, 16).byteValue();
		}
		
		return buf;
	}

	/**
	 * Converts a byte array to a hex string.
	 * 
	 * @param input
	 *            byte array
	 * @return hex string
	 */
	private String convertToHex(byte[] input) {
		LOG.trace("convertToHex(byte[])");

		StringBuilder buf = new StringBuilder(input.length * 2);

		for (byte anInput : input) {
			int x = anInput & 0xff; // force signed byte to an unsigned int
			if (x < 0x10) {
				buf.append("0");
			}
			buf.append(Integer.toString(x, 16));
		}

		return buf.toString();
	}
}
