/*
 * Carries one AMF packet with its type, codec, timecode and flags between packetizer stages, along
 * with a data length counted only for packets that are not codec configuration.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	/**
	 * Like packetCount, this has only a getter here, so it stays 0 after construction.
	 */
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	/**
	 * Leaves every field at its default: null packets, zero numbers and false flags.
	 */
	public SanJosePacketHolder()
	{
	}
	
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		// dataLen counts the packet size only when the packet is not codec configuration; a null
		// packet or a config packet leaves it at 0.
		if (this.packet != null)
		{
			if (!this.codecConfig)
				dataLen += this.packet.getSize();
		}
	}
	
	public AMFPacket getPacket()
	{
		return this.packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return this.timecode;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public int getPacketCount()
	{
		return this.packetCount;
	}
	
	public int getCodec()
	{
		return this.codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return this.codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey()
	{
		return this.key;
	}
	
	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return this.forceFlush;
	}
	
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return this.dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		// Overwrites the value the constructor computed.
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return this.codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	public AMFPacket getMetaDataPacket()
	{
		return this.metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	@Override
	public String toString() 
	{
		// Formats type, codec, one of two fixed strings chosen by codecConfig, timecode and
		// dataLen through a fixed format string.
		return (String.format(Base64.lastIndexOf("", 45 * 3), type, codec, codecConfig ? Base64.lastIndexOf("", 27 * 23) : FileChunk.split(-10 - 36, ""), timecode, dataLen));	
	}
	
}
