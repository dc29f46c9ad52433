package com.dravavik.dataconnect.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * FileUtilities provides static methods for manipulating the file system.
 *
 */
public class FileUtilities {

    private final static Logger LOG = Logger.getLogger(FileUtilities.class);
    /**
     * Chunk size for the copy loops; it changes only how many reads happen, not the result.
     */
    private final static int BUFFER_SIZE = 4096;
    
    /**
     * Not meant to be instantiated; all members are static.
     */
    private FileUtilities() {
		super();
		LOG.trace("FileUtilities()");
	}
	/**
	 * Checks if a file name exists in the file system
	 * @param fileName - name of file to be verified
	 * @return - true if file exists
	 */
	public static boolean fileExists(String fileName) {
		LOG.trace("fileExists(String fileName)");
		LOG.trace("     File exists - " + fileName);
		
		File file = new File(fileName);
		return file.exists();
	}
	/**
	 * Copies one file to another
	 * @param fileFrom - existing file/path to be copied
	 * @param fileTo - file/path to create as the copy of 'fileFrom'
	 */
	public static void copyFile(String fileFrom, String fileTo) {
		LOG.trace("copyFile(String fileFrom, String fileTo)");
		LOG.info("     Copying '" + fileFrom + "' to '" + fileTo + "'");
		
		InputStream in  = null;
		OutputStream out = null;
		int count=0;
		try {
			in  = new FileInputStream(fileFrom);
	        out = new FileOutputStream(fileTo);

			byte[] buf = new byte[BUFFER_SIZE];
			// read returns -1 at end of stream, which ends the loop.
			while ((count = in.read(buf)) > 0) {
				out.write(buf, 0, count);
			}			

			//Force an I/O exception (if any) here
			out.flush();
		}
		catch (IOException ioe) {
			 // There was an IO exception, log it and rethrow with the reason.
			String msg = "Error Copying file " + fileFrom + " to " + fileTo + ": " + ioe.getMessage();
			LOG.error(msg, ioe);
			// Rethrown unchecked so callers need not declare IOException; the original exception
			// is kept as the cause.
			throw new RuntimeException(msg, ioe);
		}

		finally {
			// Close failures are ignored so they cannot replace the original exception or stop the
			// second stream from being closed.
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception e) {}

			try {
				if (out != null) {
					out.close();
				}
			}
			catch (Exception e) {}
		}
	}
	/**
	 * Copies a file stored in a jar file to another location.
	 * @param inputFile - path of file within a jar file (class path resource)
	 * @param outputFile - copied file
	 * @throws IOException - if an I/O error occurs
	 */
	public static void copyFileFromJar(String inputFile, String outputFile) throws IOException {
		LOG.trace("copyFileFromJar(" + inputFile + ", " + outputFile + ")");
		LOG.info("     Copying '" + inputFile + "' to '" + outputFile + "'");
		
        //Create an input stream
		InputStream in = null;
        OutputStream out = null;
        try {
        //Get the file
        ClassLoader loader = FileUtilities.class.getClassLoader();
        in = loader.getResourceAsStream(inputFile);
        // A missing resource fails before the output file is opened, so no empty target file is
        // created.
        if (in == null) {
        	String msg = "Unable to locate the file - " + inputFile;
        	LOG.error(msg);
        	throw new IOException(msg);
        }

        out = new FileOutputStream(outputFile);
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf, 0, BUFFER_SIZE)) > 0) {
          out.write(buf, 0, len);
        }
        }
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception e) {}

			try {
				if (out != null) {
					out.close();
				}
			}
			catch (Exception e) {}
		}
      }
	/**
	 * Deletes the file named by the abstract path name
	 * @param fileName - abstract path of target file
	 */
	public static void deleteFile(String fileName) {
		LOG.trace("deleteFile(String fileName)");
		LOG.info("     Deleting file - " + fileName);
		
		File file = new File(fileName);
		// The result of delete is ignored; a missing file or a failed delete passes silently.
		file.delete();
		
	}
	/**
	 * Moves a file from one location to another
	 * @param fileFrom - abstract path of file to be moved
	 * @param fileTo - target path to store the file to (abstract path)
	 */
	public static void moveFile(String fileFrom, String fileTo) {
		LOG.trace("moveFile(String fileFrom, String fileTo)");
		LOG.info("     Moving '" + fileFrom + "' to '" + fileTo + "'");
		
		File fileToMove = new File(fileFrom);
		File newFile = new File(fileTo);
		// renameTo behaviour is platform dependent and it can return false; false is turned into
		// an exception here.
		boolean result = fileToMove.renameTo(newFile);
			
		if (!result) {
			String msg = "Unable to move file" + fileFrom + " to " + fileTo;
			LOG.error(msg);
			throw new RuntimeException(msg);
		}
	}
	/**
	 * Creates a directory named by the abstract path name
	 * @param directoryName - abstract path of directory to create
	 */
	public static void createDirectory(String directoryName) {
		LOG.trace("createDirectory(String directoryName)");
		LOG.info("     Creating directory - " + directoryName);
		
		File newDir = new File(directoryName);
		boolean exists = fileExists(directoryName);
		// An existing directory makes this a no-op, so repeated calls are harmless.
		if (exists && newDir.isDirectory()) {
			return;  // The directory is already created so don't do anything
		}
		else if (exists && newDir.isFile()) {
			String msg = "Cannot create directory " + directoryName + " as a file of this name already exists";
			LOG.error(msg);
			throw new RuntimeException(msg);
		}
		// mkdirs also creates missing parents; a false result is only logged, never thrown.
		boolean created = newDir.mkdirs();
		LOG.info("     Creating directory - " + newDir.toString() + "     created = " + created);
	}
}
