/*
 * Rebuilds a repeater stream on the receiving side. Serialized repeater messages arrive split
 * across video data calls, are reassembled in a buffer, decoded into a SanJoseRepeaterHolder and
 * replayed onto the stream's LiveStreamPacketizerSanJose according to their message type. init
 * must run first, since it fixes the stream name and packetizer key that every packetizer lookup
 * uses. The first video data after init or a reset replaces the packetizer with a fresh
 * repeater-edge one. Audio and data calls only advance their fill levels and drop the bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds one repeater message while its fragments arrive; it is null between messages and is
	 * allocated at the length of the message being assembled.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerKey = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared by each end-chunk message and raised by each add-to-chunk or metadata message.
	 */
	private int chunkCount = 0;
	/**
	 * True until the first video data after init or a reset, which triggers resetRepeaterEdge.
	 */
	private boolean firstPacket = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		this.appInstance = this.stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();
		// The packetizer name comes from the media caster name in the stream id. When that name
		// contains a fixed marker string it is decoded as a URL, and if decoding returns null the
		// full name from getName is kept.
		String mediaCasterName = MediaCasterItem.parseIdString(this.streamName).getName();
		if (mediaCasterName.indexOf(Base64.lastIndexOf("", 683 / 175)) >= 0)
		{
			String encodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterName);
			if (encodedStreamName != null)
				this.streamName = encodedStreamName;
		}
		else
		{
			this.streamName = mediaCasterName;
		}
		this.packetizerKey = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins the application name, instance name and stream name with empty separators; each
		// log line of this class starts with this prefix.
		return this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;
	}
	
	protected void internalResetStream() 
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", -66 - -1) + getContextStr() + "" + this.packetizerKey);
		// Dropping the buffer discards any partly assembled message, and setting firstPacket back
		// to true makes the next video data recreate the packetizer.
		this.videoBuffer = null;
		this.chunkCount = 0;
		this.firstPacket = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(-38 - 37, "") + getContextStr() + "" + this.streamName + "" + this.packetizerKey);
		// Removes the packetizer registered under this stream name and key before the local state
		// is cleared.
		this.stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerKey);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetRepeaterEdge() 
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 20 - 19) + getContextStr() + "" + this.streamName + "" + this.packetizerKey);
		// The removal and the new lookup happen under the map's packetizer lock, so callers
		// holding the same lock never see the gap between them.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerKey);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerKey, true);
			packetizer.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int size)
	{
		// Returns the bytes still needed to fill a buffer of the given size; for example, size 300
		// with 128 already counted gives 172.
		return size - super.audioLevel;
	}
	
	public int getDataMissing(int size)
	{
		return size - super.dataLevel;
	}
	
	public int getVideoMissing(int size)
	{
		return size - super.videoLevel;
	}
	
	public void addAudioData(byte[] buffer, int offset, int len, int bufferLen, long timecode)
	{
		// The bytes are not kept; only the level advances, and it returns to 0 once it reaches
		// bufferLen. For example, adding 60 and then 40 to a 100-byte buffer ends at 0.
		super.audioLevel += len;
		if (super.audioLevel >= bufferLen)
			super.audioLevel = 0;
	}
	
	public void addDataData(byte[] buffer, int offset, int len, int bufferLen, long timecode)
	{
		// Counts data bytes the same way addAudioData counts audio bytes.
		super.dataLevel += len;
		if (super.dataLevel >= bufferLen)
			super.dataLevel = 0;
	}
	
	private final void allocateVideoBuffer(int bufferLen)
	{
		// Allocates only at the start of a message; while fragments are still arriving, the
		// existing buffer, sized by the first call's bufferLen, is reused.
		if (this.videoBuffer == null)
		{
			this.videoBuffer = new byte[bufferLen];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] buffer, int offset, int len, int bufferLen, long timecode)
	{

		if (this.firstPacket)
		{
			resetRepeaterEdge();
			this.firstPacket = false;
		}
		
		allocateVideoBuffer(bufferLen);

		try
		{
			// A fragment that does not fit the buffer throws here. The error is only logged and
			// the level still advances, so that part of the buffer stays as it was.
			System.arraycopy(buffer, offset, this.videoBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(73 + 5, "") + getContextStr() + "" + this.packetizerKey + Base64.lastIndexOf("", 24 - 6) + e.toString());
		}
		
		super.videoLevel += len;
		
		int repeaterType = -1;
		try
		{
			// Fragments add up until the level reaches bufferLen. For example, 300 bytes arriving
			// as 128, 128 and 44 give levels 128, 256 and 300, and only the third call decodes.
			if (super.videoLevel >= bufferLen && this.videoBuffer != null)
			{
				MediaStreamMap streams = this.stream.getStreams();
				ILiveStreamPacketizer baseLiveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerKey, true);
				// If the packetizer is null or of another class, the message is dropped without
				// logging.
				if (baseLiveStreamPacketizer != null && baseLiveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)baseLiveStreamPacketizer;
					liveStreamPacketizer.touch(System.currentTimeMillis());
					// Decodes the whole buffer; a null result skips dispatch, but the buffer is
					// still cleared below.
					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(this.videoBuffer, 0, this.videoBuffer.length);
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						switch (repeaterType)
						{
							case SanJoseRepeaterHolder.REPEATER_STARTCHUNK:
							{
								liveStreamPacketizer.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_ENDCHUNK:
							{
								this.chunkCount = 0;
								liveStreamPacketizer.endChunkTS(repeaterHolder.getTimecode());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_ADDTOCHUNK:
							{
								this.chunkCount++;
								liveStreamPacketizer.addToChunkTS(repeaterHolder.getHolder());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_RESET:
							{
								liveStreamPacketizer.resetStream();
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_CODECINFOVIDEO:
							{
								liveStreamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_CODECINFOAUDIO:
							{
								liveStreamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_METADATA:
							{
								this.chunkCount++;
								liveStreamPacketizer.setMetaData(repeaterHolder.getHolder());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_MSG:
							{
								String message = repeaterHolder.getRepeaterMessage();
								// Only one fixed message value is acted on, and it triggers the
								// same remove-and-recreate as resetRepeaterEdge. A null message
								// throws into the catch below.
								if (message.equals(Base64.lastIndexOf("", 27 + 100)))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(this.streamName, this.packetizerKey);
										ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerKey, true);
										newPacketizer.setRepeaterEdge(true);
										liveStreamPacketizer = (LiveStreamPacketizerSanJose)newPacketizer;
									}
								}
								break;
							}
							default:
								// Unknown types are logged with their value and are otherwise
								// ignored.
								WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(43 + 105, "") + repeaterType + "" + getContextStr() + "" + this.packetizerKey + "");
								break;
						}	
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterType is still -1 here if the failure came before a holder was decoded.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 287 / 52) + repeaterType + "" + getContextStr() + "" + this.packetizerKey + Base64.lastIndexOf("", 29 * 59) + e.toString());
		}
		
		// Runs after the try block whether or not it failed, so the next call starts a new message
		// even after a failed decode.
		if (super.videoLevel >= bufferLen)
		{
			super.videoLevel = 0;
			this.videoBuffer = null;
		}
	}

}
