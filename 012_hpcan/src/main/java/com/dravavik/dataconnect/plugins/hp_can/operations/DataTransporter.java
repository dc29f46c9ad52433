/*
 * Uploads the generated file by running a configured series of HTTP requests, then files it away
 * by outcome. execute reads the request count and each request's type from work item properties
 * under the data transport base, builds the matching request objects and runs them in order on one
 * HttpClient, so cookies set by an earlier request such as a login are sent with later ones.
 * cleanUp picks a status suffix from the transfer mode and any recorded exception, and moves the
 * file named in the work item into a sibling transformed directory. The manufacturer logger is
 * kept in a field shared by these steps.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.NoDataRequest;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * Sends the file to the server.
 * 
 * Uses get and post HTML requests along with a maintained state.
 * All request and state information is kept in the workItem 
 * properties. 
 *   
 */
public class DataTransporter implements Operation {
  private static final Logger LOG = Logger.getLogger(DataTransporter.class);
  
  /**
   * Manufacturer log taken from the work item's mfgLogger property; set by execute, read by
   * createRequest, and fetched by cleanUp when execute has not set it.
   */
  private Logger mfgLog = null;
  
  private static final String SENT_DIR = "transformed";
  
  private static final String WRITE_ONLY_MODE = "WriteOnly";
  
  /**
   * Suffixes cleanUp appends to the moved file's base name: not sent in write-only mode, failed
   * when an error other than early termination was recorded, success otherwise.
   */
  private final String NOT_SENT = "_notSent";
  private final String SUCCESS = "_success";
  private final String FAILED = "_failed";

  public DataTransporter() {
    LOG.trace("DataTransporter()");
  }
  
 /**
  * This will execute a series of HTTP request/reponses based on
  * the workItem property settings. 
  */
  public void execute(WorkItem workItem) {
    LOG.trace("execute(WorkItem)");    
    
    mfgLog = (Logger) workItem.getProperty("mfgLogger");
    mfgLog.debug("Uploading file to CSRA");
    mfgLog.debug("--------------------------------------------------------------------------------");
    
    
    // In write-only mode no request is built or sent; the file stays where it is, and cleanUp
    // moves it with the not-sent suffix.
    if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)) {
      mfgLog.debug("Write File Only transfer mode, Will not attemp to transport the file to CSRA");
      return;
    }

    List<HttpRequest> requests = getAllRequests(workItem);
    
    HttpClient client = getHttpClient();
    
    for (HttpRequest request : requests) {
      // Each request looks up its own settings under this base, which lets the same request
      // classes serve the no-data flow with a different base.
      request.setTargetBase(HP_CANWorkItemConstants.DATA_TRANSPORT_BASE);
      request.executeRequest(workItem, client);
    }
  }

  
  public void cleanUp(WorkItem workItem) {
    LOG.trace("cleanUp(WorkItem)");

    if (mfgLog == null) {
      mfgLog = (Logger) workItem.getProperty("mfgLogger");
    }
    
    String status = null;
    
    // The order matters: write-only wins even when an exception was recorded, and an
    // EarlyTerminationException counts as success.
    if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE)) {
      status = NOT_SENT;
    } else if (workItem.getProperty("thrownException") != null && 
        !(workItem.getProperty("thrownException") instanceof EarlyTerminationException)) {
      status = FAILED;
    } else {
      status = SUCCESS;
    }
    
    try {
      String fileName = renameFile(workItem.getString(HP_CANWorkItemConstants.FILE_TO_TRANSPORT), status);
      
      // Directory part of the new path, created before the move if missing; for
      // /a/b/transformed/x_success.csv it is /a/b/transformed.
      String dirName = fileName.substring(0, fileName.lastIndexOf(File.separator));
      if (! FileUtilities.fileExists(dirName)) FileUtilities.createDirectory(dirName);
      mfgLog.debug("Moving the file to be transported to  : " + fileName);
      FileUtilities.moveFile(workItem.getString(HP_CANWorkItemConstants.FILE_TO_TRANSPORT), fileName);
    } catch (Exception e) {
      String msg = "Problem Moving the Transformed file after transport: " + e.getMessage(); 
      LOG.error(msg);
      mfgLog.error(msg);
      // Any failure is written to both logs and rethrown unchecked, with the cause kept.
      throw new RuntimeException(msg,e);
    }
  }
  
 /**
  * Builds the configured list of requests for the data transport.
  * 
  * @param workItem
  * @return the requests in the order they are to be executed.
  */
  private List<HttpRequest> getAllRequests(WorkItem workItem) {
    LOG.trace("getAllRequests(WorkItem workItem)");
    
    // Reads, for example, partner.HP_CAN.csra.data.num.requests = 2 and then the types at
    // partner.HP_CAN.csra.data.request.0.type and .request.1.type. Each value must match a
    // RequestType constant name exactly, because valueOf throws otherwise.
    int numRequests = workItem.getInteger(HP_CANWorkItemConstants.DATA_TRANSPORT_BASE + 
                                          HP_CANWorkItemConstants.NUMBER_OF_REQUESTS);
    List<HttpRequest> retc = new ArrayList<HttpRequest>(numRequests);
    
    for (int i = 0; i < numRequests; i++) {
      HttpRequest.RequestType type = HttpRequest.RequestType.valueOf(
          workItem.getString(HP_CANWorkItemConstants.DATA_TRANSPORT_BASE + 
                             HP_CANWorkItemConstants.REQUEST_BASE + "." + i + HP_CANWorkItemConstants.REQUEST_TYPE));
      retc.add(createRequest(type));
    }
    
    return retc;
  }
  
  private HttpRequest createRequest(HttpRequest.RequestType type) {
    LOG.trace("createRequest(RequestType type)");
    
    HttpRequest retc = null;
    
    switch (type) {
      case Login : retc = new LoginRequest(); break;
      case FileUpload : retc = new FileUploadRequest(); break;
      case NoData : retc = new NoDataRequest(); break;
      default : 
        String msg = "No Transporter for type: " + type; 
        LOG.error(msg);
        mfgLog.error(msg);
        throw new ChainOfCommandException(msg);        
    }

    return retc;
  }
  
  /**
   * Returns a new HttpClient for making the requests.
   */
  public static HttpClient getHttpClient() {
    LOG.trace("createRequest(RequestType type)");

    HttpClient client = new HttpClient();
    // BROWSER_COMPATIBILITY cookie handling, with all cookies combined into one Cookie header per request.
    client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
    client.getParams().setParameter("http.protocol.single-cookie-header", true);
    
    // A connect timeout of zero means HttpClient waits without limit for a connection.
    client.getHttpConnectionManager().getParams().setConnectionTimeout(0);
    
    return client;
  }
  
  /**
   * Rename the file from <parent>/<dirname>/<name>.<ext> to
   * <parent>/transformed/<name><successStatus>.<ext>
   *  
   * @param fileName
   * @return renamed file name.
   */
  protected String renameFile(String fileName, String successStatus) {    
    LOG.trace("renameFile(String fileName, String successStatus)");
    
    String sep = File.separator;
    // split takes a regular expression, so a Windows backslash separator must be escaped first.
    if (sep.equals("\\")) sep = "\\\\";
    String[] filePathParts = fileName.split(sep);
    // The name must contain a dot or fileNameParts[1] throws; it is split at its last dot only,
    // into the base name and the extension.
    String[] fileNameParts = filePathParts[filePathParts.length-1].split("\\.(?=[^.]*$)");
    
    StringBuffer newFileName = new StringBuffer();
    
    // Copies every path part except the last directory and the file name, so that directory is
    // replaced by transformed. Example: /a/b/tmp/x.csv splits into '', a, b, tmp and x.csv; parts
    // 0 to 2 give /a/b/, and the result is /a/b/transformed/x_success.csv.
    for (int i = 0 ; i < filePathParts.length - 2; i++) {
      newFileName.append(filePathParts[i]);
      newFileName.append(File.separator);
    }
    
    newFileName.append(SENT_DIR);
    newFileName.append(File.separator);
    newFileName.append(fileNameParts[0]);
    newFileName.append(successStatus);
    newFileName.append(".");
    newFileName.append(fileNameParts[1]);
    
    return newFileName.toString();
  }
    
}
