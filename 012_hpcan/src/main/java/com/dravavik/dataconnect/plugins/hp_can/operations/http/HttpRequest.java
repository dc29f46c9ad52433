/*
 * Contract for login and file-upload steps, each run against a work item with a caller-supplied
 * HttpClient that carries the shared session.
 */
package com.dravavik.dataconnect.plugins.hp_can.operations.http;

import com.dravavik.dataconnect.operation.WorkItem;

import org.apache.commons.httpclient.HttpClient;

public interface HttpRequest 
{
	public static enum RequestType {
	    Login,
		FileUpload,
		NoData
	};
	
	
	public abstract void executeRequest(WorkItem workItem, HttpClient client);
	public abstract void setTargetBase(String newTargetBase);
	
}
