/*
 * Wraps one AMF media packet with its timecodes, codec details and encryption info, or acts as a
 * group of such holders. A single holder takes its size and duration from its packet when
 * constructed. A group accumulates packet count and adjusted byte length in addHolder, copies
 * packet, timecodes and metadata packet from its first child, and widens duration with each later
 * child. Groups may nest, and getFirstPacket and getLastPacket descend to the innermost first or
 * last packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		// Codec-config packets leave dataLen and duration at zero.
		if (packet != null && !codecConfig)
		{
			dataLen = 0;
			dataLen += getAdjustedSize(packet);
			duration = (int) packet.getTimecode();
		}
	}

	// audio packets (type 8) with codec 10 take 5 extra bytes
	private final int getAdjustedSize(AMFPacket packet)
	{
		// Example: a 200-byte audio packet with codec 10 counts as 205; other packets keep their
		// own size.
		int adj = packet.getSize();
		if (packet.getType() == 8)
		{
			int twb = (int) FLVUtils.getAudioCodec(packet);
			if (twb == 10)
				adj += 5;
		}
		return adj;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(holder);

		// Codec-config children are stored but add nothing to the packet count or data length.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getAdjustedSize(holder.getPacket());
		}

		// The first child defines the group's packet, start timecodes and metadata packet; later
		// children only extend the duration.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			// Duration runs from the group's first timecode to the end of this child; e.g. start
			// 1000 and a child at 1400 with duration 40 give 440.
			duration = (int) ((holder.packetTimecode - packetTimecode) + holder.duration);
		}
	}

	/**
	 * A holder becomes a group on the first addHolder call, even if it was built around a packet.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			// Recurses into the last child until it reaches a holder that is not a group.
			return getLastPacket(holders.get(holders.size() - 1));
		}
		return holder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			return getFirstPacket(holder.getHolders().get(0));
		}
		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		// Creates the encryption holder on demand if it is null.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryptionInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> list)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();

		encryptions.addEncryptions(list);

	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	public String toString()
	{
		String key = this.key? FileChunk.split(46+77, "") : "";
		String co = codecConfig? FileChunk.split(581/162, "") : "";
		String pkt = String.format(Base64.lastIndexOf("", 45-(-51)), key, co);
		String type = (this.type == 8) ? "" : ((this.type == 9) ? "" : "");
		return String.format(FileChunk.split(93+48, ""), type, packetTimecode, utcTimecode, duration, pkt, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
