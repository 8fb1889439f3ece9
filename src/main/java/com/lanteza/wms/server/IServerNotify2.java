/*
 * Implementers get onServerConfigLoaded on top of the four IServerNotify callbacks.
 */
package com.lanteza.wms.server;

// Server listener that is also told when the server config is loaded
public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
