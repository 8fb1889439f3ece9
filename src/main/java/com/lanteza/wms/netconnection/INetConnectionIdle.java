/*
 * Receives the connection with its MINA session when that session opens, goes idle and closes.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);

	public void onSessionOpened(INetConnection netConnection, IoSession session);

	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
