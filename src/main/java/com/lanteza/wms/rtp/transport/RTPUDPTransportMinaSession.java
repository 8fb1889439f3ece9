/*
 * Wraps a MINA session and its RTP handler so callers can send byte ranges. init must run first or
 * write does nothing, and each write that does not throw increments the handler's sent count.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] buf, int offset, int length, SocketAddress sendToSocketAddress)
	{
		try
		{
			if (session != null)
			{
				// With a destination and a DatagramSessionImpl, the packet goes to that address;
				// otherwise it goes to the session's own remote end. Errors are logged, never
				// thrown.
				if (sendToSocketAddress != null && session instanceof DatagramSessionImpl)
					((DatagramSessionImpl)session).write(ByteBuffer.wrap(buf, offset, length), sendToSocketAddress);
				else
					session.write(ByteBuffer.wrap(buf, offset, length));
								
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.lastIndexOf("", 637/117)+e.toString());
		}
	}
}
