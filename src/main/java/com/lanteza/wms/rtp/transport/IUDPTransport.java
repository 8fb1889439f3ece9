/*
 * Binds UDP ports for RTP and keeps state for each address; the InetSocketAddress that bind
 * returns is the key for unbind and for the packet counters.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port, String mcastAddress, int mcastTTL, int direction);

	public void unbind(InetSocketAddress bindAddress);

	public void unbindAll();

	public long getReceivedPacketCount(InetSocketAddress bindAddress);

	public long getSentPacketCount(InetSocketAddress bindAddress);

	/**
	 * UDPTransportBase copies the RTP context, logging string, time-to-live and multicast
	 * interface from the given transport.
	 */
	public void copyContext(IUDPTransport transport);

	public RTPContext getRTPContext();

	public void setRTPContext(RTPContext rtpContext);

	public int getTimeToLive();

	public void setTimeToLive(int timeToLive);

	public InetAddress getMulticastInterfaceAddress();

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public String getLoggingContextStr();

	public void setLoggingContextStr(String loggingContextStr);
}
