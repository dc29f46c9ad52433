import com.dravavik.crypto.AesCipher;
import com.dravavik.crypto.Decrypter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.CipherInputStream;

import org.apache.log4j.Logger;

public class FileDecrypter {
	// methods from log4j, logging messages to the console
	private static final Logger LOG = Logger.getLogger(FileDecrypter.class);

	// input/output buffer size
	private static final int BUFFER_SIZE = 1024;

	// supported algorithm
	private static final String AES_ALGORITHM = "AES";

	// map of string names to algorithm implementations - readily expandable
	private static Map<String, Decrypter> algorithmMap = new HashMap<String, Decrypter>();

	static {
		algorithmMap.put(AES_ALGORITHM, new AesCipher());
	}

	/**
	 * Private constructor.
	 */
	private FileDecrypter() {
		LOG.trace("FileDecrypter()");
	}

	/**
	 * Program entry point.
	 * 
	 * @param args
	 *            (algorithm, infile and outfile)
	 */
	public static void main(String[] args) {
		LOG.warn("FileDecrypter started");
		System.out.println("FileDecrypter started");

		try {
			// setup valid parameters
			if (args.length != 3) {
				printUsage();
				return;
			}

			// get the algorithm to use for decryption (string->instance map)
			Decrypter decrypter = algorithmMap.get(args[0]);
			if (decrypter == null) {
				System.err.println("\nUnknown decryption algorithm selected.\n");
				return;
			}

			// make sure the encrypted inputfile exists
			File inFile = new File(args[1]);
			if (inFile.exists() == false) {
				System.err.println("\nUnable to locate input file - '" + args[1] + "'.");
				return;
			}

			// setup the outfile file
			File outFile = new File(args[2]);

			// decrypt the entire infile to the outfile
			decryptFile(decrypter, inFile, outFile);

		} catch (Exception e) {
			String msg = "An error occured decrypting the file.  The exception is - " + e.getMessage();
			System.err.println(msg);
			LOG.error(msg, e);
		} finally {
			System.out.println("FileDecrypter stopped");
			LOG.warn("FileDecrypter stopped");
		}
	}

	/**
	 * Sends a usage message to the console.
	 */
	private static void printUsage() {
		LOG.trace("printUsage()");
		System.out.println("\n");
		System.out.println("Usage:  java -cp crypto.jar FileDecrypter algorithm infile outfile");
		System.out.println("\t\talgorith - the decryption algorithm to use (example AES)");
		System.out.println("\t\tinfile - the input (encrypted) filename");
		System.out.println("\t\toutfile - the output (plaintext) filename");
		System.out.println("\t\tIt is assumed that the key file is at com/dravavik/crypto/aesKey");
		System.out.println("\n");
	}

	/**
	 * Decrypts the input stream to the output stream.
	 * 
	 * @param decrypter
	 *            the decrypter that knows how to decrypt the infile
	 * @param inFile
	 *            the encrypted file
	 * @param outFile
	 *            the (output) plaintext file
	 * @throws Exception
	 *             should an unexpected error occur at any point
	 */
	private static void decryptFile(Decrypter decrypter, File inFile, File outFile) throws Exception {
		LOG.trace("decryptFile(Decrypter, File, File)");
		
		byte[] buffer = new byte[BUFFER_SIZE];
		BufferedOutputStream out = null;
		CipherInputStream in = null;

		try {
			// using IO streams
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			in = new CipherInputStream(new FileInputStream(inFile), decrypter.getDecryptCipher());

			int count;
			while ((count = in.read(buffer)) > 0) {
				// write the converted buffer to the OutputStream
				out.write(buffer, 0, count);
			}
			// closing here reports a failure to write the last of the output
			out.close();
		} finally {
			if (out != null) {
				try {
					// ensure everything was written to the output file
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
