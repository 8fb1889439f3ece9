/*
 * Holds a request byte buffer, open and completed request counts and a pending list. All are set
 * once in the constructor and have no setters, and the getters return the same objects that were
 * passed in.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Request bytes queued for a client's worker.
 */
public class RequestData
{
	private ByteBuffer requestByteBuffer = null;
	private int openRequests = 0;
	private int completedRequests = 0;
	/**
	 * A raw List, so the element type is not checked here.
	 */
	private List pendingRequests = null;

	public RequestData(ByteBuffer requestByteBuffer, int openRequests, int completedRequests, List pendingRequests)
	{
		this.requestByteBuffer = requestByteBuffer;
		this.openRequests = openRequests;
		this.completedRequests = completedRequests;
		this.pendingRequests = pendingRequests;
	}

	public ByteBuffer getRequestByteBuffer()
	{
		return requestByteBuffer;
	}

	public int getOpenRequests()
	{
		return openRequests;
	}

	public int getCompletedRequests()
	{
		return completedRequests;
	}

	public List getPendingRequests()
	{
		return pendingRequests;
	}
}
