package com.dravavik.crypto;

import javax.crypto.Cipher;

public interface Decrypter {
	/**
	 * Decrypts the encrypted String to a plaintext String
	 * 
	 * @param encrypted
	 *            the encrypted String
	 * @return the plaintext String
	 */
	public String decrypt(String encrypted);

	/**
	 * The Cipher that is used to perform the decryption
	 * 
	 * @return the decryption Cipher
	 */
	public Cipher getDecryptCipher();
}
