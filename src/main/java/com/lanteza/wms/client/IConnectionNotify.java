/*
 * Callbacks a connection counter makes when a holder is accepted, rejected with a reason code, or
 * disconnected, each with its time as a Date and as a timestamp; onDisconnect also tells whether
 * it had been accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long timeStamp);

	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date time, long timeStamp);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean wasAccepted, Date time, long timeStamp);
}
