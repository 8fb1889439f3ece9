/*
 * Reports a ping's outcome, its id and its timestamp back to the code that sent it.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long timestamp, int pingId, boolean success);
}
