/*
 * Adapts a media stream for recording by forwarding incoming audio, video and data payloads,
 * publish lifecycle calls and codec ids to a RecordReceiver created with this stream. For each
 * payload it copies the parent's current size and timecode for that track under the shared lock
 * and passes them along, so the receiver call runs outside the lock. Length and size come from the
 * parent while playing and from the receiver otherwise. Playback returns false, and trim and both
 * reset variants do nothing here.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Assigned only in the constructor and never replaced, so every delegating method can call it
	 * without a null check.
	 */
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		super();
		
		recordReceiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap streams, int streamType, WMSProperties props)
	{
		super.init(streams, streamType, props);
		
		// Both flags default to false when the property is absent; they are handed to the receiver
		// before its init runs, so it starts with them set.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.lastIndexOf("jxllinlEmic", 85 + 71), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(FileChunk.split(54 - -62, ""), false);

		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		recordReceiver.init();
	}
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	/**
	 * Size and timecode are read together inside the lock so the receiver gets a matching pair;
	 * the lock is released before the receiver call.
	 */
	public void addVideoData(byte[] data, int extraSize, int extraPadSize)
	{
		long videoTC = 0;
		int videoSize = 0;
		
		synchronized(lock)
		{
			videoTC = super.videoTC;
			videoSize = super.videoSize;
		}
		
		recordReceiver.addVideoData(data, extraSize, extraPadSize, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int extraSize, int extraPadSize)
	{
		long dataTC = 0;
		int dataSize = 0;
		
		synchronized(lock)
		{
			dataTC = super.dataTC;
			dataSize = super.dataSize;
		}
		
		recordReceiver.addDataData(data, extraSize, extraPadSize, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int extraSize, int extraPadSize)
	{
		long audioTC = 0;
		int audioSize = 0;
		
		synchronized(lock)
		{
			audioTC = super.audioTC;
			audioSize = super.audioSize;
		}
		
		recordReceiver.addAudioData(data, extraSize, extraPadSize, audioSize, audioTC);
	}

	/**
	 * Same snapshot pattern as the add methods, but only the parent's current audio size is taken
	 * and passed to the receiver.
	 */
	public int getAudioMissing()
	{
		int audioSize = 0;
		
		synchronized(lock)
		{
			audioSize = super.audioSize;
		}

		return recordReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		
		synchronized(lock)
		{
			videoSize = super.videoSize;
		}

		return recordReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		
		synchronized(lock)
		{
			dataSize = super.dataSize;
		}

		return recordReceiver.getDataMissing(dataSize);
	}

	public void publish()
	{
		recordReceiver.publish();
		
		// Calls the parent's reset rather than this class's, because this class overrides reset
		// with an empty body.
		super.reset();
	}

	public void trim()
	{
	}
	
	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
		
	}
	
	/**
	 * Left empty, so outside calls to reset on this stream change nothing; publish reaches the
	 * parent version through super.
	 */
	public void reset()
	{
		
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// While playing, only the parent's logging values are refreshed.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	public double length()
	{
		double len = 0;
		
		// While playing the parent's length is used; otherwise the receiver's value is returned.
		if (isPlay())
			len = super.length();
		else
			len = recordReceiver.length();
		
		return len;
	}

	public long size()
	{
		long sz = 0;
		
		if (isPlay())
			sz =  super.size();
		else
			sz = recordReceiver.size();
		
		return sz;
	}
	
	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}
	
	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}
	
	/**
	 * The publish codec ids live in the receiver; these getters and setters only forward to it.
	 */
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int type)
	{
		recordReceiver.setVideoCodecId(type);
	}

	public void setPublishAudioCodecId(int type)
	{
		recordReceiver.setAudioCodecId(type);
	}
	

};
