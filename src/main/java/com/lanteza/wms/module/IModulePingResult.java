/*
 * Receives a ping's outcome: the elapsed time, the ping id and whether it succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long timeElapsed, int pingId, boolean success);
}
