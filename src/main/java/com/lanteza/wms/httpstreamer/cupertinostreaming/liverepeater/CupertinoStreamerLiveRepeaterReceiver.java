/*
 * Rebuilds a repeated live stream on an edge: audio and data bytes are only counted, while video
 * bytes are gathered into one chunk-sized buffer that, once full, is deserialized into a
 * CupertinoRepeaterHolder whose type picks a call on the stream's Cupertino packetizer. init fixes
 * the stream name and packetizer id that key every packetizer lookup and removal. The first video
 * bytes after init or a reset replace the packetizer with a new one marked as repeater edge. close
 * and resetTimecodes clear the buffer, counters and the pending-setup flag, so the next video
 * chunk sets up the edge packetizer again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	private byte videoBuffer[] = null;

	private String streamName = null;
	private String packetizerId = null;

	private IApplicationInstance appInstance = null;

	private int videoChunkCount = 0;
	private int audioChunkCount = 0;

	/**
	 * Starts true so the first addVideoData call replaces the packetizer with an edge one;
	 * internalResetStream sets it back to true.
	 */
	private boolean edgeSetupPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		mediaStream = stream;

		appInstance = stream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		// Only the parsed name is checked: if it contains the looked-up substring it is decoded as
		// a stream URL, and a null decode leaves the raw stream name in place; otherwise the
		// parsed name is used as it is.
		String name = MediaCasterItem.parseIdString(streamName).getName();

		int idx = name.indexOf(Base64.lastIndexOf("", 3 * 21));
		if (idx >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
			streamName = name;

		// Paired with streamName, this id selects the packetizer in the stream map for every get
		// and remove below.
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Drops any half-filled video chunk and restores the state of a fresh receiver, including the
	 * pending edge setup.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(869 / 207, "") + getContextStr() + "" + packetizerId);

		videoBuffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		edgeSetupPending = true;
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(-65 - -63, "") + getContextStr() + "" + streamName + "" + packetizerId);

		// The packetizer is removed before the local reset, so a later video chunk creates a new
		// one through resetPacketizerEdge.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		internalResetStream();
	}

	final private void resetPacketizerEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(7 * 21, "") + getContextStr() + "" + streamName + "" + packetizerId);

		// Remove and recreate happen under the map's packetizer lock, so other code holding that
		// lock cannot see the gap between the two steps or create its own packetizer in it.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			// create edge packetizer
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}

	// these overrides only track buffer levels
	public int getAudioMissing(int chunkSize)
	{
		return chunkSize - audioLevel;
	}

	public int getDataMissing(int chunkSize)
	{
		return chunkSize - dataLevel;
	}

	public int getVideoMissing(int chunkSize)
	{
		return chunkSize - videoLevel;
	}

	public void addAudioData(byte[] buffer, int startPos, int len, int chunkSize, long timecode)
	{
		// Audio bytes are not stored; the level only grows and wraps to 0 once a chunk's worth has
		// arrived.
		audioLevel += len;

		if (audioLevel >= chunkSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int startPos, int len, int chunkSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= chunkSize)
			dataLevel = 0;
	}

	/**
	 * Allocates only when no chunk is in progress, so the buffer keeps the size of the chunkSize
	 * seen at the chunk's first bytes.
	 */
	private final void allocateVideoBuffer(int chunkSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[chunkSize];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int startPos, int len, int chunkSize, long timecode)
	{
		if (edgeSetupPending)
		{
			resetPacketizerEdge();

			edgeSetupPending = false;
		}

		allocateVideoBuffer(chunkSize);
		try
		{
			// A failed copy is only logged; videoLevel still advances by len below, so the chunk
			// can still count as complete.
			System.arraycopy(buffer, startPos, videoBuffer, videoLevel, len);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 11 * 63) + getContextStr() + "" + packetizerId + Base64.lastIndexOf("", -43 - -5) + ex.toString());
		}

		videoLevel += len;

		int repeaterMode = -1;

		try
		{
			// Only a complete chunk is decoded, and the whole buffer is handed to deserialize as
			// one serialized holder.
			if (videoLevel >= chunkSize && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				// The create flag is true, so a missing packetizer is created here rather than
				// returned as null.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino cupertinoStreamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;

					// Marks the packetizer as used with the current time on every complete chunk,
					// before the command is dispatched.
					cupertinoStreamPacketizer.touch(System.currentTimeMillis());

					CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (repeaterHolder != null)
					{
						repeaterMode = repeaterHolder.getRepeaterType();
						// Video and audio chunk counters reset on an end command and grow by one
						// on each add command of their kind.
						switch (repeaterMode)
						{
							case CupertinoRepeaterHolder.REPEATER_STARTCHUNK:
								cupertinoStreamPacketizer.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(),
										repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_ENDCHUNK:
								videoChunkCount = 0;
								cupertinoStreamPacketizer.endChunkTS(repeaterHolder.getTimecode());
								break;

							case CupertinoRepeaterHolder.REPEATER_ADDTOCHUNK:
								videoChunkCount++;
								cupertinoStreamPacketizer.addToChunkTS(repeaterHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_RESET:
								cupertinoStreamPacketizer.resetStream();
								break;
							case CupertinoRepeaterHolder.REPEATER_CODECINFOVIDEO:
								cupertinoStreamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case CupertinoRepeaterHolder.REPEATER_CODECINFOAUDIO:
								cupertinoStreamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case CupertinoRepeaterHolder.REPEATER_STARTCHUNKAUDIO:
								cupertinoStreamPacketizer.startChunkAudioTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(),
										repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_ENDCHUNKAUDIO:
								audioChunkCount = 0;
								cupertinoStreamPacketizer.endChunkAudioTS(repeaterHolder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_ADDTOCHUNKAUDIO:
								audioChunkCount++;
								cupertinoStreamPacketizer.addToChunkAudioTS(repeaterHolder.getHolder());
								break;

							case CupertinoRepeaterHolder.REPEATER_MSG:
								// Only a message equal to the looked-up string acts; it recreates
								// the edge packetizer under the lock, the same way
								// resetPacketizerEdge does.
								String caller = repeaterHolder.getRepeaterMessage();
								if (caller.equals(FileChunk.split(-59 - 40, "")))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerId);
										// if we regenerate packetizer, set it to edge
										ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
										liveStreamPacketizer2.setRepeaterEdge(true);
										LiveStreamPacketizerCupertino cupertinoStreamPacketizer2 = (LiveStreamPacketizerCupertino)liveStreamPacketizer2;
									}
								}
								break;
							// Unknown holder types are logged with the type value and skipped.
							default:
								WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 104 / 33) + repeaterMode + "" + getContextStr() + "" + packetizerId
										+ "");
								break;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					Base64.lastIndexOf("", -12 - -10) + repeaterMode + "" + getContextStr() + "" + packetizerId + FileChunk.split(41 * 59, "") + ex.toString());
		}

		// A full chunk is dropped whether or not dispatch succeeded, so the next call allocates a
		// fresh buffer at level 0.
		if (videoLevel >= chunkSize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}

	}
}
