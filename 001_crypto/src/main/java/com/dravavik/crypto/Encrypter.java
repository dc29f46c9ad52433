package com.dravavik.crypto;

import javax.crypto.Cipher;

public interface Encrypter {
	/**
	 * Encrypts the plaintext String to an encrypted String
	 * 
	 * @param plainText
	 *            the plaintext String
	 * @return the encrypted String
	 */
	public String encrypt(String plainText);

	/**
	 * The Cipher that is used to perform the encryption
	 * 
	 * @return the encryption Cipher
	 */
	public Cipher getEncryptCipher();
}
