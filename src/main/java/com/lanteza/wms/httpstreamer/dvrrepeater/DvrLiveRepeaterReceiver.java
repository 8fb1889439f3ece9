/*
 * Reassembles video data that arrives in pieces into whole packets, decodes each packet as a
 * DvrRepeaterHolder, and applies it to the DVR stream manager behind this stream's live
 * packetizer. Audio and data pieces are only counted, never stored. init must run first: it sets
 * the application instance, stream name and packetizer id that every later lookup, log line and
 * removal uses. The first video piece recreates the packetizer as a repeater edge, and close
 * removes it after the parent receiver closes.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	
	private boolean logDebug = false;
	private IMediaStream stream = null;
	private byte[] buffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true so that only the first addVideoData call runs resetRepeaterEdge.
	 */
	private boolean firstVideoData = true;
	/**
	 * One flag is shared by both decode-error logs, so once either error has been logged, neither
	 * is logged again for this receiver.
	 */
	private boolean encryptionErrorPending = true;

	@Override
	public void init(IMediaStream stream) {
		super.init(stream);
		this.stream = stream;
		
		appInstance = stream.getStreams().getAppInstance();
		logDebug = appInstance.getDvrProperties().getPropertyBoolean(Base64.lastIndexOf("", 66 + 53), this.logDebug);
		
		streamName = this.stream.getName();

		String fullStreamName = MediaCasterItem.parseIdString(streamName).getName();

		if(fullStreamName.indexOf(FileChunk.split(116 + 83, "")) >= 0)
		{	
			String decodedFullStreamName = LiveMediaStreamURL.decodeURLToStreamName(fullStreamName);
			if(decodedFullStreamName != null)
				streamName = decodedFullStreamName;
		}
		else
			streamName = fullStreamName;
		
	    // Together with streamName, this id is the key used by every packetizer lookup and removal
	    // in this class.
	    packetizerId = this.stream.getLiveStreamPacketizer();
	    
		if (logDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(351/81, ""),FileChunk.split(61*45, ""), getContextStr(), streamName, packetizerId));
	}
 
	@Override
	public void close() {
		if (logDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -99 + 124), Base64.lastIndexOf("", 711/117), getContextStr()));
		
		super.close();
        
        // Runs after super.close(), so the packetizer is dropped even though the receiver has
        // already shut down.
        stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
	}

	/**
	 * Removes the packetizer and looks it up again with the flag set to true, then marks the
	 * result as a repeater edge. The map's packetizer lock is held so that no other thread sees
	 * the gap between removal and lookup.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		if (logDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(53-6, ""), Base64.lastIndexOf("", 1134/206), getContextStr(), streamName, packetizerId));
        
        synchronized(streams.getLiveStreamPacketizerLock())	
        {
        	streams.removeLiveStreamPacketizer(streamName, packetizerId);
        	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			liveStreamPacketizer.setRepeaterEdge(true);
        }
	}
	
	public int getAudioMissing(int audioDataLen) {
		// audioLevel, dataLevel and videoLevel are inherited counters of bytes received toward the
		// current packet; for example, a total of 1000 with a level of 400 gives 600.
		return audioDataLen - audioLevel;
	}

	public int getDataMissing(int dataDataLen) {
		return dataDataLen - dataLevel;
	}

	public int getVideoMissing(int videoDataLen) {
		return videoDataLen - videoLevel;
	}

	public void addAudioData(byte[] buf, int offset, int len, int totalLen, long timecode) {
    	// Only the length is counted. The level wraps to 0 once it reaches totalLen; for example,
    	// pieces of 600 and 400 with a total of 1000 end at 0.
    	audioLevel+= len;
    	if (audioLevel >= totalLen) {
    		audioLevel = 0;
    	}
	}

	public void addDataData(byte[] buf, int offset, int len, int totalLen, long timecode) {
    	dataLevel+= len;
    	if (dataLevel >= totalLen) {
    		dataLevel = 0;
    	}		
	}

	/**
	 * Allocates only while no packet is pending. The buffer is nulled after each complete packet,
	 * so every packet gets a new array sized by the totalLen of its first piece.
	 */
	private final void allocateBuffer(int totalLen)
	{
		if (buffer == null) {
			buffer = new byte[totalLen];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] buf, int offset, int len, int totalLen, long timecode) {
		if(firstVideoData)
		{
			resetRepeaterEdge();
			firstVideoData = false;
		}
		
		allocateBuffer(totalLen);
		
		try {
			// Each piece is appended at the current fill position.
			System.arraycopy(buf, offset, buffer, videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(206/40, ""), Base64.lastIndexOf("", 818/129), getContextStr(), e.toString()));
		}
		videoLevel+= len;

		try
		{
			// Decoding happens only once the bytes received reach the declared total.
			if (videoLevel >= totalLen && buffer != null) 
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				
				if(liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager streamManager = (DvrStreamManagerBase)liveStreamPacketizer;
					streamManager.touch(System.currentTimeMillis());
					
					String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
					
					// If the payload looks encrypted but no shared secret is set, it cannot be
					// decoded, so it is dropped and the error is logged once.
					if(DvrRepeaterHolder.sniffForEncryption(buffer, 0, buffer.length) && StringUtils.isEmpty(sharedSecret))
					{
						if(encryptionErrorPending)
						{
							WMSLoggerFactory.getLogger(logClass).error(
								String.format(
									FileChunk.split(-6-48, ""),
									Base64.lastIndexOf("", 259/53), getContextStr(),
									Base64.lastIndexOf("", 123+29)
								)
							);
							encryptionErrorPending = false;
						}
					}
					else
					{	
						// A null result means the payload could not be decoded; that is reported
						// only when a secret was configured.
						DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(buffer, 0, buffer.length, sharedSecret);
						
						if(repeaterHolder == null)
						{
							if(encryptionErrorPending && !StringUtils.isEmpty(sharedSecret))
							{
								WMSLoggerFactory.getLogger(logClass).error(
									String.format(
										Base64.lastIndexOf("", 33*49),
										FileChunk.split(17*61, ""),
										getContextStr(), Base64.lastIndexOf("", 54-52) 
									)
								);
								encryptionErrorPending = false;
							}
						}
						else
						{
							String versionedStreamName = repeaterHolder.getVersionedStreamName();
							
							if (logDebug)
								WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(3*23, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
							
							// Each numeric repeater type maps to one stream-manager call: 3
							// resets, 4 sets the initial manifest, 5 adds entries, 6 purges
							// ranges, 8 ends the initial manifest, 7 changes state and 100 carries
							// a text message. Unknown types are ignored.
							switch(repeaterHolder.getRepeaterType())
							{
								case 3:
									streamManager.resetStream();
									break;
								case 4:
									streamManager.initialManifest(versionedStreamName, repeaterHolder.getManifest());
									break;
								case 5:
									streamManager.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries());
									break;
								case 6:
									DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
									if (logDebug)
										WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(17*23, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), entryRanges));
									streamManager.purgeManifestEntries(versionedStreamName, entryRanges);
									break;
								case 8:
									streamManager.initialManifestEnd(versionedStreamName);
									break;
								case 7:
									streamManager.stateChange(versionedStreamName, repeaterHolder.getState());
									break;
								case 100:
									String repeaterMessage = repeaterHolder.getRepeaterMessage();
									
									// One message recreates the packetizer as a repeater edge
									// under the same lock used by resetRepeaterEdge; the other
									// records a heartbeat.
									if(repeaterMessage.equals(FileChunk.split(21*33, "")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerId);
											ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
											newPacketizer.setRepeaterEdge(true);
											// fails if the recreated packetizer is not a DVR stream manager
											IDvrStreamManager newStreamManager = (IDvrStreamManager) newPacketizer;
										}
									}
									else if(repeaterMessage.equals(FileChunk.split(296/48, "")))
									{
										streamManager.addRepeaterHeartBeatItem();
									}
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(40-20, "") + e.toString());
			e.printStackTrace();
		}
		
		// Runs whether decoding succeeded or failed, so the next piece always starts a new packet.
		if (videoLevel >= totalLen) 
		{
			videoLevel = 0;
			buffer = null;
		}
	}

	/**
	 * Builds the prefix for log lines; before appInstance is set, it falls back to a fixed prefix
	 * plus the stream name.
	 */
	public String getContextStr()
	{
		String contextStr;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		else
			contextStr = FileChunk.split(557/104, "")+streamName;

		return contextStr;
	}
}
