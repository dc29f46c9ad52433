/*
 * Tells the portal there were no results by running a configured series of HTTP requests, read
 * from work item properties under the no-data transport base. All the work happens in cleanUp. It
 * acts only when the work item's table is missing or has no rows and no failure other than early
 * termination was recorded, and it skips the requests in write-only mode. Requests are built and
 * run in order on one HttpClient, so cookies carry across them. A failure while running them is
 * recorded on the work item rather than thrown.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations;

import com.dravavik.dataconnect.data.Table;
import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_can.operations.http.NoDataRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * Reports to the server that there is no data to send.
 * 
 * Uses get and post HTML requests along with a maintained state.
 * All request and state information is kept in the workItem 
 * properties. 
 * 
 * The setup should be similar to the DataTransporter. 
 * 
 */
public class NoDataTransporter implements Operation {
  private static final Logger LOG = Logger.getLogger(NoDataTransporter.class);
  
  private Logger mfgLog = null;

  public NoDataTransporter() {
    LOG.trace("NoDataTransporter()");
  }
  
 /**
  * Does nothing; the requests are made during cleanUp.
  */
  public void execute(WorkItem workItem) {
    LOG.trace("execute(WorkItem)");
      
  }

  
  /**
   * mfgLog is fetched here because execute never sets it, and createRequest relies on it.
   */
  public void cleanUp(WorkItem workItem) {
    LOG.trace("cleanUp(WorkItem");
    mfgLog = (Logger) workItem.getProperty("mfgLogger");
    
    if (tableIsEmpty(workItem) && ! isFailed(workItem)) {
      mfgLog.debug("Reporting No results to CSRA ");
      mfgLog.debug("--------------------------------------------------------------------------------");
      
      // Write-only mode is checked only after the no-data condition, so the debug lines above are
      // logged in that mode too.
      if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(HP_CANWorkItemConstants.WRITE_ONLY_MODE)) {
        mfgLog.debug("Write File Only transfer mode, will not attempt to report No results to CSRA ");
        return;
      } 
      
      // Built outside the try, so a missing count or an unknown type name propagates out of
      // cleanUp instead of being recorded.
      List<HttpRequest> requests = getAllRequests(workItem);
      try {
        HttpClient client = getHttpClient();
        for (HttpRequest request : requests) {
          request.setTargetBase(HP_CANWorkItemConstants.NO_DATA_TRANSPORT_BASE);
          request.executeRequest(workItem, client);
        }
      } catch (Throwable t) {
        String msg = "Error reporting no data to CSRA: " + t.getMessage();
        mfgLog.error(msg);
        workItem.setProperty("thrownException", new ChainOfCommandException(msg, t));
      }
    }
  }
  
  private boolean tableIsEmpty(WorkItem workItem) {
    LOG.trace("tableIsNull(WorkItem workItem)");
    boolean retc = false;
    Table table = workItem.getTable("table");
    // A null table counts as empty, so a run that produced no table still reports no data.
    if (table == null || table.getRows().size() == 0) {
      retc = true;
    }
    return retc;
  }
  
  private boolean isFailed(WorkItem workItem) {
    LOG.trace("tableIsNull(WorkItem workItem)");
    // Failed only when an exception is recorded and it is not an EarlyTerminationException; an
    // early stop still allows the no-data report.
    boolean retc = true;
    if (workItem.getProperty("thrownException") == null || 
        workItem.getProperty("thrownException") instanceof EarlyTerminationException) {
      retc = false;
    }
      
    return retc;
  }
   
  private List<HttpRequest> getAllRequests(WorkItem workItem) {
    LOG.trace("getAllRequests(WorkItem workItem)");
    
    // Same key layout as the data flow, for example partner.HP_CAN.csra.no.data.num.requests and
    // partner.HP_CAN.csra.no.data.request.0.type.
    int numRequests = workItem.getInteger(HP_CANWorkItemConstants.NO_DATA_TRANSPORT_BASE + 
                                              HP_CANWorkItemConstants.NUMBER_OF_REQUESTS);
    List<HttpRequest> retc = new ArrayList<HttpRequest>(numRequests);
    
    for (int i = 0; i < numRequests; i++) {
      HttpRequest.RequestType type = HttpRequest.RequestType.valueOf(
          workItem.getString(HP_CANWorkItemConstants.NO_DATA_TRANSPORT_BASE + 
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
    LOG.trace("HttpClient getHttpClient()");

    HttpClient client = new HttpClient();
    client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
    client.getParams().setParameter("http.protocol.single-cookie-header", true);
    
    // Zero means no connect timeout.
    client.getHttpConnectionManager().getParams().setConnectionTimeout(0);

    return client;
  }
    
}
