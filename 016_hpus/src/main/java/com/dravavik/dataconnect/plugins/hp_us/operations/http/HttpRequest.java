package com.dravavik.dataconnect.plugins.hp_us.operations.http;

import com.dravavik.dataconnect.operation.WorkItem;

import org.apache.commons.httpclient.HttpClient;

/**
 * 
 * This class represents an Http request that will be made against a website.
 */
public interface HttpRequest
{

    public static enum RequestType
    {
        Login, FileUpload, NoData
    }

    /**
     * FileUploadRequest ignores this value and takes its URLs from the transfer mode.
     */
    public void setTargetBase(String newTargetBase);

    public void executeRequest(WorkItem wrkItem, HttpClient client);
}
