/*
 * Defines one HTTP step that a caller configures with a target base and then runs against a
 * supplied HttpClient.
 */
package com.dravavik.dataconnect.plugins.hp_us_oem.operations.http;

import com.dravavik.dataconnect.operation.WorkItem;

import org.apache.commons.httpclient.HttpClient;

public interface HttpRequest {
	enum RequestType {Login, FileUpload, NoData};
	public abstract void executeRequest(WorkItem workItem,
			HttpClient httpClient);

	/**
	 * LoginRequest builds ${target} lookup keys from this base, so set it before executeRequest.
	 */
	public abstract void setTargetBase(String targetBase);

}
