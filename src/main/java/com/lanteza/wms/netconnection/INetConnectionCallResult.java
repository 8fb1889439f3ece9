/*
 * Given the connection and the reply function with its parameters; NetConnectionAdapter also calls
 * it with both set to null when the handshake ends.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
