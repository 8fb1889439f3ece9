/*
 * Receives a live stream's video-channel payloads, gathers them into a buffer sized by the caller,
 * and once the buffer is full decodes it as a SmoothStreamingRepeaterHolder. The holder's command
 * is then replayed onto the LiveStreamPacketizerSmoothStreaming found by streamName and
 * packetizerName. The audio and data channels only track a fill level that wraps back to zero, and
 * their bytes are dropped. The first video packet after init or a reset removes and recreates that
 * packetizer, marked as a repeater edge, and close removes it. Removal and recreation of the
 * packetizer happen under the stream map's packetizer lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> thisClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;						// video buffer
	private String streamName = null;						// name of the stream
	private String packetizerName = null;					// name of the packetizer to create
	private IApplicationInstance appInstance = null;		// application
	private int frameCount = 0;								// frame count
	/**
	 * Starts true and is set true again by internalResetStream; the next addVideoData clears it,
	 * so the packetizer is rebuilt once per reset rather than on every packet.
	 */
	private boolean needsRepeaterSetup = true;     			// whether we should setup the repeater on the next packet received

	/**
	 * Other methods dereference mediaStream and appInstance, so init has to run first. streamName,
	 * the packetizer lookup key, comes from the item name in the stream's media caster id; if that
	 * name contains the marker string it is decoded as a URL instead.
	 */
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		com.lanteza.wms.mediacaster.MediaCasterStreamId item = MediaCasterItem.parseIdString(streamName);
		String itemName = item.getName();
		
		if (itemName.indexOf(Base64.lastIndexOf("", -41 - -62)) >= 0)
		{
			// If decoding returns null, streamName keeps the full stream name read before the id
			// was parsed, not the item name.
			String streamNameParam = LiveMediaStreamURL.decodeURLToStreamName(itemName);
			if (streamNameParam != null)
				streamName = streamNameParam;
		}
		else
			streamName = itemName;
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Drops any partly filled video buffer and rearms repeater setup, so the next video packet
	 * starts a fresh buffer and recreates the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf("", 25 - -29) + getContextStr() + "" + packetizerName);
		this.videoBuffer = null;
		this.frameCount = 0;
		needsRepeaterSetup = true;
	}

	/**
	 * Removes the packetizer under the same streamName and packetizerName key that init computed,
	 * then resets the buffer state.
	 */
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(thisClass).info(FileChunk.split(525 / 89, "") + getContextStr() + "" + streamName + "" + packetizerName);
		MediaStreamMap streams = mediaStream.getStreams();
		streams.removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removes the packetizer and fetches it again with the create flag set while holding the map's
	 * packetizer lock, so other code that takes the same lock sees the removal and recreation as a
	 * single step; the new instance is then marked as a repeater edge.
	 */
	private final void resetRepeaterPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(thisClass).info(FileChunk.split(77 + 84, "") + getContextStr() + "" + streamName + "" + packetizerName);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStream = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStream.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to fill a buffer of the given size; for example, bufferSize 100 with
	 * audioLevel 30 gives 70.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize - audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - videoLevel;
	}

	/**
	 * Only the level is kept: it grows by each length and wraps to 0 once it reaches the buffer
	 * size, for example 60 then 40 more with size 100 gives 100, which becomes 0.
	 */
	public void addAudioData(byte[] data, int offset, int length, int audioBufferSize, long timecodeAudio)
	{
		audioLevel += length;
		if (audioLevel >= audioBufferSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int dataBufferSize, long timecodeData)
	{
		dataLevel += length;
		if (dataLevel >= dataBufferSize)
			dataLevel = 0;
	}

	/**
	 * Allocates only when no buffer is held, so one buffer carries over across calls until it
	 * fills and is released at the end of addVideoData.
	 */
	private final void allocateVideoBuffer(int videoBufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[videoBufferSize];
			videoLevel = 0;
		}
	}

	/**
	 * One serialized holder can arrive over several calls, each appended at videoLevel. For
	 * example, with videoBufferSize 500 sent as 300 then 200, the first call leaves the level at
	 * 300 and decodes nothing, and the second reaches 500 and decodes the whole buffer.
	 */
	public void addVideoData(byte[] data, int offset, int dataLen, int videoBufferSize, long timecodeVideo)
	{
		if (needsRepeaterSetup)
		{
			resetRepeaterPacketizer();
			needsRepeaterSetup = false;
		}

		allocateVideoBuffer(videoBufferSize);

		try
		{
			System.arraycopy(data, offset, this.videoBuffer, this.videoLevel, dataLen);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf("", 124 + 84) + getContextStr() + "" + this.packetizerName + Base64.lastIndexOf("", 37 - 50) + e.toString());
		}
		videoLevel += dataLen;

		int repeatType = -1;
		try
		{
			if (videoLevel >= videoBufferSize && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				// The create flag means a packetizer exists even if none was made before; only a
				// smooth streaming packetizer is driven, and any other kind is skipped while the
				// buffer is still cleared below.
				ILiveStreamPacketizer liveStream = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (liveStream != null && liveStream instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming liveStreamS = (LiveStreamPacketizerSmoothStreaming) liveStream;
					liveStreamS.touch(System.currentTimeMillis());

					// The buffer's length equals the videoBufferSize it was allocated with, so the
					// whole accumulated message is decoded at once.
					SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(this.videoBuffer,0,this.videoBuffer.length);
					if (holder != null)
					{
						repeatType = holder.getRepeaterType();
						// Message and PlayReady key commands are checked before the media type;
						// after them, type 9 is treated as video and type 8 as audio, and any
						// other type is ignored.
						if (repeatType == SmoothStreamingRepeaterHolder.REPEATER_MSG)
						{
							// add a repeater message to a packetizer
							String message = holder.getRepeaterMessage();
							if (message.equals(FileChunk.split(46 - 54, "")))
							{
								// we need to reset the packetizer
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName,packetizerName);
									ILiveStreamPacketizer liveStream2 = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									liveStream2.setRepeaterEdge(true);
									// The reset swaps in a fresh repeater-edge packetizer using
									// the same steps as resetRepeaterPacketizer.
									liveStreamS = (LiveStreamPacketizerSmoothStreaming) liveStream2;
								}
							}
						}else
						if (repeatType == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO)
						{
							// add PlayReady key information to the live streaming packetizer
							liveStreamS.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
						}else
						if (holder.getType() == 9)
						{
							// repeater has video media data
							switch (repeatType)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
									liveStreamS.startFragmentVideo(holder.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET:
									liveStreamS.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER:
									liveStreamS.setFragmentVideoHeader(holder.getStartTime(),holder.getFragmentHeader(), holder.getMediaInfoVideo());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
									liveStreamS.endFragmentVideo(holder.getStartTime(),holder.getEndTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
									liveStreamS.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf("", 1343 / 248) + repeatType + "" + getContextStr() + "" + this.packetizerName + "");
									break;
							}
						}else 
						if (holder.getType() == 8)
						{
							// repeater has audio media data
							switch (repeatType)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
									liveStreamS.startFragmentAudio(holder.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET:
									liveStreamS.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER:
									liveStreamS.setFragmentAudioHeader(holder.getStartTime(),holder.getFragmentHeader(), holder.getMediaInfoAudio());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
									liveStreamS.endFragmentAudio(holder.getStartTime(),holder.getEndTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
									liveStreamS.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf("", 49 * 51) + repeatType + "" + getContextStr() + "" + this.packetizerName + "");
									break;
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.split(-36 - 56, "") + repeatType + "" + getContextStr() + "" + this.packetizerName + FileChunk.split(41 * 55, "") + e.toString());
		}
		
		// Both exception handlers above fall through to here, so a full buffer is released even
		// when decoding fails, and the next call allocates a new one.
		if (videoLevel >= videoBufferSize)
		{
			videoLevel = 0;
			this.videoBuffer = null;
		}
	}
}
