/*
 * Hands out rising transaction ids for calls from server to client and stores each call's result
 * handler under its id; when the client's reply arrives, handleResult removes the handler and runs
 * it. Each handler fires at most once, and a reply with an unknown id is only logged.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers waiting for the results of the server's calls to a client, by transaction id.
 */
public class ClientCallResults
{
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map<Integer, IModuleCallResult> results = new HashMap<Integer, IModuleCallResult>();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public synchronized int add(IModuleCallResult result)
	{
		// Ids rise by one per call from the current index.
		int index = resultIndex++;
		results.put(new Integer(index), result);
		return index;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult result = null;
		synchronized (this)
		{
			// The id is read as a double from parameter 1 and cast to int; the handler then runs
			// outside the lock, so it may add new calls.
			result = results.remove(new Integer((int)params.getDouble(1)));
		}
		if (result != null)
			result.onResult(client, function, params);
		else
			WMSLoggerFactory.getLogger(ClientCallResults.class).debug("ClientCallResults.handleResult: no handler for result: " + params.getDouble(1));
	}

	public synchronized int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Setting the index back below ids still waiting can hand one out again and replace its
	 * handler.
	 */
	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
