/*
 * A thread that joins one multicast group at address and port. It either hands received datagrams
 * to a message handler or, in transport mode 2, only sends queued datagrams to the group. bind
 * stores the settings and must come before start, since run opens the socket and opens a session
 * with the handler. It then loops and finally closes both the session and the socket. write queues
 * messages from any thread in pendingMessages and wakes the loop, which drains them through
 * flushSendQueue. unbind leaves the group and sets unbound, which the loop checks after each
 * receive, timeout or wait.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * running is cleared only by the run thread and unbound only by unbind; both are read and
	 * written under this object's monitor.
	 */
	private boolean running = true;
	private boolean unbound = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;

	/**
	 * The counters are atomic because getters read them from other threads while run updates them.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	
	/**
	 * Applied in openSocket, so setTimeToLive only takes effect if called before the thread
	 * starts.
	 */
	private int timeToLive = 63;

	/**
	 * Holds a reference to the caller's array, so its contents must not change until the queue is
	 * flushed.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Guarded by its own monitor, which also serves wait and notify between write and the send
	 * loop.
	 */
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	// 2 means send-only; any other value receives
	private int transportMode = 1;
	
	private InetAddress groupAddress = null;

	private InetAddress interfaceAddress = null;
	
	private String loggingContextStr = "";
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	public synchronized void unbind()
	{
		try
		{
			// socket is null if run has not opened it yet; in that case only the counts are
			// logged.
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
				
			long receivedCount = receivedPacketCount.get();
			long sentCount = sentPacketCount.get();
						
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(602/189, "")+loggingContextStr+Base64.lastIndexOf("", 21+7)+address+""+port+Base64.lastIndexOf("", -31-(-61))+sentCount+FileChunk.split(338/52, "")+receivedCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(69+52, "")+e.toString());			
		}
		finally
		{
			// Set in finally so the loop stops at its next check even when leaving the group
			// fails.
			unbound = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	/**
	 * Only stores settings; run dereferences config and messageHandler, so this call must happen
	 * before start.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int transportMode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.transportMode = transportMode;
			this.udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(33*9, "")+e.toString());			
		}
	}

	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", -28-34)+loggingContextStr+FileChunk.split(93+98, "")+address+""+port);

			groupAddress = InetAddress.getByName(address);
			
			// Cleared so the chain of attempts below starts from no socket.
			socket = null;

			if (transportMode == 2)
			{
				if (socket == null)
				{
					try
					{
						// Send-only mode needs no fixed port, so the socket binds to any free one.
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// Receive mode first tries binding to the group address when configured, then
				// falls back to the wildcard port; each failure is swallowed so the next attempt
				// runs.
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch (Exception e)
					{
						
					}
				}
				
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
						
					}
				}
			}
			
			// If every attempt failed, socket is null here, so the exception is logged below and
			// run later sees the null socket and ends.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout makes receive return regularly so the send queue and unbound flag are
			// checked even with no traffic.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(46+42, "")+interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			// A configured interface address selects the network interface to join on; otherwise
			// the join uses the socket default or the address set just above.
			String ifaceStr = config.getMulticastInterfaceAddress();
			if (ifaceStr != null)
			{
				NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ifaceStr));
				InetSocketAddress isa = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.split(38-(-40), "")+isa.toString()+""+ni.toString());
				socket.joinGroup(isa, ni);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.split(1097/248, "")+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(1211 / 185, "")+e.toString());
	        e.printStackTrace();
		}
	}

	public void write(byte[] buffer, int off, int len, SocketAddress destination)
	{
		SendMessage sm = new SendMessage();
		sm.buffer = buffer;
		sm.offset = off;
		sm.len = len;
		sm.destination = destination;

		synchronized(pendingMessages)
		{
			pendingMessages.add(sm);
			// Wakes the send-only loop, which otherwise waits up to one second.
			pendingMessages.notify();
		}
	}

	private final void flushSendQueue()
	{
		List<SendMessage> tmp = null;
		
		synchronized(pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				// Takes a snapshot and clears the queue under the lock, then sends outside it, so
				// write never blocks on socket I/O.
				tmp = new ArrayList<SendMessage>();
				tmp.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if (tmp == null)
			return;
		
		for (SendMessage sm : tmp)
		{
			try
			{
				// Counted before sending, so failed sends are counted too; every message goes to
				// groupAddress and port, and send errors are dropped.
				sentPacketCount.incrementAndGet();
				DatagramPacket datagramPacket = new DatagramPacket(sm.buffer, sm.offset, sm.len, groupAddress, port);
				socket.send(datagramPacket);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public void run()
	{
		openSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		// The session is opened even if the socket failed, and sessionClosed is still called at
		// the end.
		session.init(this);

		messageHandler.sessionOpened(session);

		if (socket != null)
		{
			if (transportMode == 2)
			{
				// out
				while(true)
				{
					try
					{
						synchronized(pendingMessages)
						{
							// Waits only when the queue is empty, up to one second, then flushes.
							if (pendingMessages.size() <= 0)
								pendingMessages.wait(1000L);
						}
					}
					catch (Exception e)
					{
					}
					
					flushSendQueue();

					synchronized (this)
					{
						if (unbound)
						{
							running = false;
							// With running now false, the receive loop below is skipped.
							break;
						}
					}
				}
			}
			
			// in
			int bufferSize = config.getDatagramMaximumPacketSize();
			byte[] buffer = null;

			while (running)
			{
				try
				{
					// A new array each time, because the wrapped array is handed to udpRunner and
					// must not be overwritten by the next receive.
					buffer = new byte[bufferSize];
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
					socket.receive(dp);

					int receiveLength = dp.getLength();
					
					if (receiveLength > 0)
					{
						ByteBuffer bb = ByteBuffer.wrap(buffer, 0, receiveLength);
						SocketAddress socketAddress = dp.getSocketAddress();
						udpRunner.handleMessage(socketAddress, messageHandler, bb);
						
						// Logs only on the first datagram received.
						if (receivedPacketCount.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 14-63)+address+""+port);
					}

					// Pending writes also go out in receive mode, so the socket timeout bounds
					// their delay.
					flushSendQueue();
					
					synchronized (this)
					{					
						if (unbound)
						{
							running = false;
							break;
						}
					}
				}
				catch (java.net.SocketTimeoutException e)
				{
					flushSendQueue();
					
					synchronized (this)
					{					
						if (unbound)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Other errors do not stop the loop unless unbind has been called.
					synchronized (this)
					{
						if (unbound)
						{
							running = false;
							break;
						}
					}
				}
			}
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}
		}
		
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
			
			session = null;
			
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		// Logged whether the loop ended normally or the socket never opened.
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.split(577/97, ""));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
