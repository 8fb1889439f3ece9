/*
 * Callback that receives one raw RTP message together with the address it came from.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress socketAddress, byte[] buffer, int offset, int length);
}
