package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The media readers stop at their hidden reader names (MediaReaderH264.java:103); this one opens the
 * file the player names and hands on the packets set in PACKETS the way MediaReaderH264.writePackets
 * does: absolute timecode on a track's first packet, deltas after, up to the write control's maxTC.
 */
public class PacketsMediaReader implements IMediaReader
{
	public static List<AMFPacket> PACKETS = new ArrayList<AMFPacket>();
	public static List<String> opened = new ArrayList<String>();
	public static IMediaStream initStream;

	private String ext;
	private String path;
	private boolean open = false;
	private int next = 0;

	public void setProperties(WMSProperties properties)
	{
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName)
	{
		this.ext = mediaExtension;
		initStream = stream;
	}

	public void open(String basePath, String mediaName)
	{
		File f = new File(basePath, mediaName + "." + ext);
		path = f.getPath();
		open = f.exists();
		opened.add(path);
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		open = false;
	}

	public long getDuration()
	{
		return PACKETS.size() == 0 ? 0 : PACKETS.get(PACKETS.size() - 1).getAbsTimecode();
	}

	public long getLength()
	{
		return 0;
	}

	public String getPath()
	{
		return path;
	}

	public String getMediaExtension()
	{
		return ext;
	}

	public List getMetadata()
	{
		return null;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		return null;
	}

	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
	}

	public void rewind()
	{
		next = 0;
	}

	public PlaylistSeekResult seek(long timecode, int seekStyle)
	{
		return null;
	}

	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode)
	{
		return 0;
	}

	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode)
	{
		int total = 0;
		long maxTC = writeControl.getMaxTC();
		int chunkSize = writeControl.getChunkSize();
		byte[] header = new byte[Math.max(chunkSize, 16)];
		while (true)
		{
			if (next >= PACKETS.size())
			{
				writeResults.setHitEnd(true);
				break;
			}
			AMFPacket packet = PACKETS.get(next);
			long tc = packet.getAbsTimecode();
			if (maxTC > 0 && tc >= maxTC)
				break;
			int[] values = new int[] { packet.getType(), packet.getSize(), (int)tc, 0, 0 };
			AMFObj obj = dataObj;
			boolean abs;
			if (packet.getType() == 8)
			{
				obj = audioObj;
				abs = cursor.isSendAbsAudioTC();
				values[2] = (int)(abs ? tc + cursor.getStartTCOffset() : tc - cursor.getLastAudioTC());
				cursor.setSendAbsAudioTC(false);
				cursor.setLastAudioTC(tc);
				writeResults.incAudioPackets();
			}
			else if (packet.getType() == 9)
			{
				obj = videoObj;
				abs = cursor.isSendAbsVideoTC();
				values[2] = (int)(abs ? tc + cursor.getStartTCOffset() : tc - cursor.getLastVideoTC());
				cursor.setSendAbsVideoTC(false);
				cursor.setLastVideoTC(tc);
				writeResults.incVideoPackets();
			}
			else
			{
				abs = cursor.isSendAbsBroadcastTC();
				values[2] = (int)(abs ? tc + cursor.getStartTCOffset() : tc - cursor.getLastBroadcastTC());
				cursor.setSendAbsBroadcastTC(false);
				cursor.setLastBroadcastTC(tc);
			}
			total += StreamUtils.directOutput(packet.getData(), values, abs, stream.getSrc(), out, obj, header, chunkSize);
			writeResults.setLastTC(tc);
			next++;
			if (maxTC == 0 && packet.getType() == 9)
				break;
		}
		return total;
	}

	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	public int sendZeroLengthPacket(int type, int timecode, boolean isAbsolute, IMediaStream stream, OutputStream out, AMFObj chunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, boolean zeroTimecode)
	{
		return 0;
	}
}
