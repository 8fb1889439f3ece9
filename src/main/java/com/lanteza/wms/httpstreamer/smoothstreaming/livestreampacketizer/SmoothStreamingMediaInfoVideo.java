/*
 * Holds a video track's description for a smooth streaming packetizer and converts it to and from
 * a binary record with DataOutputStream and DataInputStream. It always writes version 2 but reads
 * both version 1 and version 2. Version 1 has no display size, so on reading the display size
 * defaults to the coded width and height.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;

	/**
	 * Create a MediaInfoVideo and fill it with data read from the given part of a byte array
	 * @param buffer byte array that holds the MediaInfoVideo data
	 * @param offset start of the data in the buffer
	 * @param len length of the data
	 * @return MediaInfoVideo
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer, int offset, int len)
	{
		// The layout is: a version byte, int bitrate, int width, int height, long duration, UTF
		// FourCC, a short length with that many codec private data bytes, and, from version 2 on,
		// int display width and display height. A read error is logged and the partly filled
		// object is returned.
		SmoothStreamingMediaInfoVideo m = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(buffer,offset,len);
			DataInputStream dis = new DataInputStream(is);
			byte ver = dis.readByte();
			//Version 1; display size defaults to the video size
			m.videoBitrate 					= dis.readInt();
			// The chained assignment gives version-1 records a display size; for example, a 1280
			// by 720 record reads as a 1280 by 720 display unless version-2 fields replace it.
			m.displayWidth = m.videoWidth 	= dis.readInt();			
			m.displayHeight = m.videoHeight	= dis.readInt();			
			m.videoTrackDuration 			= dis.readLong();
			m.videoFourCC 					= dis.readUTF();
			
			short size = dis.readShort();
			if (size>0)
			{
				m.videoCodecPrivateData		= new byte[size];
				dis.read(m.videoCodecPrivateData);
			}
			// Display fields come after the codec data, so they are read only once that
			// variable-length block has been consumed.
			if (ver>1)
			{
				// version 2
				m.displayWidth 				= dis.readInt();			
				m.displayHeight 			= dis.readInt();			
			}
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.split(-20 - -55, "")+e.toString());
		}
		return m;
	}
	
	/**
	 * Serialize the MediaInfoVideo data into a byte array
	 * @return serialized MediaInfoVideo, or null on a write error
	 */	
	public byte[] serialize()
	{
		// Returns null only if a write throws, such as writeUTF on a null FourCC. The version byte
		// 2 makes deserialize take its version-2 branch and read the trailing display size.
		byte[] out = null;
		try
		{ 
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeByte(2);
			dos.writeInt(this.videoBitrate);
			dos.writeInt(this.videoWidth);
			dos.writeInt(this.videoHeight);
			dos.writeLong(this.videoTrackDuration);
			dos.writeUTF(this.videoFourCC);
			if (this.videoCodecPrivateData!=null)
			{
				// The length is cast to short, so deserialize reads codec data back only when it
				// is at most 32767 bytes.
				dos.writeShort((short)this.videoCodecPrivateData.length);
				dos.write(this.videoCodecPrivateData);
			}else
				dos.writeShort(0);
			
			dos.writeInt(this.displayWidth);
			dos.writeInt(this.displayHeight);
			out = os.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.lastIndexOf("", 26 + 89)+e.toString());
		}
		return out;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}


}
