package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4 file as one stream of packets. Cursor type 1 orders the samples
 * by file location, any other type by decoding time (at equal times data, then video, then audio).
 * Packet types are the stream's: 8 audio, 9 video, 18 data.
 */
public class H264Cursor
{
	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;
	private int cursorType = 2;
	private QTMediaCursor current = null;
	private int currentType = 0;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 2);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		if (videoTrack != null)
			video = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			audio = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			data = new QTMediaCursor(dataTrack);
		selectCurrent();
	}

	private long sortKey(QTMediaCursor c)
	{
		return cursorType == 1 ? c.getFileLoc() : c.getTimeMillis();
	}

	private void selectCurrent()
	{
		QTMediaCursor[] cursors = {data, video, audio};
		int[] types = {18, 9, 8};
		current = null;
		currentType = 0;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < cursors.length; i++)
		{
			QTMediaCursor c = cursors[i];
			if (c == null || c.isAtEnd())
				continue;
			long key = sortKey(c);
			if (current == null || key < best)
			{
				current = c;
				currentType = types[i];
				best = key;
			}
		}
	}

	public void close()
	{
		video = null;
		audio = null;
		data = null;
		current = null;
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public long getSample()
	{
		return current == null ? -1 : current.getSample();
	}

	public long getTimeMillis()
	{
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getTimeScaled(long timescale)
	{
		return current == null ? 0 : (current.getTimecode() * timescale) / current.getTimescale();
	}

	public long getFileLoc()
	{
		return current == null ? 0 : current.getFileLoc();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return current != null && current == video && current.isKeyFrame();
	}

	/**
	 * Composition time offset of the current video sample in milliseconds.
	 */
	public int getCTTSMillis()
	{
		if (current == null || current != video)
			return 0;
		return (int)((current.getCTTS() * 1000) / current.getTimescale());
	}

	public void moveNextSample()
	{
		if (current != null)
			current.moveNext();
		selectCurrent();
	}

	/**
	 * Steps backwards through the video track (fast play in reverse).
	 */
	public void movePrevSample()
	{
		QTMediaCursor c = video != null ? video : current;
		if (c == null)
			return;
		c.movePrev();
		if (c.isAtEnd())
			selectCurrent();
		else
		{
			current = c;
			currentType = (c == video) ? 9 : (c == audio ? 8 : 18);
		}
	}

	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition pos = new H264CursorPosition();
		if (video != null)
		{
			pos.videoSample = video.getSample();
			pos.videoAtEnd = video.isAtEnd();
		}
		if (audio != null)
		{
			pos.audioSample = audio.getSample();
			pos.audioAtEnd = audio.isAtEnd();
		}
		if (data != null)
		{
			pos.dataSample = data.getSample();
			pos.dataAtEnd = data.isAtEnd();
		}
		return pos;
	}

	private void setPosition(QTMediaCursor c, long sample, boolean atEnd)
	{
		if (c == null)
			return;
		c.moveToSample(sample);
		if (atEnd)
			c.setAtEnd(true);
	}

	public void setCurrentPosition(H264CursorPosition pos)
	{
		if (pos == null)
			return;
		setPosition(video, pos.videoSample, pos.videoAtEnd);
		setPosition(audio, pos.audioSample, pos.audioAtEnd);
		setPosition(data, pos.dataSample, pos.dataAtEnd);
		selectCurrent();
	}

	// video track

	public boolean containsVideo()
	{
		return video != null && video.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return video == null ? 0 : video.getSampleCount();
	}

	public long getVideoSample()
	{
		return video == null ? -1 : video.getSample();
	}

	public void setVideoSample(long sample)
	{
		setPosition(video, sample, false);
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		if (video != null)
			setVideoSample(video.getSample());
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return video == null ? -1 : video.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return video == null ? -1 : video.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return video == null ? -1 : video.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return video == null ? -1 : video.sampleToTimecode(sample);
	}

	/**
	 * Key frame near sample: style 1 the one at or before, 2 the one at or after, 3 the nearest.
	 */
	public long videoFindKeySample(long sample, int style)
	{
		return video == null ? -1 : video.findKeySample(sample, style);
	}

	public int getVideoKeyFrameCount()
	{
		return video == null ? 0 : video.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return video == null ? -1 : video.getKeyFrameSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalTrackSize();
	}

	// audio track

	public boolean containsAudio()
	{
		return audio != null && audio.getSampleCount() > 0;
	}

	public long getAudioSampleCount()
	{
		return audio == null ? 0 : audio.getSampleCount();
	}

	public long getAudioSample()
	{
		return audio == null ? -1 : audio.getSample();
	}

	public void setAudioSample(long sample)
	{
		setPosition(audio, sample, false);
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		if (audio != null)
			setAudioSample(audio.getSample());
	}

	public boolean getAudioSampleValid(long sample)
	{
		return audio != null && audio.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return audio == null ? -1 : audio.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audio == null ? -1 : audio.sampleToTimecode(sample);
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalTrackSize();
	}

	// data track

	public boolean containsData()
	{
		return data != null && data.getSampleCount() > 0;
	}

	public long getDataSampleCount()
	{
		return data == null ? 0 : data.getSampleCount();
	}

	public long getDataSample()
	{
		return data == null ? -1 : data.getSample();
	}

	public void setDataSample(long sample)
	{
		setPosition(data, sample, false);
		selectCurrent();
	}

	public boolean isAtDataEnd()
	{
		return data == null || data.isAtEnd();
	}

	public void setDataAtEnd()
	{
		if (data != null)
			data.setAtEnd(true);
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		if (data != null)
			setDataSample(data.getSample());
	}

	public boolean getDataSampleValid(long sample)
	{
		return data != null && data.isSampleValid(sample);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return data == null ? -1 : data.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return data == null ? -1 : data.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return data == null ? -1 : data.timecodeToSample(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return data == null ? -1 : data.sampleToTimecode(sample);
	}
}
