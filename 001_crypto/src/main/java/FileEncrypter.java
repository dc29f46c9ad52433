import com.dravavik.crypto.AesCipher;
import com.dravavik.crypto.Encrypter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.CipherOutputStream;

import org.apache.log4j.Logger;

public class FileEncrypter {
	// methods from log4j, logging messages to the console
	private static final Logger LOG = Logger.getLogger(FileEncrypter.class);

	// input/output buffer size
	private static final int BUFFER_SIZE = 1024;

	// supported algorithm
	private static final String AES_ALGORITHM = "AES";

	// map of string names to algorithm implementations - readily expandable
	private static Map<String, Encrypter> algorithmMap = new HashMap<String, Encrypter>();

	static {
		algorithmMap.put(AES_ALGORITHM, new AesCipher());
	}

	/**
	 * Private constructor.
	 */
	private FileEncrypter() {
		LOG.trace("FileEncrypter()");
	}

	/**
	 * Program entry point.
	 * 
	 * @param args
	 *            (algorithm, infile and outfile)
	 */
	public static void main(String[] args) {
		LOG.warn("FileEncrypter started");
		System.out.println("FileEncrypter started");

		try {
			// setup valid parameters
			if (args.length != 3) {
				printUsage();
				return;
			}

			// get the algorithm to use for encryption (string->instance map)
			Encrypter encrypter = algorithmMap.get(args[0]);
			if (encrypter == null) {
				System.err.println("\nUnknown encryption algorithm selected.\n");
				return;
			}

			// make sure the plaintext inputfile exists
			File inFile = new File(args[1]);
			if (inFile.exists() == false) {
				System.err.println("\nUnable to locate input file - '" + args[1] + "'.");
				return;
			}

			// setup the outfile file
			File outFile = new File(args[2]);

			// encrypt the entire infile to the outfile
			encryptFile(encrypter, inFile, outFile);

		} catch (Exception e) {
			String msg = "An error occured encrypting the file.  The exception is - " + e.getMessage();
			System.err.println(msg);
			LOG.error(msg, e);
		} finally {
			System.out.println("FileEncrypter stopped");
			LOG.warn("FileEncrypter stopped");
		}
	}

	/**
	 * Sends a usage message to the console.
	 */
	private static void printUsage() {
		LOG.trace("printUsage()");
		System.out.println("\n");
		System.out.println("Usage:  java -jar crypto.jar algorithm infile outfile");
		System.out.println("\t\talgorith - the encryption algorithm to use (example AES)");
		System.out.println("\t\tinfile - the input (plaintext) filename");
		System.out.println("\t\toutfile - the output (encrypted) filename");
		System.out.println("\t\tIt is assumed that the key file is at com/dravavik/crypto/aesKey");
		System.out.println("\n");
	}

	/**
	 * Encrypts the input stream to the output stream.
	 * 
	 * @param encrypter
	 *            the encrypter that knows how to encrypt the infile
	 * @param inFile
	 *            the plaintext file
	 * @param outFile
	 *            the (output) encrypted file
	 * @throws Exception
	 *             should an unexpected error occur at any point
	 */
	private static void encryptFile(Encrypter encrypter, File inFile, File outFile) throws Exception {
		LOG.trace("encryptFile(Encrypter, File, File)");

		byte[] buffer = new byte[BUFFER_SIZE];
		BufferedInputStream in = null;
		CipherOutputStream out = null;

		try {
			// using IO streams
			in = new BufferedInputStream(new FileInputStream(inFile));
			out = new CipherOutputStream(new FileOutputStream(outFile), encrypter.getEncryptCipher());

			int count;
			while ((count = in.read(buffer)) > 0) {
				// write the converted buffer to the CipherOutputStream
				out.write(buffer, 0, count);
			}
			// closing here reports a failure to write the last of the output
			out.close();
		} finally {
			if (out != null) {
				try {
					// ensure everything was written to the ouput file
					out.flush();
				} catch (Exception ignore) {
				}
				try {
					out.close();
				} catch (Exception ignore) {
				}
			}
			if (in != null) {
				try {
					// there's no output to loose so closing ensures a closed
					// input
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
