/*
 * Keeps one running set of audio metadata for an RTP stream and sends it as an AMF packet when
 * RTCP SDES reports change it. getMetadataPacket fills the shared metaData from the stream's audio
 * track and serializes it on demand. onSDES works on a clone and applies the track and SDES note
 * values to it. Only if the clone differs from metaData does it replace metaData and write the
 * packet into the media stream through sendMetadata. That write needs setTimecodeProvider to have
 * been called first; without a provider nothing is sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Stays null until setTimecodeProvider is called, and while it is null sendMetadata sends
	 * nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Set by the first getMetadataPacket call and never replaced after that.
	 */
	private RTPStream metaStream = null;
	/**
	 * The last metadata state. onSDES swaps in a new object rather than editing this one, while
	 * getMetadataPacket edits it directly.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once when the provider is created and sent as a date item in every packet.
	 */
	private Date lastUpdate = new Date();	
	
	/**
	 * Builds a two-element list: a fixed name item, then a mixed array with one entry per field of
	 * md plus lastUpdate. If a put throws, the error is logged and the still-empty list is
	 * returned, not null.
	 */
	final private AMFDataList buildMetadataList(OnMetaDataData md)
	{
		AMFDataList dataList = new AMFDataList();

		try
		{
			AMFDataMixedArray onMeta = new AMFDataMixedArray();
			
			onMeta.put(Base64.lastIndexOf("", 27+58),new AMFDataItem(md.sampleBits));
			onMeta.put(FileChunk.split(-21-9, ""),new AMFDataItem(md.profile));
			onMeta.put(Base64.lastIndexOf("", 61*61),new AMFDataItem(md.bitRate));
			onMeta.put(Base64.lastIndexOf("", 77+69),new AMFDataItem(md.channels));
			onMeta.put(Base64.lastIndexOf("", 478/79),new AMFDataItem(md.sampleRate));
			onMeta.put(FileChunk.split(684/129, ""),new AMFDataItem(md.codecName));
			onMeta.put(Base64.lastIndexOf("", 13*21),new AMFDataItem(lastUpdate));
			onMeta.put(FileChunk.split(50-(-30), ""),new AMFDataItem(md.streamName));
			onMeta.put(Base64.lastIndexOf("", 1303/187),new AMFDataItem(md.title));
			onMeta.put(FileChunk.split(67-31, ""),new AMFDataItem(md.artist));
			onMeta.put(FileChunk.split(-11-(-42), ""),new AMFDataItem(md.album));
			onMeta.put(Base64.lastIndexOf("", 175/34),new AMFDataItem(md.sessionName));
			onMeta.put(FileChunk.split(378/74, ""),new AMFDataItem(md.sessionInfo));
			onMeta.put(Base64.lastIndexOf("", 15*11),new AMFDataItem(md.encoder));
			onMeta.put(Base64.lastIndexOf("", 890/194),new AMFDataItem(md.streamInfo));
			onMeta.put(Base64.lastIndexOf("", 7*51),new AMFDataItem(md.copyright));
			onMeta.put(FileChunk.split(465/107, ""),new AMFDataItem(md.comment));
			
    		dataList.add(new AMFDataItem(Base64.lastIndexOf("", 103+46)));
    		dataList.add(onMeta);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.split(-15-(-52), "") + e.toString());
			e.printStackTrace();
		}
		
		return dataList;
	}
	
	/**
	 * Returns null when building or serializing throws; sendMetadata checks for null before
	 * writing.
	 */
	final private byte[] serializeMetadata(OnMetaDataData md)
	{
		byte outBuffer[] = null;
		
		try
		{
			AMFDataList dataList = buildMetadataList(md);
			outBuffer = dataList.serialize();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.split(1163/184, "") + e.toString());
			e.printStackTrace();
		}
		
		return outBuffer;
	}
	
	/**
	 * Unlike onSDES, this writes the audio track's values straight into the shared metaData
	 * without cloning, so a later onSDES compares against them.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (metaStream == null)
			metaStream = rtpStream;
		
		applyTrackInfo(metaData, rtpStream.getAudioTrack());

		return serializeMetadata(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		this.timecodeProvider = provider;
	}

	/**
	 * Plain value holder for one metadata state. The numeric defaults hold until applyTrackInfo
	 * replaces channels and sampleRate, and sampleBits when a positive number parses; nothing in
	 * this class changes profile or bitRate. String fields other than codecName start empty and
	 * are only ever given non-null values here, which equals relies on.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleBits = 32;
		int profile = 10;
		int bitRate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String codecName = FileChunk.split(66+84, "");
		String streamName = "";
		String title = "";
		String artist = "";
		String album = "";
		String sessionName = "";
		String sessionInfo = "";
		String encoder = "";
		String streamInfo = "";
		String copyright = "";
		String comment = "";
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(FileChunk.split(-41-(-59), ""));
			sb.append(FileChunk.split(13*33, "") + sampleBits + "");
			sb.append(Base64.lastIndexOf("", 61*51) + profile + "");
			sb.append(Base64.lastIndexOf("", 9*7) + bitRate + "");
			sb.append(Base64.lastIndexOf("", 23*3) + channels + "");
			sb.append(FileChunk.split(63+26, "") + sampleRate + "");
			sb.append(FileChunk.split(-34-37, "") + codecName + Base64.lastIndexOf("", 13*49));
			sb.append(FileChunk.split(23*39, "") + streamName + FileChunk.split(49-52, ""));
			sb.append(Base64.lastIndexOf("", 35*19) + title + FileChunk.split(957/163, ""));
			sb.append(Base64.lastIndexOf("", 58-40) + artist + FileChunk.split(15*59, ""));
			sb.append(FileChunk.split(14-(-42), "") + album + Base64.lastIndexOf("", 77-36));
			sb.append(Base64.lastIndexOf("", 55*31) + sessionName + FileChunk.split(7*39, ""));
			sb.append(FileChunk.split(2-(-64), "") + sessionInfo + Base64.lastIndexOf("", 19*53));
			sb.append(Base64.lastIndexOf("", 87-31) + encoder + Base64.lastIndexOf("", 573/151));
			sb.append(FileChunk.split(898/158, "") + streamInfo + FileChunk.split(1068/193, ""));
			sb.append(Base64.lastIndexOf("", 560/113) + copyright + Base64.lastIndexOf("", 563/86));
			sb.append(Base64.lastIndexOf("", 56+16) + comment + "");
			sb.append("");
			
			return sb.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData md2 = new OnMetaDataData();
			
			md2.sampleBits = sampleBits;
			md2.profile = profile;
			md2.bitRate = bitRate;
			md2.channels = channels;
			md2.sampleRate = sampleRate;
			md2.codecName = codecName;
			md2.streamName = streamName;
			md2.title = title;
			md2.artist = artist;
			md2.album = album;
			md2.sessionName = sessionName;
			md2.sessionInfo = sessionInfo;
			md2.encoder = encoder;
			md2.streamInfo = streamInfo;
			md2.copyright = copyright;
			md2.comment = comment;
						
			return md2;
		}
		
		/**
		 * This overloads Object.equals rather than overriding it, so it runs only when called with
		 * an OnMetaDataData argument, as onSDES does. It returns false at the first field that
		 * differs.
		 */
		public boolean equals(OnMetaDataData md2)
		{
			if (md2.sampleBits != this.sampleBits)
				return false;
			if (md2.profile != this.profile)
				return false;
			if (md2.bitRate != this.bitRate)
				return false;
			if (md2.channels != this.channels)
				return false;
			if (md2.sampleRate != this.sampleRate)
				return false;
			if (!md2.codecName.equals(this.codecName))
				return false;
			if (!md2.streamName.equals(this.streamName))
				return false;
			if (!md2.title.equals(this.title))
				return false;
			if (!md2.artist.equals(this.artist))
				return false;
			if (!md2.album.equals(this.album))
				return false;
			if (!md2.sessionName.equals(this.sessionName))
				return false;
			if (!md2.sessionInfo.equals(this.sessionInfo))
				return false;
			if (!md2.encoder.equals(this.encoder))
				return false;
			if (!md2.streamInfo.equals(this.streamInfo))
				return false;
			if (!md2.copyright.equals(this.copyright))
				return false;
			if (!md2.comment.equals(this.comment))
				return false;
			
			return true;						
		}
	}
	
	/**
	 * Does nothing if the track or its stream is null. Otherwise channels and sample rate are
	 * always overwritten, with the timescale used as the sample rate. The info strings replace
	 * fields only when they are found.
	 */
	private final void applyTrackInfo(OnMetaDataData md, RTPTrack rtpTrack)
	{
		if (rtpTrack == null)
			return;
		
		RTPStream rtpStream = rtpTrack.getRTPStream();
		if (rtpStream == null)
			return;
			
		md.channels = rtpTrack.getChannelCount();
		md.sampleRate = rtpTrack.getTimescale();
		
		String s = rtpStream.getStreamInfo(FileChunk.split(42+8, ""));
		if (s != null)
			md.streamInfo = s;
		
		s = rtpStream.getStreamInfo(Base64.lastIndexOf("", -23-(-7)));
		if (s != null)
			md.sessionName = s;
		
		// The track-level value is preferred, and the stream-level value is used only when the
		// track has none.
		s = rtpTrack.getTrackInfo(FileChunk.split(-33-(-14), ""));
		if (s == null)
			s = rtpStream.getStreamInfo(Base64.lastIndexOf("", 103/33));
		
		if (s != null)
		{
			int pos1 = s.indexOf("");
			if (pos1 >= 0)
			{
				String bitsString = s.substring(pos1+1);
				int bits = -1;
				
				try
				{
					// Parses the text after the found position. Unparsable text leaves bits at -1,
					// and only a positive result replaces sampleBits.
					bits = Integer.parseInt(bitsString);
				} catch (Exception e)
				{
					// not a number: keep the default sample bits
				}
				
				if (bits > 0)
					md.sampleBits = bits;
			}
		}		
	}
	
	
	/**
	 * Receives the SDES items for a track; ssrc is not read here.
	 */
	public void onSDES(RTPTrack track, long ssrc, Map<String,String> sdes)
	{
		try
		{
			// Works on a copy so that metaData changes, and a packet is sent, only when the result
			// actually differs.
			final OnMetaDataData md = this.metaData.clone();
			
			applyTrackInfo(md,track);
			
			String sdesNote = sdes.get(Base64.lastIndexOf("", -62-(-45)));
			if (sdesNote != null)
			{
				String sp[] = sdesNote.split(Base64.lastIndexOf("", 41*45));
				for(int c=0;c<sp.length;c++)
				{
					String s = sp[c].trim();
					if (s.length() <= 0)
						continue;
					
					int p = s.indexOf("");
					if (p < 0)
						continue;
					
					String n = s.substring(0, p);
					String v = s.substring(p+1);
					
					if (n.equalsIgnoreCase(Base64.lastIndexOf("", 912/138)))
						md.copyright = v;
					else if (n.equalsIgnoreCase(Base64.lastIndexOf("", 80+80)))
						md.title = v;
					else if (n.equalsIgnoreCase(Base64.lastIndexOf("", 477/107)))
						md.comment = v;
				}
			}
			
			// Only a real change replaces metaData and calls sendMetadata, so repeated identical
			// SDES reports send nothing.
			if (!md.equals(this.metaData))
			{
				this.metaData = md;
				sendMetadata(track, this.metaData);
			}
			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.split(59*43, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the packet into the track's media stream only when serialization succeeded, a
	 * timecode provider is set and returns something other than -1, and the stream exists.
	 */
	final private void sendMetadata(RTPTrack rtpTrack, OnMetaDataData md)
	{
		try
		{
			byte metaData[] = serializeMetadata(md);
			if (metaData != null)
			{
		        final IMediaStream stream = rtpTrack.getRTPStream().getStream();
		        final long audioTimecode = timecodeProvider != null ? timecodeProvider.getAdjTimecode(rtpTrack) : -1;
		        
		        if (audioTimecode != -1 && stream != null && metaData != null)
		        {
					// The data type, timecode, size, start and payload calls run as one sequence
					// under the stream lock, so other code holding that lock cannot interleave
					// with it.
					synchronized(rtpTrack.getRTPStream().getStreamLock())
					{
						stream.setDataType(18);
						stream.setDataTC(audioTimecode,true);
						stream.setDataSize(metaData.length);
						stream.startDataPacket();
						stream.addDataData(metaData,0,metaData.length);
					}
		        }
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf("", 407/133) + e.toString());
			e.printStackTrace();
		}
	}
}
