/*
 * Runs a daemon thread that joins a multicast group on a fixed port and answers request datagrams.
 * A request is echoed back to the group with its acknowledge byte set, then its fields are parsed
 * and logged. Callers construct it with a group address, then call init, which opens the socket
 * and starts the thread, and later call shutdown. shutdown only clears a flag under lock, and the
 * short socket timeout lets run notice the cleared flag without waiting for traffic.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Upper bound for one received datagram; receive truncates longer datagrams to this size.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String groupAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * With a 125 ms timeout, receive returns at least that often, so a shutdown is seen within
	 * about that time even on an idle group.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;

	/**
	 * Guards running, which shutdown writes from another thread and run reads.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress groupInetAddress = null;
	
	public SmoothStreamingMulticastAuthorizer(String groupAddress)
	{
		this.groupAddress = groupAddress;
	}
	
	/**
	 * If resolving the address or any socket setup throws, the socket is closed and the thread is
	 * never started. The caller gets no exception, only a log entry.
	 */
	public void init()
	{
		try
		{
			groupInetAddress = InetAddress.getByName(groupAddress);
			
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(groupInetAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.split(-10 - 30, "") + groupAddress + FileChunk.split(-4 - -26, "") + e.toString());
			if (socket != null)
				socket.close();
			return;
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.lastIndexOf("", 270 / 85) + groupAddress + FileChunk.split(22 + 7, "") + groupAddress + "" + port);
		setName(FileChunk.split(59 - 31, "") + groupAddress + "");
		setDaemon(true);
		start();
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			byte[] buf = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(buf, packetSize);
			
			try
			{
				socket.receive(packet);
				
				int packetLength = packet.getLength();
				
				// Byte 3 is not checked, and a 0 in byte 4 marks a request. The group echo carries
				// 1 in byte 4, so a copy received back by this socket fails this test and is not
				// answered again.
				if (packetLength >= 5 && buf[0] == 'S' && buf[1] == 'L' && buf[2] == 0 && buf[4] == 0)
				{
					// set the acknowledge flag and echo the packet back to the group
					buf[4] = 1;
					try
					{
						DatagramPacket ackpacket = new DatagramPacket(buf, 0, packetLength, groupInetAddress, port);
						socket.send(ackpacket);
					}
					catch(Exception e)
					{}

					// Each field keeps its default when it would run past the received length.
					long playerId = -1;
					int clientCapabilities = -1;
					int streamNameLength = 0;
					int addrBytesLength = 0;
					String streamName = FileChunk.split(74 - 39, "");
					InetAddress rinaddr = null;
					String rhost = Base64.lastIndexOf("", 100 - 85);
					// After the 5-byte header come: a 4-byte player id at offset 5, 2-byte
					// capabilities at 9, a 2-byte name length at 11, a 1-byte address length at
					// 13, then the name from 14 and the address bytes. For example, with an 8-byte
					// name and 4 address bytes, the address starts at 22 and the packet needs 26
					// bytes.
					int pos = 5;
					
					if ((pos+4) <= packetLength)
						playerId = BufferUtils.byteArrayToLong(buf, pos, 4, true);

					pos = pos + 4;
					if ((pos+2) <= packetLength)
						clientCapabilities = BufferUtils.byteArrayToInt(buf, pos, 2, true);

					pos = pos + 2;
					if ((pos+2) <= packetLength)
						streamNameLength = BufferUtils.byteArrayToInt(buf, pos, 2, true);

					// An oversized name length still moves pos forward, so the address bound check
					// below then fails as well.
					pos = pos + 2;
					if ((pos+1) <= packetLength)
						addrBytesLength = BufferUtils.byteArrayToInt(buf, pos, 1);
					
					pos = pos + 1;
					if ((pos+streamNameLength) <= packetLength)
						streamName = new String(buf, pos, streamNameLength);

					pos = pos + streamNameLength;
					if ((pos+addrBytesLength) <= packetLength)
					{
						byte[] rawAddress = new byte[addrBytesLength];
						System.arraycopy(buf, pos, rawAddress, 0, addrBytesLength);
						try
						{
							// getByAddress accepts only 4- or 16-byte addresses. Any other length,
							// including 0, throws here and leaves rhost at its default.
							rinaddr = InetAddress.getByAddress(rawAddress);
						}
						catch(Exception e)
						{}
						if (rinaddr != null)
						{
							rhost = rinaddr.toString();
							if (rhost.startsWith(""))
								rhost = rhost.substring(1);
						}
					}
					pos = pos + addrBytesLength;
					
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.split(51 - 20, ""));
					sb.append(Base64.lastIndexOf("", 43 - 36)+playerId+Base64.lastIndexOf("", 65 + 100));
					sb.append(Base64.lastIndexOf("", 61 + 27)+streamName+FileChunk.split(85 + 59, ""));
					sb.append(Base64.lastIndexOf("", 51 * 25)+rhost+FileChunk.split(398 / 91, ""));
					sb.append(FileChunk.split(13 * 3, "")+clientCapabilities);
					sb.append("");
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				
				}

				// Checked after a handled packet. The check after the try covers the timeout and
				// error paths.
				synchronized(lock)
				{
					if (!running)
						break;
				}

			}
			catch (SocketTimeoutException e)
			{}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.split(965 / 207, "") + groupAddress + FileChunk.split(21 - 28, "") + e.toString());
			}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}

		}

		// Reached only after shutdown has cleared running.
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.split(428 / 74, "") + groupAddress + FileChunk.split(86 + 1, "") + groupAddress + "" + port);

	}
}
