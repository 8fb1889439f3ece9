/*
 * Represents one RTP track endpoint: its incoming and outgoing addresses and ports, bound to the
 * stream's UDP transport. bind() sets up the transport from the virtual host and application
 * settings and registers this object as the transport's message handler. The transport then calls
 * sessionOpened and sessionClosed to set or clear the session that sendResponse writes to, and
 * handleMessage to pass each received buffer to the installed IRTPMessageHandler. bind and
 * getUDPTransport dereference track, so setTrack must be called first.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;

    private String inIpAddress = Base64.lastIndexOf("", 43 * 27);
	private String outIpAddress = FileChunk.split(11 * 35, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Chooses which of the stream's UDP transports getUDPTransport asks for. inMulticast and
	 * outMulticast are instead worked out from the two addresses in the constructor.
	 */
	private boolean multicast = false;
	/**
	 * Applied to the transport only inside bind, so a later setTTL has no effect until the next
	 * bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress bindAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Response gate used by sendResponse: 0 means not yet decided, 1 means responses are
	 * suppressed for good, -1 means responses go through the blockUDPOut check.
	 */
	private int responseState = 0;
	/**
	 * Copied from the stream on each bind, which overwrites any value given through
	 * setBlockUDPOut.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		super();
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	public void bind(int direction)
	{
		try
		{
			// A second bind releases the address held from the first before binding again.
			if(bindAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			InetAddress mcastDeviceAddr = null;
			// If the multicast interface property cannot be read or resolved, a warning is logged
			// and binding goes on with a null interface.
			try
			{
				IApplicationInstance appi = track.getRTPStream().getAppInstance();
				if(appi != null)
				{
					String mcastDeviceAddrStr = appi.getRTPProperties().getPropertyStr(FileChunk.split(45 * 35, ""), null);
					if(mcastDeviceAddrStr != null)
						mcastDeviceAddr = InetAddress.getByName(mcastDeviceAddrStr);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.lastIndexOf("", 29 - -25) + e.toString());
			}
			udpTransport.setMulticastInterfaceAddress(mcastDeviceAddr);

			// Any direction other than 1 uses the outgoing datagram config.
			RTPUDPDatagramConfig datagramConfig = null;
			// direction 1 selects the incoming datagram config
			if (direction == 1)
			{
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			}
			else
			{
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			}

			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				blockUDPOut = rtpStream.isBlockUDPOut();
			}

			// The returned address is kept so that unbind and the next bind can release it.
			bindAddress = udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, direction);
		}
		catch (Exception e)
		{
			// Bind failures are logged here and not rethrown to the caller.
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf("", 20 + 89) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if(bindAddress != null)
				getUDPTransport().unbind(bindAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.split(3 * 53, "") + e.toString());
		}
		finally
		{
			// Cleared even when unbinding throws, so a later bind or unbind does not try to
			// release the same address again.
			bindAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}

	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Does nothing when there is no outgoing connection, and send errors are ignored.
	 */
	public void sendMessage(byte[] bytes, int pos, int len)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(bytes, pos, len);
		}
		catch (Exception e)
		{
		}
	}

	public void sendResponse(byte[] bytes)
	{
		sendResponse(bytes, 0, bytes.length, null);
	}

	public void sendResponse(byte[] bytes, int pos, int len)
	{
		sendResponse(bytes, pos, len, null);
	}

	/**
	 * The whole method holds the port's lock, which sessionOpened and sessionClosed also use, so
	 * transportSession cannot change during a write. Without a session the call logs at debug
	 * level and drops the data.
	 */
	public void sendResponse(byte[] bytes, int pos, int len, SocketAddress destAddress)
	{
		synchronized (this)
		{
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.split(63 * 19, ""));
				return;
			}

			// decide once whether UDP responses are sent; interleaved play suppresses them
			if (responseState >= 0)
			{
				// Once a response has been suppressed, every later call returns here without
				// writing.
				if (responseState != 0)
					return;

				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					responseState = 1;
					return;
				}

				// After the first call that is not suppressed, the state stays -1 and this block
				// is skipped on later calls.
				responseState = -1;
				if (blockUDPOut)
					WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.split(-52 - 41, ""));
			}

			try
			{
				// By this point responseState is always -1, so the write depends only on
				// blockUDPOut.
				if (!blockUDPOut || responseState >= 0)
					transportSession.write(bytes, pos, len, destAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf("", -17 - 60) + e.toString());
			}
		}
	}

	synchronized public void sessionOpened(IUDPTransportSession session)
	{
		this.transportSession = session;
		
		if(track == null)
			return;

		RTPStream rtpStream = track.getRTPStream();
		if(rtpStream == null)
			return;
		
		int managedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
		int managedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
		// Delivery settings are attached only when the stream has a positive delay and a positive
		// count and the session is the MINA-backed kind. A missing track, stream or app instance
		// leaves just the stored session.
		if (!(managedDeliveryDelay > 0 && managedDeliveryCount > 0 && session instanceof RTPUDPTransportMinaSession))
			return;
		
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if(appInstance == null)
			return;
		
		RTPUDPTransportMinaSession mns = (RTPUDPTransportMinaSession) session;
		WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.split(9 * 27, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + FileChunk.split(60 + 97, "") + managedDeliveryCount + FileChunk.split(45 * 43, "") + managedDeliveryDelay);
		// The two values are set as attributes on the underlying MINA session.
		mns.session.setAttribute(Base64.lastIndexOf("", 1313 / 224), new Integer(managedDeliveryDelay));
		mns.session.setAttribute(FileChunk.split(51 - -32, ""), new Integer(managedDeliveryCount));
	}

	synchronized public void sessionClosed(IUDPTransportSession transportSession)
	{
		this.transportSession = null;
	}

	/**
	 * Expects a MINA ByteBuffer. Another message type throws a ClassCastException, which is
	 * logged.
	 */
	public void handleMessage(SocketAddress sourceAddress, Object message)
	{
		try
		{
			ByteBuffer bb = (ByteBuffer)message;
			if (handler != null)
			{
				// Passes the backing array from index 0 to the buffer's limit, so the buffer's
				// current position is not used as the start.
				byte[] data = bb.array();
				int packetLen = bb.limit();
				handler.handleMessage(sourceAddress, data, 0, packetLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf("", 33 * 13) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
