/*
 * Contract for the portal requests: each takes a target base through setTargetBase and runs its
 * request for a work item on the given HttpClient, with RequestType naming the kinds.
 */
package com.dravavik.dataconnect.plugins.hp_lar_pos.operations.http;

import com.dravavik.dataconnect.operation.WorkItem;

import org.apache.commons.httpclient.HttpClient;

public interface HttpRequest {
	
	//Methods
	public void executeRequest(WorkItem workItem, HttpClient client);
	public void setTargetBase(String newTargetBase);
 
	public static enum RequestType {
		Login,
		FileUpload,
		NoData;
	};

}
