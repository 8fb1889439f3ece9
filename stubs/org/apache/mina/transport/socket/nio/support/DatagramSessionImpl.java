// Stand-in: MINA 1.1.7's datagram session, own code, made public as in the server's MINA fork, so that the
// server can read a datagram's sender and send to an address of its choice (BroadcastIoSession.write).
package org.apache.mina.transport.socket.nio.support;

import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.common.BroadcastIoSession;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.transport.socket.nio.DatagramServiceConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class DatagramSessionImpl extends BaseIoSession implements BroadcastIoSession
{
	private final IoService wrapperManager;
	private final IoServiceConfig serviceConfig;
	private final DatagramSessionConfig config = new ChannelConfig();
	private final DatagramService managerDelegate;
	private final DatagramFilterChain filterChain;
	private final DatagramChannel ch;
	private final Queue<WriteRequest> writeRequestQueue = new ConcurrentLinkedQueue<WriteRequest>();
	private final IoHandler handler;
	private final SocketAddress localAddress;
	private final SocketAddress serviceAddress;
	private SocketAddress remoteAddress;
	private SelectionKey key;
	private int readBufferSize;

	DatagramSessionImpl(IoService wrapperManager, DatagramService managerDelegate, IoServiceConfig serviceConfig, DatagramChannel ch, IoHandler defaultHandler, SocketAddress serviceAddress, SocketAddress localAddress)
	{
		this.wrapperManager = wrapperManager;
		this.managerDelegate = managerDelegate;
		this.filterChain = new DatagramFilterChain(this);
		this.ch = ch;
		this.handler = defaultHandler;
		this.remoteAddress = ch.socket().getRemoteSocketAddress();
		this.serviceAddress = serviceAddress;
		this.localAddress = localAddress;
		this.serviceConfig = serviceConfig;

		IoSessionConfig sessionConfig = serviceConfig.getSessionConfig();
		if (sessionConfig instanceof DatagramSessionConfig)
		{
			DatagramSessionConfig cfg = (DatagramSessionConfig)sessionConfig;
			config.setBroadcast(cfg.isBroadcast());
			config.setReceiveBufferSize(cfg.getReceiveBufferSize());
			config.setReuseAddress(cfg.isReuseAddress());
			config.setSendBufferSize(cfg.getSendBufferSize());
			if (config.getTrafficClass() != cfg.getTrafficClass())
				config.setTrafficClass(cfg.getTrafficClass());
		}
	}

	public IoService getService()
	{
		return wrapperManager;
	}

	public IoServiceConfig getServiceConfig()
	{
		return serviceConfig;
	}

	public IoSessionConfig getConfig()
	{
		return config;
	}

	DatagramService getManagerDelegate()
	{
		return managerDelegate;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	DatagramChannel getChannel()
	{
		return ch;
	}

	SelectionKey getSelectionKey()
	{
		return key;
	}

	void setSelectionKey(SelectionKey key)
	{
		this.key = key;
	}

	public IoHandler getHandler()
	{
		return handler;
	}

	protected void close0()
	{
		IoServiceConfig cfg = getServiceConfig();
		if (cfg instanceof DatagramServiceConfig)
			((DatagramServiceConfig)cfg).getSessionRecycler().remove(this);
		filterChain.fireFilterClose(this);
	}

	Queue<WriteRequest> getWriteRequestQueue()
	{
		return writeRequestQueue;
	}

	protected void write0(WriteRequest writeRequest)
	{
		filterChain.fireFilterWrite(this, writeRequest);
	}

	public TransportType getTransportType()
	{
		return TransportType.DATAGRAM;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	void setRemoteAddress(SocketAddress remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public SocketAddress getServiceAddress()
	{
		return serviceAddress;
	}

	protected void updateTrafficMask()
	{
		managerDelegate.updateTrafficMask(this);
	}

	int getReadBufferSize()
	{
		return readBufferSize;
	}

	// The session's options, read from and set on its channel's socket.
	private class ChannelConfig extends DatagramSessionConfigImpl
	{
		public int getReceiveBufferSize()
		{
			try
			{
				return ch.socket().getReceiveBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setReceiveBufferSize(int size)
		{
			try
			{
				ch.socket().setReceiveBufferSize(size);
				readBufferSize = ch.socket().getReceiveBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public boolean isBroadcast()
		{
			try
			{
				return ch.socket().getBroadcast();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setBroadcast(boolean broadcast)
		{
			try
			{
				ch.socket().setBroadcast(broadcast);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getSendBufferSize()
		{
			try
			{
				return ch.socket().getSendBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setSendBufferSize(int size)
		{
			try
			{
				ch.socket().setSendBufferSize(size);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public boolean isReuseAddress()
		{
			try
			{
				return ch.socket().getReuseAddress();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setReuseAddress(boolean reuse)
		{
			try
			{
				ch.socket().setReuseAddress(reuse);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getTrafficClass()
		{
			try
			{
				return ch.socket().getTrafficClass();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setTrafficClass(int tc)
		{
			try
			{
				ch.socket().setTrafficClass(tc);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}
	}
}
