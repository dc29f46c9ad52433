package com.dravavik.dataconnect.plugins.hp_lar_pos.operations;

import com.dravavik.dataconnect.operation.ChainOfCommandException;
import com.dravavik.dataconnect.operation.EarlyTerminationException;
import com.dravavik.dataconnect.operation.Operation;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http.FileUploadRequest;
import com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http.HttpRequest;
import com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http.LoginRequest;
import com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http.NoDataRequest;
import com.dravavik.dataconnect.utilities.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.log4j.Logger;

/**
 * Method of Procedure:
 * 1. Perform Login 
 * 2. Upload File
 * 
 * This class is used to perform all data transport requests for uploading the transformed data.
 */
public class DataTransporter implements Operation
{
    private static final Logger LOG = Logger.getLogger(DataTransporter.class);
    /**
     * Set in execute; cleanUp fetches it again if execute did not run first.
     */
    private Logger mfgLog = null;
    /**
     * renameFile replaces the file's parent directory with a directory of this name.
     */
    private static final String SENT_DIR = "transformed";
    /**
     * Compared against dataconnect.general.transferMode without regard to case.
     */
    private static final String WRITE_ONLY_MODE = "WriteOnly"; 
    // Different name extensions which can be appended to the output file
    private final String NOT_SENT = "_notSent";
    private final String SUCCESS = "_success";
    private final String FAILED = "_failed";


    /**
     * Constructor
     */
    public DataTransporter()
    {
        LOG.trace("DataTransporter()");
    }

    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.operation.Operation#execute(com.dravavik.dataconnect.operation.WorkItem)
     */
    @SuppressWarnings("unchecked")
    public void execute(WorkItem workItem)
    {
        LOG.trace("execute(WorkItem)");
        // The work item must carry a Logger under mfgLogger, because it is used unchecked below.
        mfgLog = (Logger)workItem.getProperty("mfgLogger");
        mfgLog.debug("Uploading file to CSRA");
        mfgLog.debug("--------------------------------------------------------------------------------");
        
        // If it is writeOnly mode. Don't execute anything.
        if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE))
        {
               // Returning here sends no HTTP request, so the file stays local and cleanUp tags it
               // _notSent.
               mfgLog.debug("Write File Only transfer mode, Will not attemp to transport the file to CSRA");
               return;
        }
                
        List<HttpRequest> requests = getAllRequests(workItem);
   
        // All requests share one client, so cookies set by an earlier request, such as the login,
        // are kept for later ones.
        HttpClient client = getHttpClient();
        
        for(HttpRequest request : requests)
        {
            // Each request reads its settings under the data transport base, never under the
            // no-data base.
            request.setTargetBase(HP_LAR_POSWorkItemConstants.DATA_TRANSPORT_BASE);
            request.executeRequest(workItem, client);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dravavik.dataconnect.operation.Operation#cleanUp(com.dravavik.dataconnect.operation.WorkItem)
     */
    public void cleanUp(WorkItem workItem)
    {
        LOG.trace("cleanUp(WorkItem)");
        // cleanUp can run without execute having set the logger.
        if(mfgLog == null)
        {
        	mfgLog = (Logger)workItem.getProperty("mfgLogger");
        }

        // Write-only mode gives _notSent; no exception or an EarlyTerminationException gives
        // _success; any other thrown exception gives _failed.
        String status = null;
        // In write-only mode the file was never sent
        if (workItem.getString("dataconnect.general.transferMode").equalsIgnoreCase(WRITE_ONLY_MODE) )
        {
            status = NOT_SENT;
        }
        else if ( workItem.getProperty("thrownException") == null
        		|| workItem.getProperty("thrownException") instanceof EarlyTerminationException)
        {
        	status = SUCCESS;
        }
        else
        {
            status = FAILED;
        }
        
    	// A failure to rename, create the directory or move the file is rethrown even when the
    	// upload itself succeeded.
    	try
        {
            // rename the file before moving
            String fileName = renameFile (workItem.getString(HP_LAR_POSWorkItemConstants.FILE_TO_TRANSPORT), status);
            // create a directory to put the transferred files
            String dirName = fileName.substring(0, fileName.lastIndexOf(File.separator));
            // The transformed directory is created on first use, before the move.
            if (!FileUtilities.fileExists(dirName))
            {
            	FileUtilities.createDirectory(dirName);
            }
        	mfgLog.debug("Moving the file to be transported to  : " + fileName);
            FileUtilities.moveFile (workItem.getString(HP_LAR_POSWorkItemConstants.FILE_TO_TRANSPORT), fileName);
        }
        catch(Exception e)
        {
            String msg = "Problem Moving the Transformed file after transport: " + e.getMessage();
            LOG.error(msg);
            mfgLog.error(msg);
            throw new RuntimeException(msg, e);
        }
    }
 
    /**
     * Returns a list of all HttpRequests that need to be processed based on the configuration.
     * i) If request type is NoData, then create an instance of NoDataRequest
     * ii) If request type is FileUpload, then create an instance of FileUploadRequest
     * iii) If request type is Login, then create an instance of LoginRequest
     * 
     * @param workItem The WorkItem this operation is processing.
     * @return A list of HttpRequests to process.
     */
    private List<HttpRequest> getAllRequests(WorkItem workItem)
    {
        LOG.trace("getAllRequests(WorkItem workItem)");
        // The count is read from partner.HP_LAR_POS.csra.data.num.requests, and request indexes
        // run from 0 to count - 1.
        int numRequests = workItem.getInteger(HP_LAR_POSWorkItemConstants.DATA_TRANSPORT_BASE +
                                              HP_LAR_POSWorkItemConstants.NUMBER_OF_REQUESTS).intValue();
        
        List<HttpRequest> result = new ArrayList<HttpRequest>(numRequests);
        
        for(int i = 0; i < numRequests; i++)
        {
            // For index 0 the key is partner.HP_LAR_POS.csra.data.request.0.type, and its value
            // must match a RequestType constant name exactly or valueOf throws
            // IllegalArgumentException.
            HttpRequest.RequestType type = HttpRequest.RequestType.valueOf(workItem.getString(HP_LAR_POSWorkItemConstants.DATA_TRANSPORT_BASE +
                                                                                                HP_LAR_POSWorkItemConstants.REQUEST_BASE + "." + i + ".type"));
            result.add(createRequest(type));
        }
            
        return result;
    }
    
    /**
     * creates an instance of an HttpRequest based on the supplied RequestType
     * 
     * @param type The RequestType
     * @return An HttpRequest
     */
    private HttpRequest createRequest(HttpRequest.RequestType type)
    {
        LOG.trace("createRequest(RequestType type)");
        
        HttpRequest result = null;
        switch(type)
        {
            case Login: result = new LoginRequest();
                break;
            case FileUpload: result = new FileUploadRequest();
                break;
            case NoData:result = new NoDataRequest();
                break;
            // Any RequestType without a case here stops the chain with a ChainOfCommandException.
            default:
            {
                String msg = "No Transporter for type: " + type;
                LOG.error(msg);
                mfgLog.error(msg);
                throw new ChainOfCommandException(msg);
            }
        }

        return result;
    }
    
    /**
     * Returns an HttpClient
     * @return An HttpClient using compatibility cookies and no connection timeout
     */
    public static HttpClient getHttpClient()
    {
        LOG.trace("createRequest(RequestType type)");
        HttpClient client = new HttpClient();
        client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        // Sends all cookies in a single Cookie header instead of one header per cookie.
        client.getParams().setParameter("http.protocol.single-cookie-header", true);
        // Set the connection timeout to be indefinite
        client.getHttpConnectionManager().getParams().setConnectionTimeout(0);
        return client;
    }

    
    /**
     * Builds the new name for the transported file.
     * The new file name will be same as the old one with _notSent, _success or _failed
     * appended to it, placed in the "transformed" folder instead of the file's parent directory.
     */
    protected String renameFile(String fileName, String successStatus)
    {
    	LOG.trace("renameFile(String fileName, String successStatus)");
    	String sep=File.separator;
        // split takes a regular expression, so a backslash separator must be escaped.
        if (sep.equals("\\")) sep="\\\\";
        String[] filePathParts = fileName.split(sep);
        // The name is split at its last dot only, into the name and the extension that are
        // reused.
        String[] fileNameParts = filePathParts[filePathParts.length-1].split("\\.(?=[^.]*$)");
        
        StringBuffer newFileName = new StringBuffer();
        
        // Copy the path leaving out the directory
        for(int i=0; i<filePathParts.length-2; i++)
        {
        	// The loop stops before the last directory, which is replaced by SENT_DIR:
        	// /opt/dc/HP/reports/tmp/a.csv with _success becomes
        	// /opt/dc/HP/reports/transformed/a_success.csv.
        	newFileName.append(filePathParts[i]);
        	newFileName.append(File.separator);
        }
       
        // Get the contents and then add in the extension to the file
        newFileName.append(SENT_DIR);
        newFileName.append(File.separator);
        newFileName.append(fileNameParts[0]);				// The file name
        newFileName.append(successStatus);					// The status suffix
        newFileName.append(".");							// Re-add the '.'
        newFileName.append(fileNameParts[1]);				// The extension
        
        return newFileName.toString();
    }    
}
