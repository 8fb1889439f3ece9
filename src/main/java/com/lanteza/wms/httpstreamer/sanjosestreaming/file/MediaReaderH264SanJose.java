/*
 * Builds a time-based segment index for an MP4 file with H.264 video, then fills each segment's
 * chunk with FLV-style tagged audio, video and data samples read from that file. indexFile runs
 * first: it loads tuning properties once, writes duration, bitrate, frame size, AVC level and
 * profile and MIME type into the index item, and cuts the video keyframes into segments of about
 * the target length, or into fixed time slices when there are no keyframes. fillChunk later takes
 * one segment and either writes packets straight into the chunk or collects them in a list, passes
 * them to the VOD transcoder and then writes them. Both fill paths share the inherited cursor and
 * do all cursor work under the inherited lock. A segment's first and last video sample, set during
 * indexing, decide where filling seeks to and where it stops.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance indexes a single file and then serves chunk requests for it. The tuning fields
 * below start at fixed defaults, and the first indexFile call may overwrite them from properties.
 */
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	//chunk index length in ms
	private int indexMarginMillis = 150;
	/**
	 * Target segment length in ms. With the 150 ms margin, a keyframe segment closes at the first
	 * keyframe at least 1850 ms after its start. Keyframe-less files are cut into slices of
	 * exactly this length.
	 */
	private int indexTargetDurationMillis = 2000;

	/**
	 * A keyframe within this many ms after the requested play start becomes the first segment's
	 * start. Otherwise the last keyframe before the play start is used.
	 */
	private int playStartToleranceMillis = 500;
	
	/**
	 * Cleared by the first loadProperties call, so properties are read at most once per reader,
	 * however many times indexFile runs.
	 */
	private boolean propertiesPending = true;
	/**
	 * When true, sample reads in the fill methods are queued on a read optimizer and done in bulk
	 * at flushReads instead of one seek-and-read each.
	 */
	private boolean useReadOptimizer = false;
	/**
	 * Buffer size handed to the read optimizer, 49152 bytes unless configured.
	 */
	private int readOptimizerBufferSize = 48*1024;

	@Override
    public void open(String filePath, String pathType)
	{
    	// Selects cursor type 0 before the base class opens the file. This is the only step this
    	// override adds to the base open.
    	setCursorType(0);
    	super.open(filePath, pathType);
	}

    /**
     * Reads each tuning value from the application properties and then from the HTTP streamer
     * properties. Each read passes the current value as the default, so a key that is present in a
     * later source overrides the earlier one and a missing key changes nothing.
     */
    private final void loadProperties(HTTPStreamerSanJoseIndexItem item)
    {
    	if (propertiesPending)
    	{
    		IHTTPStreamerApplicationContext applicationContext = item.getIndex().getApplicationContext();
    		if (applicationContext != null)
    		{
        		WMSProperties appProperties = applicationContext.getProperties();
        		WMSProperties serverProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
        		
        		// The server-level value, when present, wins over the application value read just
        		// before it.
        		indexMarginMillis = appProperties.getPropertyInt(Base64.lastIndexOf("", 477 / 111), indexMarginMillis);
        		indexMarginMillis = serverProperties.getPropertyInt(FileChunk.split(9 * 29, ""), indexMarginMillis);
            	
        		// The play-start tolerance is read only from the server-level properties.
        		playStartToleranceMillis = serverProperties.getPropertyInt(Base64.lastIndexOf("", 19 * 35), playStartToleranceMillis);
        		
        		indexTargetDurationMillis = appProperties.getPropertyInt(FileChunk.split(88 - 64, ""), indexTargetDurationMillis);
        		indexTargetDurationMillis = serverProperties.getPropertyInt(FileChunk.split(11 - -25, ""), indexTargetDurationMillis);

        		// Four keys feed the optimizer switch in turn, so the last key that is present
        		// decides the flag.
        		useReadOptimizer = appProperties.getPropertyBoolean(Base64.lastIndexOf("", 21 - 58), useReadOptimizer);
        		useReadOptimizer = serverProperties.getPropertyBoolean(FileChunk.split(26 - -63, ""), useReadOptimizer);
        		useReadOptimizer = appProperties.getPropertyBoolean(Base64.lastIndexOf("", 55 * 47), useReadOptimizer);
        		useReadOptimizer = serverProperties.getPropertyBoolean(FileChunk.split(-3 - 41, ""), useReadOptimizer);

        		readOptimizerBufferSize = appProperties.getPropertyInt(FileChunk.split(1375 / 221, ""), readOptimizerBufferSize);
        		readOptimizerBufferSize = serverProperties.getPropertyInt(Base64.lastIndexOf("", 9 * 21), readOptimizerBufferSize);
    		}
    		
    		// Cleared even when the item has no application context. In that case the defaults
    		// stay for the life of this reader.
    		propertiesPending = false;
    	}
    }

	/**
	 * Fills the index item from the opened file: stream facts first, then the list of segments
	 * that fillChunk later consumes. It runs under the reader lock because it walks the shared
	 * cursor. Any exception is logged and swallowed, so segments added before a failure stay in
	 * the item.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		loadProperties(item);
		
		synchronized(lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak trakAtomAudio = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak trakAtomVideo = moovAtom.getVideoTrack(trackIndexVideo);
				
				int audioBitrateKbps = 0;
				int videoBitrateKbps = 0;
				int frameWidth = -1;
				int frameHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// Default MIME type. It is replaced only when the file has no video track.
				String mimeType = Base64.lastIndexOf("", 50 - -18);
				
				if (trakAtomAudio != null)
				{
			    	double duration = 0;

					long audioTimescale = trakAtomAudio.getMdiaAtom().getTimescale();
					// Block-local duration in seconds, from track duration over timescale. It
					// shadows the inherited duration field used after these blocks.
					duration = ((double)trakAtomAudio.getMdiaAtom().getDuration() / (double)audioTimescale);
			    	long audioTotalTrackSize = cursor.audioGetTotalTrackSize();
			    	if (duration >= 0)
			    		audioBitrateKbps = (int)Math.round((double)(audioTotalTrackSize * 8) / duration);
			    	// These flags make both fill paths collect samples for PlayReady decryption.
			    	this.isPlayReadyEncryptedAudio = trakAtomAudio.isPlayReadySampleInfo();
				}
				
				if (trakAtomVideo != null)
				{
			    	QTAtomstbl stblAtom = (trakAtomVideo == null) ? null : (QTAtomstbl)trakAtomVideo.getMdiaAtom().getMinfAtom().getStblAtom();
			    	double duration = 0;
					
					long videoTimescale = trakAtomVideo.getMdiaAtom().getTimescale();
			    	duration = ((double)trakAtomVideo.getMdiaAtom().getDuration() / (double)videoTimescale);
			    	long videoTotalTrackSize = cursor.videoGetTotalTrackSize();
			    	if (duration >= 0)
			    		videoBitrateKbps = (int)Math.round((double)(videoTotalTrackSize * 8) / duration);

			    	this.isPlayReadyEncryptedVideo = trakAtomVideo.isPlayReadySampleInfo();
			    	
			    	// Frame and display sizes plus AVC level and profile come from the sample
			    	// table. They stay -1 when the table or its avcC data is absent.
			    	if (stblAtom != null)
			    	{
						frameWidth = stblAtom.getFrameWidth();
						frameHeight = stblAtom.getFrameHeight();
						
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
						
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
			    	}
				}
				else
				{
					// Audio-only file: the MIME type is chosen by audio codec, with codec 2
					// getting one type and every other codec the other.
					if (audioCodec == 2)
						mimeType = Base64.lastIndexOf("", 15 + 28);
					else
						mimeType = Base64.lastIndexOf("", 27 * 25);
				}
				
				// The metadata string is attached only when the utility returns one.
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaDataStr != null)
					item.setMetaData(metaDataStr);
				
				// The inherited duration field in ms is used here, not the per-track seconds
				// computed above. That field also sets segment end times below.
				item.setDuration(duration);
				
		    	// Combined audio plus video rate. A missing track contributes 0.
		    	item.setCalculatedBitrate(audioBitrateKbps + videoBitrateKbps);
		    	
		    	// Each size or AVC value is set only when positive, so -1 placeholders never reach
		    	// the item.
		    	if (frameWidth > 0)
		    		item.setWidth(frameWidth);
	
		    	if (frameHeight > 0)
		    		item.setHeight(frameHeight);

		    	if (displayWidth > 0)
		    		item.setDisplayWidth(displayWidth);
	
		    	if (displayHeight > 0)
		    		item.setDisplayHeight(displayHeight);

		    	if (avcLevel > 0)
		    		item.setAvcLevel(avcLevel);

		    	if (avcProfile > 0)
		    		item.setAvcProfile(avcProfile);

		    	item.setMimeType(mimeType);

		    	// Both values are in ms. A playDuration of 0 or less means play to the end of the
		    	// file.
		    	long playStart = item.getPlayStart();
		    	long playDuration = item.getPlayDuration();
		    	
		    	// A positive count selects keyframe-aligned segments. Zero selects fixed-length
		    	// slices with no video sample bounds.
		    	int keyFrameCnt = cursor.getVideoKeyFrameCount();
		    	
		    	if (keyFrameCnt > 0)
		    	{
		    		// Stays true unless the play-duration cut below already added the closing
		    		// segment, in which case no trailing segment is added.
		    		boolean lastIndex = true;
		    		long startTimecode = 0;
		    		long startVideoSample = 0;
		    		long tmpTimecode = 0;
		    		long tmpStartVideoSample = 0;
		    		int indexCnt = 0;
		    		
		        	boolean foundStart = false;
		        	
			    	for(int i=0;i<keyFrameCnt;i++)
			    	{
		    			long tmpVideoSample = cursor.getVideoKeyFrameSample(i);
		    			// Keyframe entries with a negative sample number are skipped entirely.
		    			if (tmpVideoSample < 0)
		    				continue;
			    		
			    		long tmpVideoTimecode = cursor.videoSampleToTimecode(tmpVideoSample);
			    		long tmpVideoTimeMillis = cursor.videoTimecodeToTimeMillis(tmpVideoTimecode);
			    		
			    		//start at the key frame near play start (within tolerance) or the one before it
			        	if (foundStart == false)
			        	{
			        		// Keyframes before playStart are only remembered. The first one at or
			        		// after it decides the start. For example, with playStart 2300 and
			        		// keyframes at 0, 2000 and 4000, 4000 is 1700 ms away, which is
			        		// outside the 500 ms tolerance, so the segment starts at 2000. With
			        		// playStart 3800, 4000 is 200 ms away and is used. If every keyframe
			        		// lies before playStart, no start is ever chosen and the trailing
			        		// segment begins at 0.
			        		if (playStart > 0)
			        		{
			        			if (tmpVideoTimeMillis < playStart)
			        			{
			        				tmpTimecode = tmpVideoTimeMillis;
			        				tmpStartVideoSample = tmpVideoSample;
			        				
			        				continue;
			        			}
			        			else 
			        			{
			        				if ((Math.abs(tmpVideoTimeMillis - playStart) < playStartToleranceMillis))
			        				{
			        					startTimecode = tmpVideoTimeMillis;
			        					startVideoSample = tmpVideoSample;
			        				}
			        				else
			        				{
			        					// The fallback is the last keyframe before playStart. With
			        					// none before it, this keeps the initial 0.
			        					startTimecode = tmpTimecode;
			        					startVideoSample = tmpStartVideoSample;
			        				}
			        			}
			        		}
			        	
			        		// Once set, the start logic is skipped for every later keyframe.
			        		foundStart = true;
			        	}
			    		
			        	//more than the given play duration (but not inf)
			    		if (playDuration > 0 && tmpVideoTimeMillis >= (playStart + playDuration))
			    		{
			    			// The first keyframe at or past playStart + playDuration closes the
			    			// list with a single segment from the current start. This check runs
			    			// before the target-length check, so no regular segment is cut at this
			    			// keyframe.
			    			lastIndex = false;
			    			
			    			HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
			    			indexCnt++;
			    			indexItemH264.setIndex(indexCnt);
			    			indexItemH264.setStartTimecode(startTimecode);
			    			// The end is capped by the file duration. For example, playStart 1000
			    			// plus playDuration 5000 on a 4500 ms file gives 4500.
			    			indexItemH264.setStopTimecode(Math.min(playStart + playDuration, duration));
			    			indexItemH264.setStartVideoSample(startVideoSample);
			    			// -2 tells the fill loop to stop by time, once the cursor passes the
			    			// stop timecode, rather than at a video sample.
			    			indexItemH264.setLastVideoSample(-2);
			    			
			    			item.addIndexItem(indexItemH264);
			    			
			    			break;
			    		}
			    		
			    		//more than the targetDuration
			    		if ((tmpVideoTimeMillis - startTimecode) >= (indexTargetDurationMillis - indexMarginMillis))
			    		{
			    			// Cuts a segment at this keyframe. Trace with defaults and keyframes
			    			// at 0, 1000, 2000, 3000, 4000: 2000 - 0 >= 1850 gives segment [0,
			    			// 2000], 4000 - 2000 gives [2000, 4000], and the trailing segment then
			    			// runs from 4000 to the duration.
			    			HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
			    			indexCnt++;
			    			indexItemH264.setIndex(indexCnt);
			    			indexItemH264.setStartTimecode(startTimecode);
			    			indexItemH264.setStopTimecode(tmpVideoTimeMillis);
			    			indexItemH264.setStartVideoSample(startVideoSample);
			    			// The keyframe that opens the next segment marks where filling this
			    			// one stops. That sample is not included.
			    			indexItemH264.setLastVideoSample(tmpVideoSample);
			    			
			    			item.addIndexItem(indexItemH264);
			    			
			    			//start new one
			    			startTimecode = tmpVideoTimeMillis;
			    			// The next segment starts exactly where this one ended, so segments
			    			// tile without gaps.
			    			startVideoSample = tmpVideoSample;

			    			continue;
			    		}
			    	}
			    	
			    	//last one
			    	if (lastIndex == true && keyFrameCnt > 0)
			    	{
	    				// Trailing segment from the last cut to the end of the file, or to the
	    				// play window end when a play duration is set.
	    				HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
	    				indexCnt++;
	    				indexItemH264.setIndex(indexCnt);
	    				indexItemH264.setStartTimecode(startTimecode);
	    				if (playDuration > 0)
	    				{
	    					indexItemH264.setStopTimecode(Math.min(playStart + playDuration, duration));
	    				}
	    				else
	    					indexItemH264.setStopTimecode(duration);
	    				indexItemH264.setStartVideoSample(startVideoSample);
	    				// -1 means no sample or time bound: the fill loop runs until the cursor
	    				// reaches the end of the file.
	    				indexItemH264.setLastVideoSample(-1);
	    				item.addIndexItem(indexItemH264);
			    	}
		    	}
		    	//no keyframes
		    	else
		    	{
		    		// Without keyframes the time range is sliced into target-length pieces. For
		    		// example, a 4500 ms file with playStart 0 gives [0, 2000], [2000, 4000] and
		    		// [4000, 4500].
		    		long startTimecode = 0;
		 
		    		if (playStart > 0)
		    		{
		    			startTimecode = playStart;
		    		}
		    		
		    		int indexCnt = 0;
		    		
		    		long indexEnd = duration;
		    		
		    		if (playDuration > 0)
		    		{
		    			indexEnd = Math.min(duration, playStart + playDuration);
		    		}
		    		
	    			do
	    			{
	    				long indexDuration = indexTargetDurationMillis;
	    				// The last slice is shortened to end exactly at indexEnd.
	    				if ((startTimecode + indexDuration) > indexEnd)
	    					indexDuration = indexEnd - startTimecode;

	    				// When the start is already at or past the end, for example playStart
	    				// beyond the duration, no slice is added at all.
	    				if (indexDuration <= 0)
	    					break;
	    				
		    			HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
		    			indexCnt ++;
	    				indexItemH264.setIndex(indexCnt);
		    			indexItemH264.setStartTimecode(startTimecode);
		    			indexItemH264.setStopTimecode(startTimecode + indexDuration);
		    			// A start sample of -1 sends the fill methods down the audio-led path,
		    			// which seeks by time.
		    			indexItemH264.setStartVideoSample(-1);
		    			indexItemH264.setLastVideoSample(-1);
		    			
		    			item.addIndexItem(indexItemH264);
		    			
		    			startTimecode += indexDuration;
	    			}
	    			while (startTimecode < indexEnd);
		    	}
		    	
				// Records the stream's size and its duration in seconds on the session, when one
				// exists.
				IHTTPStreamerSession httpStreamerSession = item.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
			    	HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(item.getStreamName(), length, duration / 1000.0);
			    	httpStreamerSession.putFileInfo(item.getStreamName(), info);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.lastIndexOf("", 15 * 23)+e.toString());
			}
		}
	}
	
	/**
	 * Passes the current wall-clock time to the session. The fill loops call this once per sample,
	 * so a long chunk keeps refreshing it.
	 */
	private final void touchSession(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
		{
			httpSession.touch(System.currentTimeMillis());
		}
	}

	/**
	 * Dispatches on whether the item's index has a transcoder session. Without an index, the file
	 * path is always taken.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem itemIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		TranscoderVODSession transcoderSession = null;
		if (index != null)
			transcoderSession = index.getTranscoderSession();

		if (transcoderSession != null)
			fillChunkTranscode(indexItem, itemIndexItem, chunk);
		else
			fillChunkFromFile(indexItem, itemIndexItem, chunk);
	}
		
	/**
	 * Reads the segment's samples into AMF packets, hands the whole list to the transcoder with
	 * the item's bitrate, then writes the resulting list into the chunk. The seek, stop and header
	 * logic match fillChunkFromFile. The difference is that packets are buffered, not written as
	 * each sample is read.
	 */
	public void fillChunkTranscode(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem itemIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();

		IRandomAccessReadOptimizer readOptJ = null;
		// The optimizer wraps the same file stream. It is created per call, so queued reads never
		// cross chunks.
		if (useReadOptimizer)
		{
			readOptJ = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			readOptJ.setBufferSize(readOptimizerBufferSize);
			readOptJ.setContextStr(Base64.lastIndexOf("", -54 - -50)+this.stream.getContextStr());
		}
		
		List<HTTPCryptoHolder> encryptHolders = null;
		// A holder list exists only for PlayReady content. Otherwise the per-sample crypto step is
		// skipped.
		if (this.isPlayReadyEncryptedAudio || this.isPlayReadyEncryptedVideo)
			encryptHolders = new ArrayList<HTTPCryptoHolder>();
		
		synchronized(lock)
		{
			// Collects every packet of the segment, including codec config packets, for the
			// transcoder.
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			
			try 
			{
				long startTimecode = itemIndexItem.getStartTimecode();
				long stopTimecode = itemIndexItem.getStopTimecode();
				// The cast assumes every item was built by indexFile as the H.264 item type.
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)itemIndexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)itemIndexItem).getLastVideoSample();

	        	chunk.setStartTimecode(startTimecode);
	        	chunk.setDuration(stopTimecode-startTimecode);
	        	
	        	// A non-negative start sample means a keyframe-aligned segment. Otherwise the
	        	// audio-led path further down is used.
	        	if (startVideoSample >= 0)
	        	{
		        	// Seeking is skipped when the cursor already sits on the start keyframe. This
		        	// happens when the previous fill stopped exactly at this segment's first
		        	// keyframe.
		        	if (cursor.getVideoSample() != startVideoSample)
		        	{
				    	long videoStartTimecode = cursor.videoSampleToTimecode(startVideoSample);
				    	long videoStartTimeMillis = cursor.videoTimecodeToTimeMillis(videoStartTimecode);
				    	
				    	// Maps the keyframe time onto the audio and data tracks so all three
				    	// tracks resume together.
				    	long audioStartTimecode = cursor.audioTimeMillisToTimecode(videoStartTimeMillis);
				    	long audioStartSample = cursor.audioTimecodeToSample(audioStartTimecode);
				    	long audioMatchedTimecode = cursor.audioSampleToTimecode(audioStartSample);

				    	long dataStartTimecode = cursor.dataTimeMillisToTimecode(videoStartTimeMillis);
				    	long dataStartSample = cursor.dataTimecodeToSample(dataStartTimecode);

				    	
				    	// Moves the data sample forward, at most 10 steps, until it is no earlier
				    	// than the video start. If the next sample is invalid, the data track is
				    	// dropped by setting -1.
				    	if (dataStartSample >= 0)
				    	{
					    	for(int j=0;j<10;j++)
					    	{
					    		long sampleTimecode = cursor.dataSampleToTimecode(dataStartSample);
					    		long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					    		if (sampleTimeMillis < videoStartTimeMillis)
					    		{
					    			if (!cursor.getDataSampleValid(dataStartSample + 1))
					    			{
					    				dataStartSample = -1;
					    				break;
					    			}
					    			
					    			dataStartSample ++;
					    			continue;
					    		}
					    		
					    		break;
					    	}
				    	}
				    	
				    	// One-step nudge so audio does not start before the video keyframe. For
				    	// example, an audio sample at 1987 ms for a 2000 ms keyframe moves to the
				    	// next one, if it exists.
				    	if (cursor.audioTimecodeToTimeMillis(audioMatchedTimecode) < videoStartTimeMillis)
				    	{
		    				if (cursor.getAudioSampleValid(audioStartSample + 1))
		    				{
		    					audioStartSample ++;
		    					audioMatchedTimecode = cursor.audioSampleToTimecode(audioStartSample);
		    				}
				    	}
				    	
				    	H264StreamPosition streamPos = new H264StreamPosition(audioStartSample, startVideoSample, dataStartSample);
				    	
				    	this.setStreamPosition(streamPos);
		
				    	// Clears the end-of-track flags left by an earlier fill, so tracks already
				    	// at end are read again from the new position.
				    	cursor.resetVideoAtEnd();
				    	cursor.resetAudioAtEnd();
		        	}

	        		// Starting at -1 makes the first sample of each track in every chunk emit its
	        		// codec config, so each chunk can be decoded on its own.
	        		long lastAudioSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					
					long videoSampleIndex = 0;

					do
					{
						int sampleType = cursor.getCurrentType();	
						long timecode = cursor.getTimeMillis();
						long sampleIndex = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
						
						touchSession(httpSession);
						
						boolean addPacket = true;
						
						int headerLen = 1;
						int ctto = 0;
						// Type 9 is video, 8 is audio, and 15 and 18 are data messages, following
						// the RTMP message type numbers.
						if (sampleType == 9)
						{
					 		if (lastVideoSampleDesc != sampleDesc)
					 		{
					 			byte[] videoDataArray = getVideoCodecConfig(sampleDesc);
					 			byte[] videoHeaderArray = null;
					 			
					 			if (videoDataArray != null)
					 			{
						 			videoHeaderArray = new byte[5];
						 			
						 			// FLV AVC sequence header prefix: 23 (0x17) is keyframe plus
						 			// codec 7, then packet type 0 and a zero composition time.
						 			videoHeaderArray[0] = 23;
						 			videoHeaderArray[1] = 0;
						 			videoHeaderArray[2] = 0;
						 			videoHeaderArray[3] = 0;
						 			videoHeaderArray[4] = 0;
						 			
					 				AMFPacket videoFramePacket = new AMFPacket(sampleType, 1, videoDataArray.length + videoHeaderArray.length );
					 				videoFramePacket.addData(videoHeaderArray, 0, videoHeaderArray.length);
					 				videoFramePacket.addData(videoDataArray, 0, videoDataArray.length);
					 				videoFramePacket.setAbsTimecode(timecode);
	
					 				packets.add(videoFramePacket);
					 			}
					 				
					 			lastVideoSampleDesc = sampleDesc;
					 		}
							
					 		// Video samples get the 5-byte AVC tag header: first byte, packet
					 		// type, and a 24-bit composition offset in ms.
					 		headerLen+=4;
					 		ctto = cursor.getCTTSMillis();
						}
						else if (sampleType == 8)
						{
					 		if (lastAudioSampleDesc != sampleDesc)
					 		{
					 			byte[] audioDataArray = getAudioCodecConfig(sampleDesc);
					 			byte[] audioHeaderArray = null;
					 			
					 			if (audioDataArray != null)
					 			{
							 		audioHeaderArray = new byte[2];
	
							 		// The first tag byte comes from the cursor's current sample
							 		// and describes its codec.
							 		audioHeaderArray[0] = getFirstByte(cursor);
							 		audioHeaderArray[1] = 0;
							 		
							 		AMFPacket audioDescPacket = new AMFPacket(sampleType, 1, audioHeaderArray.length+audioDataArray.length);
							 		audioDescPacket.addData(audioHeaderArray, 0, audioHeaderArray.length);
							 		audioDescPacket.addData(audioDataArray, 0, audioDataArray.length);
							 		audioDescPacket.setAbsTimecode(timecode);
	
									packets.add(audioDescPacket);
					 			}
	
					 			lastAudioSampleDesc = sampleDesc;
					 		}
					 		
					 		// Audio codec 10 gets a second header byte, so header[1] is 1 for raw
					 		// frames and 0 in the config packet above.
					 		if (audioCodec == 10)
					 		{
					 			headerLen+=1;
					 		}
						}	 
						else if (sampleType == 15 || sampleType == 18)
						{
							// The data sample whose index equals onMetadataSample is not copied
							// into the chunk.
							if (onMetadataSample >= 0 && sampleIndex == onMetadataSample)
								addPacket = false;
						}
	
						if (addPacket)
						{
							long filePos = cursor.getFileLoc();
							int sampleSize = (int)cursor.getSize();
							
							// Samples with size 0 or less produce no packet. The cursor still
							// moves past them.
							if (sampleSize > 0)
							{
								byte[] data = null;
								boolean isValid = false;
	
								byte[] header = null;
								
								//audio/video sample: FLV tag header followed by the raw sample
								if (sampleType != 15 && sampleType != 18)
								{
									header = new byte[headerLen];
									header[0] = getFirstByte(cursor);

									if (headerLen > 1)
										header[1] = 1;
									
									// The composition offset is packed big-endian into 3 bytes.
									// For example, 70000 (0x011170) becomes 1, 17, 112.
									if (headerLen > 2)
									{	
										header[2] = (byte)((ctto >> 16)&0xff);
										header[3] = (byte)((ctto >> 8)&0xff);
										header[4] = (byte)(ctto & 0xff);
									}
	
									data = new byte[sampleSize];
									
		    						// With the optimizer, the read is only queued and counted as
		    						// valid at once. The data array is filled at flushReads after
		    						// the loop.
		    						if (readOptJ != null)
		    						{
		    							isValid = true;
		    							readOptJ.addRequest(filePos, sampleSize, data, 0);
		    						}
		    						else
		    						{
										// Seek and read are done as one step under the stream's
										// monitor, so another reader sharing the stream cannot
										// move it in between. A short read drops the sample.
										synchronized(videoFileStream)
										{
											videoFileStream.seek(filePos);
											if (sampleSize == videoFileStream.read(data, 0, sampleSize))
												isValid = true;
										}
		    						}
								}
								else
								{
									// Data samples carry no tag header and are always read
									// directly, because their bytes are needed at once for the AMF
									// conversion.
									header = new byte[0];
									data = new byte[sampleSize];
	
									int len = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePos);
										len = videoFileStream.read(data, 0, sampleSize);
									}

									if (sampleSize == len)
									{
										// Convert the data track sample to AMF
										QTAtommoov moovAtom1 = container.getMoovAtom();
										QTAtomtrak trkAtomData1 = moovAtom1.getDataTrack(trackIndexData);
										byte[] amfData = dataDataToAMFHandler.dataDataToAMF(trkAtomData1, data, 0, data.length);
	
										// If the conversion yields nothing, the raw bytes are
										// kept.
										if (amfData != null)
											data = amfData;
										
										if (data != null)
											isValid = true;
									}
								}
								
	
								if (isValid)
								{
									AMFPacket framePacket = new AMFPacket(sampleType, 1, header.length + data.length );
									framePacket.addData(header, 0, header.length);
									framePacket.addData(data, 0, data.length);
									framePacket.setAbsTimecode(timecode);
	
									packets.add(framePacket);
	
									// Only audio and video samples are registered for decryption.
									// Data messages never are.
									if (encryptHolders != null && (sampleType == 8 || sampleType == 9))
										encryptHolders.add(new HTTPCryptoHolder(sampleIndex, sampleType, data, 0, data.length));
								}								
							}
						}

						
						// The stop checks run after moving, so the sample just read is always
						// included, even when the segment's first sample is already past the
						// bound.
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;

						videoSampleIndex = cursor.getVideoSample();

						// For the -2 play-window segment, reading stops once the cursor time
						// exceeds the stop time.
						if (lastVideoSample == -2 && cursor.getTimeMillis() > stopTimecode)
							break;

						// For a keyframe-bounded segment, reading stops at the next segment's
						// first keyframe. The cursor is left on it, which lets the next fill skip
						// seeking.
						if (lastVideoSample >= 0 && cursor.getCurrentType() == 9 && videoSampleIndex >= lastVideoSample)
							break;

					}
					while(true);
					
					// Completes all queued reads before decryption, so every registered data array
					// holds file bytes.
					if (readOptJ != null)
					{
						readOptJ.flushReads();
					}
					
					if (encryptHolders != null)
					{
						decryptPlayReady(encryptHolders);
					}
	        	}
	        	else
	        	{
	        		
	        		// Segments without a start sample are filled audio-led. The stream mode is 2
	        		// for audio codec 2 and 3 for any other codec.
	        		chunk.setStreamMode(this.audioCodec == 2 ? 2 : 3);

	        		// A cursor left at end by an earlier fill is rewound to the first sample of
	        		// every track.
	        		if (cursor.isAtEnd())
	        		{
	        			cursor.setDataSample(0);
	        			cursor.setAudioSample(0);
	        			cursor.setVideoSample(0);
	        		}

	        		long startTime = 0;
	        		
	        		if (!cursor.isAtEnd())
	        			startTime = cursor.getTimeMillis();
	        		
		        	// Seeks only when the cursor is before the segment start or half a target
		        	// length or more past it. For example, with start 4000 and target 2000, a
		        	// cursor at 4010 is kept, but one at 5000 seeks.
		        	if (startTime < startTimecode || startTime >= (startTimecode + indexTargetDurationMillis/2))
		        	{
			        	long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
				    	long audioSampleIndex = cursor.audioTimecodeToSample(audioTimecode);
				    	long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioSampleIndex);
				    	
			        	//choose audio as primary
			        	cursor.setAudioSample(audioSampleIndex);

				    	long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimeMillis);
				    	long dataSampleIndex = cursor.dataTimecodeToSample(dataTimecode);
				    	
		
				    	// Same forward scan as the keyframe path, but aligned to the audio time.
				    	// If no valid data sample exists, the data track is marked at end.
				    	if (dataSampleIndex >= 0)
				    	{
					    	for(int j=0;j<10;j++)
					    	{
					    		long sampleTimecode = cursor.dataSampleToTimecode(dataSampleIndex);
					    		long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					    		if (sampleTimeMillis < audioTimeMillis)
					    		{
					    			if (!cursor.getDataSampleValid(dataSampleIndex + 1))
					    			{
					    				dataSampleIndex = -1;
					    				break;
					    			}
					    			
					    			dataSampleIndex ++;
					    			continue;
					    		}
					    		
					    		break;
					    	}
				    	}
				
				    	if (dataSampleIndex >= 0)
					    	cursor.setDataSample(dataSampleIndex);
				    	else
				    		cursor.setDataAtEnd();
		        	}

		        	// Video is never written in this path, so only audio config is tracked.
		        	long lastAudioSampleDesc = -1;
		        	
					do
					{
						int sampleType = cursor.getCurrentType();	
						long timecode = cursor.getTimeMillis();
						cursor.getTimeScaled(90000);
						long sampleIndex = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
	
						touchSession(httpSession);

			    		byte[] header = null;
			    		byte[] data = null;
			    		
			        	int headerLen = 1;
			        	int ctto = 0;
			    		boolean addPacket = true;
	
						// Only audio and data samples are written here. Video samples are skipped
						// by the final else.
						if (sampleType == 8)
						{
					 		if (lastAudioSampleDesc != sampleDesc)
					 		{
					 			byte[] audioDataArray = getAudioCodecConfig(sampleDesc);
					 			byte[] audioHeaderArray = null;
					 			
					 			if (audioDataArray != null)
					 			{
							 		audioHeaderArray = new byte[2];
	
							 		audioHeaderArray[0] = getFirstByte(cursor);
							 		audioHeaderArray[1] = 0;
	
							 		AMFPacket audioDescPacket = new AMFPacket(sampleType, 1, audioDataArray.length + audioHeaderArray.length);
							 		audioDescPacket.addData(audioHeaderArray, 0, audioHeaderArray.length);
							 		audioDescPacket.addData(audioDataArray, 0, audioDataArray.length);
							 		audioDescPacket.setAbsTimecode(timecode);
	
							 		packets.add(audioDescPacket);
					 			}
	
					 			lastAudioSampleDesc = sampleDesc;
					 		}
					 		
					 		if (audioCodec == 10)
					 		{
					 			headerLen+=1;
					 		}
						}
						else if (sampleType == 15 || sampleType == 18)
						{
							if (onMetadataSample >= 0 && sampleIndex == onMetadataSample)
								addPacket = false;
						}
						else
							addPacket = false;
						
						if (addPacket)
						{
							long filePos = cursor.getFileLoc();
	
							boolean isValid = false;
							
							int sampleSize = (int)cursor.getSize();
							
							if (sampleSize > 0)
							{
								//audio sample: FLV tag header followed by the raw sample
								if (sampleType != 15 && sampleType != 18)
				                {
									// ctto stays 0 and headerLen is at most 2 in this path, so the
									// composition bytes are never written here.
									header = new byte[headerLen];
									header[0] = getFirstByte(cursor);
										
									if (headerLen > 1)
										header[1] = 1;
										
									if (headerLen > 2)
									{	
										header[2] = (byte)((ctto >> 16)&0xff);
										header[3] = (byte)((ctto >> 8)&0xff);
										header[4] = (byte)(ctto & 0xff);
									}
	
									data = new byte[sampleSize];
									
		    						if (readOptJ != null)
		    						{
		    							isValid = true;
		    							readOptJ.addRequest(filePos, sampleSize, data, 0);
		    						}
		    						else
		    						{
										synchronized(videoFileStream)
										{
											videoFileStream.seek(filePos);
											if (sampleSize == videoFileStream.read(data, 0, sampleSize))
												isValid = true;
										}
		    						}
								}
								else
								{
									header = new byte[0];
									data = new byte[sampleSize];
	
									int len = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePos);
										len = videoFileStream.read(data, 0, sampleSize);
									}

									if (sampleSize == len)
									{
										// Convert the data track sample to AMF
										QTAtommoov moovAtom1 = container.getMoovAtom();
										QTAtomtrak trkAtomData1 = moovAtom1.getDataTrack(trackIndexData);
										byte[] amfData = dataDataToAMFHandler.dataDataToAMF(trkAtomData1, data, 0, data.length);
	
										if (amfData != null)
											data = amfData;
										
										if (data != null)
											isValid = true;
									}
								}

								if (isValid)
								{
									AMFPacket framePacket = new AMFPacket(sampleType, 1, header.length + data.length);
									framePacket.addData(header, 0, header.length);
									framePacket.addData(data, 0, data.length);
									framePacket.setAbsTimecode(timecode);
	
									packets.add(framePacket);
	
									if (encryptHolders != null && (sampleType == 8 || sampleType == 9))
										encryptHolders.add(new HTTPCryptoHolder(sampleIndex, sampleType, data, 0, data.length));
								}
							}
						}

						// The loop ends at end of file or at the first sample whose time reaches
						// the stop time.
						cursor.moveNextSample();
					}
					while (!cursor.isAtEnd() && cursor.getTimeMillis() < stopTimecode);
					
					if (readOptJ != null)
					{
						readOptJ.flushReads();
					}
					
					if (encryptHolders != null)
					{
						decryptPlayReady(encryptHolders);
					}
				}
			}
			catch (Exception e)
			{
				// Errors while reading are logged, but the packets gathered so far still go to the
				// transcoder and the chunk.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.split(37 * 15, "")+e.toString());
				e.printStackTrace();
			}
			
			// Transcoding has its own try block, so a transcoder failure still lets the packet
			// list be written below.
			try
			{
				IHTTPStreamerSanJoseIndex index2 = indexItem.getIndex();
				if (index2 != null)
				{
					TranscoderVODSession transcoderSession2 = index2.getTranscoderSession();
					if (transcoderSession2 != null)
					{
						// The item's bitrate is passed as a string.
						transcoderSession2.transcode(indexItem.getBitrate()+"", packets);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.split(276 / 80, "")+e.toString());
				e.printStackTrace();
			}
			
			try
			{
				// Each packet is framed with an RTMP header and footer using its own size, type
				// and absolute time.
				for(AMFPacket packet : packets)
				{
					int dataLen = packet.getSize();
					chunk.addRTMPHeader(packet.getType(), dataLen, packet.getAbsTimecode());
					chunk.addBlock(packet.getData(), 0, dataLen);
					chunk.addRTMPFooter(dataLen);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.lastIndexOf("", 1046 / 172)+e.toString());
				e.printStackTrace();
			}
		}
	}		

	/**
	 * Same seek, header and stop rules as the transcode path, but every packet is written into the
	 * chunk as soon as its sample is read, with no intermediate list.
	 */
	public void fillChunkFromFile(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem itemIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();

		IRandomAccessReadOptimizer readOptJ = null;
		if (useReadOptimizer)
		{
			readOptJ = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			readOptJ.setBufferSize(readOptimizerBufferSize);
			readOptJ.setContextStr(FileChunk.split(31 - 12, "")+this.stream.getContextStr());
		}
		
		List<HTTPCryptoHolder> encryptHolders = null;
		if (this.isPlayReadyEncryptedAudio || this.isPlayReadyEncryptedVideo)
			encryptHolders = new ArrayList<HTTPCryptoHolder>();

		synchronized(lock)
		{
			try 
			{
				long startTimecode = itemIndexItem.getStartTimecode();
				long stopTimecode = itemIndexItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)itemIndexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)itemIndexItem).getLastVideoSample();

	        	chunk.setStartTimecode(startTimecode);
	        	chunk.setDuration(stopTimecode-startTimecode);

	        	if (startVideoSample >= 0)
	        	{
		        	if (cursor.getVideoSample() != startVideoSample)
		        	{
				    	long videoStartTimecode = cursor.videoSampleToTimecode(startVideoSample);
				    	long videoStartTimeMillis = cursor.videoTimecodeToTimeMillis(videoStartTimecode);
				    	
				    	long audioStartTimecode = cursor.audioTimeMillisToTimecode(videoStartTimeMillis);
				    	long audioStartSample = cursor.audioTimecodeToSample(audioStartTimecode);
				    	long audioMatchedTimecode = cursor.audioSampleToTimecode(audioStartSample);

				    	long dataStartTimecode = cursor.dataTimeMillisToTimecode(videoStartTimeMillis);
				    	long dataStartSample = cursor.dataTimecodeToSample(dataStartTimecode);

				    	
				    	if (dataStartSample >= 0)
				    	{
					    	for(int j=0;j<10;j++)
					    	{
					    		long sampleTimecode = cursor.dataSampleToTimecode(dataStartSample);
					    		long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					    		if (sampleTimeMillis < videoStartTimeMillis)
					    		{
					    			if (!cursor.getDataSampleValid(dataStartSample + 1))
					    			{
					    				dataStartSample = -1;
					    				break;
					    			}
					    			
					    			dataStartSample ++;
					    			continue;
					    		}
					    		
					    		break;
					    	}
				    	}
				    	
				    	if (cursor.audioTimecodeToTimeMillis(audioMatchedTimecode) < videoStartTimeMillis)
				    	{
		    				if (cursor.getAudioSampleValid(audioStartSample + 1))
		    				{
		    					audioStartSample ++;
		    					audioMatchedTimecode = cursor.audioSampleToTimecode(audioStartSample);
		    				}
				    	}
				    	
				    	H264StreamPosition streamPos = new H264StreamPosition(audioStartSample, startVideoSample, dataStartSample);
				    	
				    	this.setStreamPosition(streamPos);
		
				    	cursor.resetVideoAtEnd();
				    	cursor.resetAudioAtEnd();
		        	}
		        	                       

	        		long lastAudioSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					
					long videoSampleIndex = 0;

					do
					{
						int sampleType = cursor.getCurrentType();	
						long timecode = cursor.getTimeMillis();
						long sampleIndex = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
	
						touchSession(httpSession);

						boolean addPacket = true;

			    		byte[] header = null;
			    		byte[] data = null;
			    		
			        	int headerLen = 1;
			        	int ctto = 0;
						
						if (sampleType == 9)
						{
					 		if (lastVideoSampleDesc != sampleDesc)
					 		{
					 			byte[] videoDataArray = getVideoCodecConfig(sampleDesc);
					 			byte[] videoHeaderArray = null;
					 			
					 			if (videoDataArray != null)
					 			{
						 			videoHeaderArray = new byte[5];
						 			
						 			videoHeaderArray[0] = 23;
						 			videoHeaderArray[1] = 0;
						 			videoHeaderArray[2] = 0;
						 			videoHeaderArray[3] = 0;
						 			videoHeaderArray[4] = 0;
						 			
						 
					 				// The config packet is written immediately with header, blocks
					 				// and footer sized to prefix plus config bytes.
					 				chunk.addRTMPHeader(sampleType, videoDataArray.length + videoHeaderArray.length, timecode);
	
					 				chunk.addBlock(videoHeaderArray,0,videoHeaderArray.length);
					 				chunk.addBlock(videoDataArray,0,videoDataArray.length);
	
					 				chunk.addRTMPFooter(videoDataArray.length + videoHeaderArray.length);
					 			}
					 				
					 			lastVideoSampleDesc = sampleDesc;
					 		}
							
					 		headerLen+=4;
					 		ctto = cursor.getCTTSMillis();
						}
						else if (sampleType == 8)
						{
					 		if (lastAudioSampleDesc != sampleDesc)
					 		{
					 			byte[] audioDataArray = getAudioCodecConfig(sampleDesc);
					 			byte[] audioHeaderArray = null;
					 			
					 			if (audioDataArray != null)
					 			{
							 		audioHeaderArray = new byte[2];

							 		audioHeaderArray[0] = getFirstByte(cursor);
							 		audioHeaderArray[1] = 0;

				 					chunk.addRTMPHeader(sampleType, audioDataArray.length + audioHeaderArray.length, timecode);
					 				
					 				chunk.addBlock(audioHeaderArray,0,audioHeaderArray.length);
					 				chunk.addBlock(audioDataArray,0,audioDataArray.length);

					 				chunk.addRTMPFooter(audioDataArray.length + audioHeaderArray.length);
					 			}

					 			lastAudioSampleDesc = sampleDesc;
					 		}
					 		
					 		if (audioCodec == 10)
					 		{
					 			headerLen+=1;
					 		}
						}	 
						else if (sampleType == 15 || sampleType == 18)
						{
							if (onMetadataSample >= 0 && sampleIndex == onMetadataSample)
								addPacket = false;
						}

						if (addPacket)
						{
							long filePos = cursor.getFileLoc();
							int sampleSize = (int)cursor.getSize();
							
							if (sampleSize > 0)
							{
								data = null;
								boolean isValid = false;
	
								//audio/video sample: FLV tag header followed by the raw sample
								if (sampleType != 15 && sampleType != 18)
								{
									header = new byte[headerLen];
									header[0] = getFirstByte(cursor);
									
									if (headerLen > 1)
										header[1] = 1;
									
									if (headerLen > 2)
									{	
										header[2] = (byte)((ctto >> 16)&0xff);
										header[3] = (byte)((ctto >> 8)&0xff);
										header[4] = (byte)(ctto & 0xff);
									}
	
									data = new byte[sampleSize];
									
		    						if (readOptJ != null)
		    						{
		    							isValid = true;
		    							readOptJ.addRequest(filePos, sampleSize, data, 0);
		    						}
		    						else
		    						{
										synchronized(videoFileStream)
										{
											videoFileStream.seek(filePos);
											if (sampleSize == videoFileStream.read(data, 0, sampleSize))
												isValid = true;
										}
		    						}
								}
								else
								{
									header = new byte[0];
									data = new byte[sampleSize];
	
									int len = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePos);
										len = videoFileStream.read(data, 0, sampleSize);
									}

									if (sampleSize == len)
									{
										// Convert the data track sample to AMF
										QTAtommoov moovAtom1 = container.getMoovAtom();
										QTAtomtrak trkAtomData1 = moovAtom1.getDataTrack(trackIndexData);
										byte[] amfData = dataDataToAMFHandler.dataDataToAMF(trkAtomData1, data, 0, data.length);
	
										if (amfData != null)
											data = amfData;
										
										if (data != null)
											isValid = true;
									}
								}
								
	
								if (isValid)
								{
		 							// Header and footer use the combined length of tag header and
		 							// sample.
		 							chunk.addRTMPHeader(sampleType, header.length + data.length, timecode);
				
		 							chunk.addBlock(header,0,header.length);
		 							chunk.addBlock(data,0,data.length);
				
			 						chunk.addRTMPFooter(header.length + data.length);
	
									if (encryptHolders != null && (sampleType == 8 || sampleType == 9))
										encryptHolders.add(new HTTPCryptoHolder(sampleIndex, sampleType, data, 0, data.length));
								}								
							}
						}

						
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;

						videoSampleIndex = cursor.getVideoSample();
						// The type is reread after the move, so the keyframe stop check tests the
						// sample just reached.
						sampleType = cursor.getCurrentType();

						if (lastVideoSample == -2 && cursor.getTimeMillis() > stopTimecode)
							break;

						// The cursor stays on the next segment's keyframe, so the next consecutive
						// request starts without seeking.
						if (lastVideoSample >= 0 && sampleType == 9 && videoSampleIndex >= lastVideoSample)
							break;

					}
					while(true);
					
					if (readOptJ != null)
					{
						readOptJ.flushReads();
					}
					
					if (encryptHolders != null)
					{
						decryptPlayReady(encryptHolders);
					}
	        	}
	        	else
	        	{
	        		// Audio-led fill for segments indexed without keyframes, matching the
	        		// transcode path's branch.
	        		chunk.setStreamMode(this.audioCodec == 2 ? 2 : 3);

	        		if (cursor.isAtEnd())
	        		{
	        			cursor.setDataSample(0);
	        			cursor.setAudioSample(0);
	        			cursor.setVideoSample(0);
	        		}

	        		long startTime = 0;
	        		
	        		if (!cursor.isAtEnd())
	        			startTime = cursor.getTimeMillis();
	        		
		        	// With the defaults, the cursor is kept if it lies in [start, start + 1000) ms
		        	// and is repositioned otherwise.
		        	if (startTime < startTimecode || startTime >= (startTimecode + indexTargetDurationMillis/2))
		        	{
			        	long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
				    	long audioSampleIndex = cursor.audioTimecodeToSample(audioTimecode);
				    	long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioSampleIndex);
				    	
			        	//choose audio as primary
			        	cursor.setAudioSample(audioSampleIndex);

				    	long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimeMillis);
				    	long dataSampleIndex = cursor.dataTimecodeToSample(dataTimecode);
				    	
		
				    	if (dataSampleIndex >= 0)
				    	{
					    	for(int j=0;j<10;j++)
					    	{
					    		long sampleTimecode = cursor.dataSampleToTimecode(dataSampleIndex);
					    		long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					    		if (sampleTimeMillis < audioTimeMillis)
					    		{
					    			if (!cursor.getDataSampleValid(dataSampleIndex + 1))
					    			{
					    				dataSampleIndex = -1;
					    				break;
					    			}
					    			
					    			dataSampleIndex ++;
					    			continue;
					    		}
					    		
					    		break;
					    	}
				    	}
				
				    	if (dataSampleIndex >= 0)
					    	cursor.setDataSample(dataSampleIndex);
				    	else
				    		cursor.setDataAtEnd();
		        	}

		        	long lastAudioSampleDesc = -1;
		        	
					// Writes audio and data samples until end of file or the stop time. Video is
					// never written in this path.
					do
					{
						int sampleType = cursor.getCurrentType();	
						long timecode = cursor.getTimeMillis();
						cursor.getTimeScaled(90000);
						long sampleIndex = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
						
						touchSession(httpSession);

						byte[] data = null;
						boolean isValid = false;
						
			    		byte[] header = null;
			    		
			        	int headerLen = 1;
			        	int ctto = 0;
			        	
			    		boolean addPacket = true;
			    		
						if (sampleType == 8)
						{
					 		if (lastAudioSampleDesc != sampleDesc)
					 		{
					 			byte[] audioDataArray = getAudioCodecConfig(sampleDesc);
					 			byte[] audioHeaderArray = null;
					 			
					 			if (audioDataArray != null)
					 			{
							 		audioHeaderArray = new byte[2];

							 		audioHeaderArray[0] = getFirstByte(cursor);
							 		audioHeaderArray[1] = 0;
							 		
				 					chunk.addRTMPHeader(sampleType, audioDataArray.length + audioHeaderArray.length, timecode);
					 				
					 				chunk.addBlock(audioHeaderArray,0,audioHeaderArray.length);
					 				chunk.addBlock(audioDataArray,0,audioDataArray.length);

					 				chunk.addRTMPFooter(audioDataArray.length + audioHeaderArray.length);
					 			}

					 			lastAudioSampleDesc = sampleDesc;
					 		}

					 		if (audioCodec == 10)
					 			headerLen+=1;
						}
						else if (sampleType == 15 || sampleType == 18)
						{
							if (onMetadataSample >= 0 && sampleIndex == onMetadataSample)
								addPacket = false;
								
						}
						else
							addPacket = false;

						if (addPacket)
						{
							long filePos = cursor.getFileLoc();
							int sampleSize = (int)cursor.getSize();
							
							if (sampleSize > 0)
							{
								//audio sample: FLV tag header followed by the raw sample
								if (sampleType != 15 && sampleType != 18)
				                {
			        				header = new byte[headerLen];
									header[0] = getFirstByte(cursor);
									
									if (headerLen > 1)
										header[1] = 1;
										
									if (headerLen > 2)
									{	
										header[2] = (byte)((ctto >> 16)&0xff);
										header[3] = (byte)((ctto >> 8)&0xff);
										header[4] = (byte)(ctto & 0xff);
									}
	
									data = new byte[sampleSize];
									
		    						if (readOptJ != null)
		    						{
		    							isValid = true;
		    							readOptJ.addRequest(filePos, sampleSize, data, 0);
		    						}
		    						else
		    						{
										synchronized(videoFileStream)
										{
											videoFileStream.seek(filePos);
											if (sampleSize == videoFileStream.read(data, 0, sampleSize))
												isValid = true;
										}
		    						}
								}
								else
								{
									header = new byte[0];
									data = new byte[sampleSize];
	
									int len = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePos);
										len = videoFileStream.read(data, 0, sampleSize);
									}
									
									if (sampleSize == len)
									{
										// Convert the data track sample to AMF
										QTAtommoov moovAtom1 = container.getMoovAtom();
										QTAtomtrak trkAtomData1 = moovAtom1.getDataTrack(trackIndexData);
										byte[] amfData = dataDataToAMFHandler.dataDataToAMF(trkAtomData1, data, 0, data.length);

										if (amfData != null)
											data = amfData;
										
										if (data != null)
											isValid = true;
									}
								}

								if (isValid)
								{
		 							chunk.addRTMPHeader(sampleType, header.length + data.length, timecode);
				
		 							chunk.addBlock(header,0,header.length);
		 							chunk.addBlock(data,0,data.length);
				
			 						chunk.addRTMPFooter(header.length + data.length);

									if (encryptHolders != null && (sampleType == 8 || sampleType == 9))
										encryptHolders.add(new HTTPCryptoHolder(sampleIndex, sampleType, data, 0, data.length));
								}
							}
						}

						// The loop condition is checked after the move, so the sample that first
						// reaches the stop time is left for the next chunk.
						cursor.moveNextSample();
	
					}
					while (!cursor.isAtEnd() && cursor.getTimeMillis() < stopTimecode);
					
					if (readOptJ != null)
					{
						readOptJ.flushReads();
					}
					
					if (encryptHolders != null)
					{
						decryptPlayReady(encryptHolders);
					}
				}
			}
			catch (Exception e)
			{
				// Any failure is logged. Blocks already added stay in the chunk.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.split(759 / 239, "")+e.toString());
				e.printStackTrace();
			}
		}
	}		
}
