/*
 * Carries five recording and playback flags for a DVR stream store and converts them to and from a
 * two-byte form. The form is a version byte followed by one byte with a bit per flag; deserialize
 * reads it back and returns null if the input cannot be read.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
    private boolean recording;
    private boolean recordingPaused;
    private boolean live;
    private boolean canRecord;
    private boolean canPlay;


	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}
	
	/**
	 * isCanRecord and canRecord return the same field, as do isCanPlay and canPlay.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
    {
    	this.recording = recording;
    }

	public void setRecordingPaused(boolean recordingPaused)
    {
    	this.recordingPaused = recordingPaused;
    }

	public void setLive(boolean live)
    {
    	this.live = live;
    }

	public boolean isRecording()
    {
    	return recording;
    }

	public boolean isRecordingPaused()
    {
    	return recordingPaused;
    }

	public boolean isLive()
    {
    	return live;
    }

	public boolean canRecord()
    {
    	return canRecord;
    }

	public boolean canPlay()
    {
    	return canPlay;
    }

	
	/**
	 * If a write fails, the error is logged and the returned array holds only the bytes written
	 * before the failure.
	 */
	public byte[] serialize()
	{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        
        serialize(dos);
        
        return out.toByteArray();
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1); //version
			//bits
			//0x01 stream recording
			//0x02 stream recording paused
			//0x04 stream is live
			//0x08 recording supported
			//0x10 playing supported 
			byte props = (byte) ((recording ? 0x01 : 0x00) + (recordingPaused ? 0x02 : 0x00) + (live ? 0x04 : 0x00) + (canRecord ? 0x08 : 0x00) + (canPlay ? 0x10 : 0x00));
			out.writeByte(props);
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(29 * 33, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] arr)
	{
		return deserialize(ByteBuffer.wrap(arr));
	}
	
	public static DvrStreamStoreState deserialize(ByteBuffer bbuf)
	{
		try
		{
			//version 
			
			bbuf.get();
			
			byte propByte = bbuf.get();
			
			// Bits above 0x10 are ignored.
			boolean recording = (propByte & 0x01) != 0;
			boolean recordingPaused = (propByte & 0x02) != 0;
			boolean live = (propByte & 0x04) != 0;
			boolean canRecord = (propByte & 0x08) != 0;
			boolean canPlay = (propByte & 0x10) != 0;
			
			return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 51 + 95)+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String toString()
	{
		return String.format(FileChunk.split(1088 / 174, ""), recording, recordingPaused, live, canRecord, canPlay);
	}
}
