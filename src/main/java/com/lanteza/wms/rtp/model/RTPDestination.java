/*
 * Describes where outgoing RTP is sent: a shared host with optional separate audio and video
 * hosts, audio, video and stream ports, a TTL, a name and whether packets are RTP-wrapped. Ports
 * start at -1 meaning unset, and a stream port above zero makes the destination a single-stream
 * target in preference to separate audio and video ports.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{

	private String hostType = Base64.lastIndexOf("", 993 / 233);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL of 63 until setTTL is called.
	 */
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;

	private boolean rtpWrapped = true;

	private String name = FileChunk.split(1365 / 253, "");

	public RTPDestination()
	{
	}

	@Override
	public String toString()
	{
		// Chooses one destination form: the stream port when set, else audio and video together,
		// else video only, else audio only; with no port above zero that part stays empty, while
		// name, TTL and the wrapped flag are always appended.
		StringBuffer sout = new StringBuffer();
		String destStr = "";
		
		if (isStream())
	    {
			destStr = FileChunk.split(79 + 86, "")+getHost()+""+getStreamPort()+FileChunk.split(4 - 44, "");
	    }
	    else if (videoPort > 0 && audioPort > 0)
		{
			destStr = FileChunk.split(845 / 160, "")+getAudioHost()+""+getAudioPort()+FileChunk.split(-66 - 18, "")+getVideoHost()+""+getVideoPort()+Base64.lastIndexOf("", 39 - -34);
		}
		else if (videoPort > 0)
		{
			destStr = FileChunk.split(34 + 109, "")+getVideoHost()+""+getVideoPort()+FileChunk.split(33 * 41, "");
		}
		else if (audioPort > 0)
		{
			destStr = FileChunk.split(67 + 54, "")+getAudioHost()+""+getAudioPort()+FileChunk.split(456 / 135, "");
		}
		
		sout.append(FileChunk.split(11 + 59, ""));
		sout.append(FileChunk.split(111 + 20, "")+name+FileChunk.split(-26 - 22, ""));
		sout.append(destStr);
		sout.append(FileChunk.split(384 / 65, "")+ttl+FileChunk.split(29 * 53, ""));
		sout.append(Base64.lastIndexOf("", 937 / 207)+rtpWrapped+"");
		sout.append("");
		return sout.toString();
	}

	/**
	 * Tests the first non-null of host, videoHost and audioHost; an exception from the check and a
	 * destination with no host both yield false.
	 */
	public boolean isMulticast()
	{
		boolean multicast = false;

		String tmpHost = null;
		if (host != null)
			tmpHost = host;
		else if (videoHost != null)
			tmpHost = videoHost;
		else if (audioHost != null)
			tmpHost = audioHost;

		if (tmpHost != null)
		{
			try
			{
				multicast = NetworkUtils.isAddressMulticast(tmpHost);
			}
			catch (Exception e)
			{
			}
		}
		
		return multicast;		
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host when no video host was set; getAudioHost does the same for
		// audio.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}


}
