package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	// Result index & INetConnectionCallResult
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults() {
		this.initResultIndex(RESULTINDEX_SERVER2CLIENT);		
	}
	public NetConnectionCallResults(int resultIndex) {
		this.initResultIndex(resultIndex);		
	}

	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	// Add a function that will handle a response to client.call(...)
	public synchronized int add(INetConnectionCallResult result)
	{
		int tmpResultIndex = this.resultIndex;
		results.put(new Integer(tmpResultIndex), result);
		this.resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf("]qaUxvw\u007fxhtqqC`noV`urd}y1,ljk*1", 15 - -4) + tmpResultIndex);
		return tmpResultIndex;
	}

	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList params)
	{
		INetConnectionCallResult result = null;
		synchronized (this)
		{
			
			Integer resultKey = new Integer(((Double)params.get(1).getValue()).intValue());
			result = (INetConnectionCallResult)results.get(resultKey);
			if (result != null)
			{
				results.remove(resultKey);
				
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf("DnxNaa~tqg}zxTyuvIynkstrY", 21 - 11)+conn.getNetConnectionId()+FileChunk.split(41 * 25, "\\8#v`kh~l0+")+resultKey);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.lastIndexOf(">66=6>\u000e8-*luY", -65 - -55)+conn.getNetConnectionId()+FileChunk.split(52 - -35, "\nby9:2z*\u007f&(,'d7#4=%>\u0004.'to")+resultKey);
			}
		}
		
		if (result != null) result.onResult(conn, function, params);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
}
