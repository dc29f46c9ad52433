/*
 * Tests the KeyGenerator, FileEncrypter and FileDecrypter command-line tools by calling their main
 * methods with argument arrays and checking what they leave in a temporary directory. The key test
 * deserializes the written key. The encryption test makes a byte-for-byte round trip of random
 * data. The argument test checks that no output file appears. The failure test captures standard
 * error while the output device refuses writes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoToolsTest {
	/**
	 * JUnit injects a new directory for each test method, so one test's files never reach another.
	 */
	@TempDir
	Path dir;

	@Test
	void keyGeneratorWritesAnAesKeyOfTheRequestedSize() throws Exception {
		Path keyFile = dir.resolve("key");
		// The arguments are the algorithm name, the key size in bits and the output path.
		KeyGenerator.main(new String[] { "AES", "256", keyFile.toString() });

		// The key file is read back as a serialized Java object, so KeyGenerator must write it
		// with object serialization.
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(keyFile))) {
			SecretKey key = (SecretKey) in.readObject();
			assertEquals("AES", key.getAlgorithm());
			// 256 bits make 32 bytes of encoded key.
			assertEquals(32, key.getEncoded().length);
		}
	}

	@Test
	void fileComesBackByteForByteThroughEncrypterAndDecrypter() throws Exception {
		byte[] data = new byte[5000];
		// The fixed seed 7 gives the same data on every run. 5000 bytes is not a multiple of the
		// 16-byte AES block, so the last block is a partial one.
		new Random(7).nextBytes(data);
		Path plain = Files.write(dir.resolve("plain.bin"), data);
		Path encrypted = dir.resolve("plain.enc");
		Path decrypted = dir.resolve("plain.dec");

		FileEncrypter.main(new String[] { "AES", plain.toString(), encrypted.toString() });
		// Files.mismatch returns -1 only for identical contents, so this asserts that the
		// encrypted file differs from the plain one.
		assertFalse(Files.mismatch(plain, encrypted) == -1L);
		FileDecrypter.main(new String[] { "AES", encrypted.toString(), decrypted.toString() });

		assertArrayEquals(data, Files.readAllBytes(decrypted));
	}

	@Test
	void unknownAlgorithmOrWrongArgumentCountWritesNothing() throws Exception {
		Path plain = Files.writeString(dir.resolve("plain.txt"), "text");
		Path out = dir.resolve("out");

		// All three calls share one output path: DES for each tool, and an encrypter call with no
		// output argument. One existence check then covers all three refusals.
		FileEncrypter.main(new String[] { "DES", plain.toString(), out.toString() });
		FileDecrypter.main(new String[] { "DES", plain.toString(), out.toString() });
		FileEncrypter.main(new String[] { "AES", plain.toString() });

		assertFalse(Files.exists(out));
	}

	@Test
	void encrypterReportsAFailureToWriteTheLastBlock() throws Exception {
		Path plain = Files.writeString(dir.resolve("plain.txt"), "text");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Standard error goes to an autoflushing buffer. The finally block restores the real
		// stream even when main throws.
		System.setErr(new PrintStream(err, true));
		try {
			// the whole output is the final cipher block, written when the stream closes on a full device
			FileEncrypter.main(new String[] { "AES", plain.toString(), "/dev/full" });
		} finally {
			System.setErr(stderr);
		}
		// The captured output is passed as the assertion message, so a failure shows what was
		// actually printed.
		assertTrue(err.toString().contains("An error occured encrypting the file."), err.toString());
	}
}
