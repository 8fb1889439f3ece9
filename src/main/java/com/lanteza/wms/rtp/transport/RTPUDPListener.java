/*
 * Runs one thread that owns a plain DatagramSocket. The run method opens the socket and reports an
 * opened session to the message handler. It then loops, passing each received packet to the
 * UDPRunner and flushing messages that other threads queued through write. The socket's receive
 * timeout wakes the loop regularly, so queued sends go out and quit requests are seen even when no
 * packets arrive. The loop ends on quit or once the socket is null, after which the handler hears
 * sessionClosed and the socket is closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * The sender of the last received packet, used as the destination for writes that give none.
	 * It is read and written only on the listener thread.
	 */
	private SocketAddress remoteAddress = null;
	

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
	
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String err = Base64.lastIndexOf("", 82 - 64);
			try
			{
				this.socket = new DatagramSocket(this.localAddress);
			}
			catch(Exception se)
			{
				err = se.toString();
			}
			if (this.socket == null && this.localAddress.getAddress() != null)
			{
				this.localAddress = new InetSocketAddress(this.localAddress.getPort());
				try
				{
					this.socket = new DatagramSocket(this.localAddress);
				}
				catch(Exception se)
				{
					err = se.toString();
				}
			}
			if (this.socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 13 * 3) + this.localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.split(20 + 23, "") + this.bindAddress.toString() + "" + this.localAddress.toString() + Base64.lastIndexOf("", 44 - -4) + err);

			// The options are applied after binding. The SO timeout is what makes receive return
			// periodically. If setting any option throws, the error is logged and the open socket
			// is still used.
			if (this.socket != null)
			{
				this.socket.setTrafficClass(this.config.getTrafficClass());
				this.socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
				this.socket.setSendBufferSize(this.config.getSendBufferSize());
				this.socket.setReuseAddress(this.config.isReuseAddress());
				this.socket.setSoTimeout(this.config.getMulticastTimeout());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(1068 / 237, "") + e.toString());
		}
	}

	public long getReceivedPacketCount()
	{
		return this.receivedPacketCounter.get();
	}

	/**
	 * Only sets the flag. The thread acts on it after its current receive returns, whether with a
	 * packet, a timeout or an error.
	 */
	public synchronized void quit()
	{
		this.quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}

	/**
	 * Closing from another thread makes a blocked receive throw. The loop then meets the null
	 * socket and ends.
	 */
	public synchronized int unbind()
	{
		int ret = -1;
		try
		{
			if (this.socket != null)
				this.socket.close();
			this.socket = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", 59 - 11) + e.toString());
		}
		return ret;
	}
	
	
	/**
	 * Only queues the message, keeping a reference to the caller's array rather than a copy. The
	 * actual send happens on the listener thread after the next receive or timeout, so the array
	 * must stay unchanged until then.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		synchronized (this.pendingMessages)
		{
			this.pendingMessages.add(message);
		}
	}
	
	private final void sendPendingMessages() 
	{
		List<SendMessage> messages = null;
		// The queue is swapped out under the lock and sent outside it, so writers are not blocked
		// during network sends.
		synchronized (this.pendingMessages)
		{
			if (this.pendingMessages.size() > 0)
			{
			    messages = new ArrayList<SendMessage>();
			    messages.addAll(this.pendingMessages);
			    this.pendingMessages.clear();
			}
		}
		
		if (messages == null)
			return;
		
		for (SendMessage message : messages)
		{
			// If a message was written without a destination address, send it
			// to the remote address of the packet that was last received.
			if (message.destination == null)
				message.destination = this.remoteAddress;
			// If we still don't have a destination address, skip the message.
			if (message.destination == null)
				continue;
			try
			{
				// A failed send is dropped silently. The message is not queued again.
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				this.socket.send(packet);
			}
			catch(Exception e)
			{}
		}
	}
	
	
	@Override
	public void run()
	{
		openSocket();
		int size = this.config.getDatagramMaximumPacketSize();
		byte[] buffer = null;
		DatagramPacket packet = null;
		RTPUDPTransportSession transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
		// This runs even if openSocket failed. The loop then exits on its first pass, and
		// sessionClosed follows at once.
		this.messageHandler.sessionOpened(transportSession);

		while(true)
		{
			if (this.socket == null)
			{
				synchronized (this)
				{
					this.running = false;
				}
				break;
			}
			try
			{
				// A fresh array is needed for each receive because the wrapped ByteBuffer shares
				// it. Reusing one array would let the next packet overwrite data the runner may
				// still hold.
				buffer = new byte[size];
				packet = new DatagramPacket(buffer, size);
				this.socket.receive(packet);
				int len = packet.getLength();
				// Empty datagrams are neither delivered nor counted, but pending sends and quit
				// are still checked.
				if (len > 0)
				{
					ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, len);
					this.remoteAddress = packet.getSocketAddress();
					this.runner.handleMessage(this.remoteAddress, this.messageHandler, bytes);
					if (this.receivedPacketCounter.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", -44 - 11) + this.localAddress.toString());
				}
				sendPendingMessages();
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				// A timeout with no data still flushes queued sends, so writes go out while the
				// line is idle.
				sendPendingMessages();
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				// Other errors, such as receive failing after unbind closed the socket, skip
				// sending. If quit was not requested, the next pass ends the loop on the null
				// socket.
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
		}
		try
		{
			if (transportSession != null)
				this.messageHandler.sessionClosed(transportSession);
			packet = null;
			buffer =  null;
			// The close happens under the monitor, matching the synchronized unbind, so both never
			// close the socket at the same time.
			synchronized (this)
			{
				if (this.socket != null)
					this.socket.close();
				this.socket = null;
			}
		}
		catch(Exception e)
		{}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.lastIndexOf("", 11 * 57) + (this.bindAddress == null ? "" : this.bindAddress.toString()));
	}

	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
}
