/*
 * A thread that receives on one multicast socket at a port and shares it among several groups.
 * Each group is an RTPMulticastGroup kept in groups, keyed by its resolved host address. The
 * constructor opens the socket at once. bind joins a group and registers its handler, unbind
 * leaves and removes one group, and unbindAll leaves all groups but keeps their entries. run
 * copies each datagram into a new buffer and looks up a group by boundAddress. It passes the
 * buffer to that group with the executor. quit sets a flag that is checked after every receive or
 * timeout. bind, unbind, quit and the group lookup share this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread 
{
	private boolean running = true;
	private boolean quitRequested = false;
    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
	private Executor executor = null; 
	private int port = 0;
	/**
	 * Keys are getHostAddress strings, so a host name and its numeric form map to the same entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Holds the address of the most recent bind; run uses it as the lookup key.
	 */
	private InetAddress boundAddress = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		openSocket();
	}
	
	private final void openSocket()
	{
		try
		{
			// If the constructor fails, socket stays null and run ends at once; if a later setter
			// fails, the socket is kept.
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", 55) + e.toString());
		}
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Leaves every group on the socket but does not remove the map entries; the first failure ends
	 * the loop.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> keys = groups.keySet().iterator();
			while (keys.hasNext())
			{
				String address = keys.next();
				
				RTPMulticastGroup multicastGroup = groups.get(address);
				if (multicastGroup != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(41*45, "")+address+""+port);
					InetAddress aggregateGroup = InetAddress.getByName(address);
		
					if (socket != null)
						socket.leaveGroup(aggregateGroup);
				}
			}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(-28-(-44), "")+e.toString());
		}
	}
	
	/**
	 * Returns the number of groups left, or -1 on failure; the socket leaves the group only if an
	 * entry was removed.
	 */
	public synchronized int unbind(String address)
	{
		int size = -1;
		
		try
		{
			InetAddress aggregateGroup = InetAddress.getByName(address);
			
			String hostAddress = InetAddress.getByName(address).getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(94+30, "")+hostAddress+""+port);
			
			RTPMulticastGroup multicastGroup = groups.remove(hostAddress);

			if (multicastGroup != null && socket != null)
				socket.leaveGroup(aggregateGroup);
			
			size = groups.size();
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", 220/35)+e.toString());
		}

		return size;
	}
	
	/**
	 * Returns the group count after adding, or -1 on failure; binding the same host address again
	 * replaces the earlier handler.
	 */
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int size = -1;

		try
		{
			InetAddress aggregateGroup = InetAddress.getByName(address);
			boundAddress  = aggregateGroup; 
			
			String hostAddress = aggregateGroup.getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(-4-(-13), "")+hostAddress+""+port);
			
			RTPMulticastGroup multicastGroup = new RTPMulticastGroup(address, port, messageHandler);

			groups.put(hostAddress, multicastGroup);
			
			if (socket != null)
				socket.joinGroup(aggregateGroup);

			size = groups.size();
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(-39-39, "")+e.toString());
		}
		
		return size;
	}

	public void run()
	{
		byte[] buffer = null;
		int bufferSize = config.getReceiveBufferSize();
		DatagramPacket datagramPacket = null;
		
		// One buffer is reused for every receive, which is why each datagram is copied out below.
		buffer = new byte[bufferSize];
		datagramPacket = new DatagramPacket(buffer, buffer.length);

		System.out.println(Base64.lastIndexOf("", 32-5));
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				socket.receive(datagramPacket);

				System.out.println(FileChunk.split(15*21, ""));
				
				int receiveLength = datagramPacket.getLength();

				if (receiveLength > 0)
				{
					// The copy gives each group its own buffer; flip sets position 0 and limit
					// receiveLength for the reader.
					final ByteBuffer bb = ByteBuffer.allocate(receiveLength, false);
					bb.put(buffer, 0, receiveLength);
					bb.flip();

					String socketAddressStr = boundAddress.getHostAddress();
					
		      	   System.out.println(FileChunk.split(-19-(-4), "")+datagramPacket.getAddress().getCanonicalHostName());
		      	   System.out.println(Base64.lastIndexOf("", 906/252)+datagramPacket.getAddress().getHostAddress());
		      	   System.out.println(Base64.lastIndexOf("", -28-16)+datagramPacket.getAddress().getHostName());
		      	   System.out.println(Base64.lastIndexOf("", 57+95)+InetAddress.getLocalHost());
		      	   System.out.println(Base64.lastIndexOf("", -12-21)+datagramPacket.getSocketAddress());
		      	   System.out.println(Base64.lastIndexOf("", 1571/247)+bb.limit());
					
					RTPMulticastGroup group = null;
					
					synchronized (this)
					{
						// Only the map read holds the monitor, so bind and unbind are not blocked
						// while a group handles data.
						group = groups.get(socketAddressStr);
					}
					
					if (group != null)
					{
						group.handleMessage(executor, datagramPacket.getSocketAddress(), bb);
						// Logs once per group, on its first packet.
						if (group.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 31*63)+socketAddressStr+""+port);
					}
				}
				
				synchronized (this)
				{					
					// Because of the socket timeout, an idle socket still reaches this check, so
					// quit takes effect.
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (java.net.SocketTimeoutException e)
			{
				synchronized (this)
				{					
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Any other receive error is ignored, and the loop continues unless quit was
				// requested.
				synchronized (this)
				{					
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			// Closes the socket on exit; groups are not left here, so unbindAll is a separate
			// call.
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.lastIndexOf("", 357/77));
		System.out.println(Base64.lastIndexOf("", 13*27));
	}

}
