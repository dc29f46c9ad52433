/*
 * Generates a secret key for the algorithm named on the command line, at the requested bit size,
 * and writes it as a serialized Java object to the output file. Parsing, algorithm lookup and file
 * errors are caught, printed to stderr and logged.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class KeyGenerator {
	public static final Logger LOG = Logger.getLogger(KeyGenerator.class);

	/**
	 * Main entry point for the program.
	 * 
	 * @param args
	 *            (algorith, keySize, outFile)
	 */
	public static void main(String[] args) {
		LOG.warn("KeyGenerator started");
		System.out.println("KeyGenerator started");

		// With a wrong argument count the method returns before the try, so the "stopped" messages
		// are not printed.
		if (args.length != 3) {
			printUsage();
			return;
		}

		try {
			String alogrithm = args[0];
			// A non-numeric size throws NumberFormatException, which the catch below reports.
			int keySize = Integer.parseInt(args[1]);
			String outFileName = args[2];

			// if the specified algorithm is unknown a
			// java.security.NoSuchAlgorithmException will be thrown
			javax.crypto.KeyGenerator keyGen = javax.crypto.KeyGenerator.getInstance(alogrithm);
			// The size must be one the algorithm accepts, for example 128 for AES; otherwise init
			// throws an exception.
			keyGen.init(keySize);
			SecretKey key = keyGen.generateKey();

			// The key object is serialized whole, so AesCipher.getKey can read it back with
			// ObjectInputStream.readObject.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(outFileName)));
			out.writeObject(key);
			out.flush();
			out.close();
		} catch (Exception e) {
			String msg = "An error occured encrypting the file.  The exception is - " + e.getMessage();
			System.err.println(msg);
			LOG.error(msg, e);
		} finally {
			System.out.println("KeyGenerator stopped");
			LOG.warn("KeyGenerator stopped");
		}
	}

	/**
	 * Sends a usage message to the console.
	 */
	private static void printUsage() {
		LOG.trace("printUsage()");
		System.out.println("\n");
		System.out.println("Usage:  java -jar crypto.jar algorithm keySize outfile");
		System.out.println("\t\talgorith - the encryption algorithm to use (example AES)");
		System.out.println("\t\tkeySize - the number of bits to use for the key (algorithm specific)");
		System.out.println("\t\toutfile - the output (encrypted) filename");
		System.out.println("\n");
	}

}
