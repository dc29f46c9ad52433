package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.ui.update.DownloadChangeEvent;
import com.dravavik.dataconnect.ui.update.DownloadChangeListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks an HTTP location for application updates and downloads them.
 */
public class HttpUpdateChecker
implements UpdateChecker
{
  /** Standard per class Logger. */
  private static final Logger LOG = Logger.getLogger(HttpUpdateChecker.class);
  /** Name of file containing the current version information. */
  private static final String VERSION_INFO = "/version.txt";
  /** Filename prefix of the update file. */
  private static final String DATACONNECT_PREFIX = "DataConnectUpdate";
  /** Extension of the update file. */
  private static final String EXE_SUFFIX = ".exe";
  /** Minimum number of bytes to receive from the version update. */
  private static final int MIN_LENGTH = 8;
  /** Size of bytes used when downloading the update. */
  private static final int BUFFER_SIZE = 8196;
  /** Index of the major version component. */
  private static final int MAJOR_INDEX = 0;
  /** Index of the minor version component. */
  private static final int MINOR_INDEX = 1;
  /** Index of the build version component. */
  private static final int BUILD_INDEX = 2;
  /** Number of version components. */
  private static final int NUM_VERSION_PARTS = 3;
  /** Separator in the version string between version pieces. */
  private static final String VERSION_SEPARATOR = "\\.";
  /** Version read from the update information.  Index 0 is the major, 1 is the minor, and 2 is the build. */
  private int[] version;
  /** URL from which to download the update. */
  private String updateUrl;
  /** Update file to download into. */
  private File updateFile;
  /** Collection of download change listeners. */
  private List<DownloadChangeListener> listeners = new ArrayList<DownloadChangeListener>();

  /**
   * Construct a new HttpUpdateChecker.
   */
  public HttpUpdateChecker()
  {
    LOG.trace("HttpUpdateChecker()");
  }

  /**
   * @see UpdateChecker#isUpdateAvailable() for comments.
   */
  public boolean isUpdateAvailable()
  {
    LOG.trace("isUpdateAvailable()");
    boolean updateAvailable = false;
    try
    {
      final String rawVersionInfo = retrieveUpdateInfo();
      extractInfo(rawVersionInfo);
      updateAvailable = newerVersion();
      return updateAvailable;
    }
    catch (final Exception e)
    {
      final String msg =
        "An error occured while attempting to determine if there is an update available.";
        LOG.error(msg, e);
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * Retrieve the update information.
   *
   * @throws java.lang.Exception if there is an unexpected error.
   * @return String containing the raw version data read.
   */
  private String retrieveUpdateInfo()
    throws Exception
  {
    LOG.trace("retrieveUpdateInfo()");
    InputStream in = null;
    byte[] contents = null;
    try
    {
      // Create the URL from which to retrieve the version info.
      final String baseUrl =
        ConfigurationManager.getInstance().getString("dataconnect.update.url");
      final URL url = new URL(baseUrl + VERSION_INFO);
      // Open the URL connection and setup the content parameters.
      final URLConnection con = url.openConnection();
      con.setAllowUserInteraction(true);
      con.setUseCaches(false);
      // Obtain the length of the content.
      int length = con.getContentLength();
      // Allocate a byte array big enough to hold the content.
      contents = new byte[Math.max(length, 0)];
      // Open a stream to the URL.
      in = con.getInputStream();
      // Read the bytes into the contents array until it is full or the stream ends.
      int offset = 0;
      int count;
      while (offset < length && (count = in.read(contents, offset, length - offset)) > 0)
      {
        offset += count;
      }
      // Without a content length (-1), the stream is read to its end.
      if (length < 0)
      {
        contents = in.readAllBytes();
        offset = contents.length;
      }
      length = offset;
      // Log the number of bytes read.
      LOG.debug("     Read " + length + " bytes of " + url.toString());
     }
     finally
     {
       // Close the input stream if it was opened.
       if (in != null)
       {
         try {in.close();} catch (final Exception ignore) {}
       }
     }
     return (contents == null ? null : new String(contents));
  }

  /**
   * Extract the information from the update information.
   */
  private void extractInfo(final String rawInfo)
  {
    LOG.trace("extractInfo(String)");
    if (rawInfo == null || rawInfo.length() < MIN_LENGTH)
    {
      throw new RuntimeException(
        "There is not enough information in the raw version information obtained."
      );
    }
    // Wrap a reader on the raw information.
    final BufferedReader in = new BufferedReader(new StringReader(rawInfo));
    // Read the first line of the raw data which should have the version to download.
    try
    {
      final String versionString = in.readLine();
      // Extract the validate the version information.
      version = parseVersionString(versionString);
      // Read the second line of the raw data which should contain the URL to download.
      updateUrl = in.readLine();
    }
    catch (final Exception e)
    {
      throw new RuntimeException("Unable to read the version information", e);
    }
    finally
    {
      // Close the reader.
      try {in.close();} catch (final Exception ignore) {}
    }
  }

  /**
   * Determine if the update version is newer than this version.
   *
   * @return <code>true</code> if the update version is newer than this version.<br>
   */
  private boolean newerVersion()
  {
    LOG.trace("newerVersion()");
    // Get the current application version.
    final ConfigurationManager cm = ConfigurationManager.getInstance();
    final String currentVersion =
      cm.getString("dataconnect.version");
    if (currentVersion == null)
    {
      return true;
    }
    // Extract and validate the current version information.
    final int[] current = parseVersionString(currentVersion);
    // Return the results of the comparison.
    return compare(current, version);
  }

  /**
   * Parse the version information into version numbers.
   *
   * @param version the version string to parse
   *
   * @return an int[] with the major, minor, and build numbers of this version.<br>
   *
   * @throws RuntimeException if unable to parse the version strings.
   */
  private int[] parseVersionString(final String version)
  {
    LOG.trace("parseVersionString(String)");
    if (version == null)
    {
      return null;
    }
    final String[] strings = version.split(VERSION_SEPARATOR);
    if (strings == null || strings.length != NUM_VERSION_PARTS)
    {
      throw new RuntimeException("Unable to parse version string '" + version + "'");
    }
    final int[] intVersion = new int[NUM_VERSION_PARTS];
    intVersion[MAJOR_INDEX] = getInt(strings[MAJOR_INDEX]);
    intVersion[MINOR_INDEX] = getInt(strings[MINOR_INDEX]);
    intVersion[BUILD_INDEX] = getInt(strings[BUILD_INDEX]);
    return intVersion;
  }

  /**
   * Get the int equivalent ot the String provided.
   *
   * @param intString the string to convert.
   * @return the int value of the string.<br>
   */
  private int getInt(String intString)
  {
    LOG.trace("getInt(String)");
    try
    {
      return Integer.parseInt(intString);
    }
    catch (final NumberFormatException nfe)
    {
      throw new RuntimeException("Unable to parse the integer '" + intString + "'", nfe);
    }
  }

  /**
   * Compare the two versions.
   *
   * @param a version A.
   * @param b version B.
   * @return true if B is a later version than A.<br>
   */
  private boolean compare(final int[] a, final int[] b)
  {
    LOG.trace("compareint[], int[])");
    int delta = b[MAJOR_INDEX] - a[MAJOR_INDEX];
    if (delta == 0)
    {
      delta = b[MINOR_INDEX] - a[MINOR_INDEX];
      if (delta == 0)
      {
        delta = b[BUILD_INDEX] - a[BUILD_INDEX];
      }
    }
    return delta > 0;
  }

  /**
   * @see UpdateChecker#downloadUpdate() for comments.
   */
  public void downloadUpdate()
  {
    LOG.trace("update()");
    try
    {
      // Create a temporary file to hold the update.
      updateFile = File.createTempFile(DATACONNECT_PREFIX, EXE_SUFFIX);
      LOG.info("     Storing the update in " + updateFile.toString());
      downloadUpdate(updateFile);
    }
    catch (final Exception e)
    {
      final String msg = "Unable to download the applicaton update.";
      LOG.error(msg, e);
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * Download the update to the file specified.
   *
   * @throws java.lang.Exception if unable to download the update.
   */
  private void downloadUpdate(final File updateFile)
    throws Exception
  {
    LOG.trace("downloadUpdate(String)");
    InputStream in = null;
    OutputStream out = null;
    try
    {
      // Create the URL from which to retrieve the update.
      final URL url = new URL(updateUrl);
      // Open the URL connection and setup the content parameters.
      final URLConnection con = url.openConnection();
      con.setAllowUserInteraction(true);
      con.setUseCaches(false);
      // This will cause a lookup of the content length.
      final int totalSize = con.getContentLength();
      int downloadedSize = 0;
      fireDownloadSizeChanged(totalSize, downloadedSize);
      // Allocate the download buffer.
      final byte[] contents = new byte[BUFFER_SIZE];
      // Open a stream to the URL.
      in = con.getInputStream();
      out = new FileOutputStream(updateFile);
      int count;
      // Read the bytes into the contents array.
      while ((count = in.read(contents, 0, contents.length)) > 0)
      {
        out.write(contents, 0, count);
        downloadedSize += count;
        fireDownloadSizeChanged(totalSize, downloadedSize);
      }
    }
    finally
    {
      // Close the input stream if it was opened.
      if (in != null)
      {
        try {in.close();} catch (final Exception ignore) {}
      }
      // Close the output stream if it was opened.
      if (out != null)
      {
        try {out.close();} catch (final Exception ignore) {}
      }
    }
  }

  /**
   * Run the update.
   *
   * @throws java.lang.Exception if unable to run the update.
   */
  public void runUpdate() throws Exception {
    final ProcessBuilder pb = new ProcessBuilder(updateFile.toString());
    pb.start();
  }

  /**
   * Get the listeners.
   *
   * @return Collection of listeners.
   */
  public final List<DownloadChangeListener> getListeners()
  {
    return listeners;
  }

  /**
   * Set the listeners.
   *
   * @param newListeners listeners to use.
   */
  public void setListeners(final List<DownloadChangeListener> newListeners)
  {
    listeners = newListeners;
  }

  /**
   * Add the listener.
   *
   * @param listener listener to add.
   */
  public void addListener(final DownloadChangeListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Fire the DownloadChangeEvent to all the listeners.
   */
  public void fireDownloadSizeChanged(final int totalSize, final int downloadedSize)
  {
    final DownloadChangeEvent event =
      new DownloadChangeEvent(this, totalSize, downloadedSize);
    for (final DownloadChangeListener listener : listeners)
    {
      listener.downloadSizeChanged(event);
    }
  }
}
