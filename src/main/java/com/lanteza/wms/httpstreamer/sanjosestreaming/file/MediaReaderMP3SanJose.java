/*
 * Extends the MP3 reader so one audio file can be served as fixed-length timed chunks. indexFile
 * must run first: on its first call it loads the chunk length and retry delay from properties,
 * then splits the requested play range into numbered index items and registers file info with the
 * session. fillChunk then fills one chunk for one index item. It seeks when needed, reads MP3
 * frames and wraps each one in an RTMP header and footer. Both methods hold the inherited lock, so
 * they never interleave on the shared bitstream and sample position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int retryDelayMs = 500;
	private int chunkDurationMs = 10000;
	/**
	 * One-shot flag: properties are read only on the first indexFile call, and the values then
	 * stay fixed for the life of this reader.
	 */
	private boolean propertiesPending = true;
    
    private final void applyProperties(HTTPStreamerSanJoseIndexItem item)
    {
    	if (propertiesPending)
    	{
	    	IHTTPStreamerApplicationContext httpstreamerCtx = item.getIndex().getApplicationContext();
	    	if (httpstreamerCtx != null)
	    	{
	    		WMSProperties props = httpstreamerCtx.getProperties();
	    		WMSProperties appCtxProps = httpstreamerCtx.getAppInstance().getHTTPStreamerProperties();
	    		
	    		// The application instance's HTTP streamer properties are read second, so they
	    		// override the context's value. Each lookup falls back to the current value, so if
	    		// neither key is set the 500 default stays.
	    		retryDelayMs = props.getPropertyInt(Base64.lastIndexOf("", 17 * 61), retryDelayMs);
				retryDelayMs = appCtxProps.getPropertyInt(FileChunk.split(45 * 25, ""), retryDelayMs);
				
				chunkDurationMs = props.getPropertyInt(Base64.lastIndexOf("", 13 * 3), chunkDurationMs);
				chunkDurationMs = appCtxProps.getPropertyInt(FileChunk.split(46 + 28, ""), chunkDurationMs);
	    	}
	    	
	    	// Cleared even when there is no application context, so the defaults are kept and no
	    	// lookup is tried again.
	    	propertiesPending = false;
    	}
    }
    
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		applyProperties(item);
		
		synchronized(lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString((IMediaReaderSanJose)this);
				String mimeType = FileChunk.split(504 / 76, "");
				
				if (metaDataStr != null)
					item.setMetaData(metaDataStr);
				
				item.setDuration(duration);
				item.setMimeType(mimeType);
				
				// Gives bits per second from bytes and milliseconds, e.g. 1,250,000 bytes over
				// 100,000 ms gives 10,000,000,000 / 100,000 = 100,000. Long arithmetic keeps the
				// product from overflowing an int.
				if (streamSize > 0 && duration > 0)
					item.setCalculatedBitrate((int)(streamSize*8L*1000L/duration));
				
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				
				long chunkStart = 0;
				if (playStart > 0)
					chunkStart = playStart;
				int chunkIndex = 0;
				// mediaLen is an end timecode, not a length. A playDuration of zero or less means
				// play to the end of the file.
				long mediaLen = duration;
				if (playDuration > 0)
					mediaLen = Math.min(duration, playStart+playDuration);
				
				// split the requested range into fixed-length chunks
				do 
				{
					long chunkLen = (long)chunkDurationMs;
					if (chunkStart+chunkLen > mediaLen)
						chunkLen = mediaLen - chunkStart;
					
					// Reached when playStart is at or past the end, e.g. playStart 30000 with
					// duration 25000. In that case no index item is added at all.
					if (chunkLen <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
					chunkIndex = chunkIndex+1;
					indexItem.setIndex(chunkIndex);
					indexItem.setStartTimecode(chunkStart);
					indexItem.setStopTimecode(chunkStart+chunkLen);
					// No sample range is recorded; fillChunk finds the data by the item's start
					// and stop timecodes instead.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					item.addIndexItem(indexItem);
					
					chunkStart +=chunkLen;
				}
				while(chunkStart < mediaLen);
				
				IHTTPStreamerSession session = item.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// The file info is keyed by stream name, with the duration converted from
					// milliseconds to seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, duration / 1000.0);
					session.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Failures are logged and swallowed, so the item may be left with only some of its
				// index items.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.split(285 / 84, "") + e.toString());
			}
		}
	}
	
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexGroupItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunkItem)
	{
		synchronized(lock)
		{
			try
			{
				long requestStartTime = indexItem.getStartTimecode();
				long requestStopTime = indexItem.getStopTimecode();
				chunkItem.setStartTimecode(requestStartTime);
				chunkItem.setDuration(requestStopTime-requestStartTime);
				chunkItem.setStreamMode(2);
				
				long currTimecode = sample2TC(currentSample);
				javazoom.jl.decoder.Header h = null;
				// A seek happens only when the reader is before the requested start, or half a
				// chunk or more past it. Otherwise reading continues from where the last chunk
				// stopped. With 10000 ms chunks and a start of 20000, a position of 23000 reads
				// on, while 26000 seeks.
				if (currTimecode < requestStartTime || currTimecode >= requestStartTime+(long)(chunkDurationMs/2))
				{
					PlaylistSeekResult seekResult = seek(requestStartTime, 3);
					if (seekResult != null)
					{
						// If the seek returns null, the position is left unchanged and reading
						// starts from the current sample.
						setStreamPosition(seekResult.getStreamPos());
						
						currTimecode = sample2TC(currentSample);
					}
				}
				
				// The loop always reads at least one frame. It stops at end of stream, at a frame
				// size of zero or less, or once the timecode reaches the stop time.
				do 
				{
					h = bitstream.readFrame();
					if(h == null)
						break;
					
					if(bitstream.framesize <= 0)
					{
						// The error is logged only once for each reader, but the chunk is still
						// cut short every time.
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(-59 - -54, "") + bitstream.framesize + FileChunk.split(1420 / 221, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					
					// Packet layout: one header byte, then the sync header, then the frame bytes.
					int num = 1 + syncHeader.length + bitstream.framesize;
					
					if (bitstream.framesize+5 > 0)
					{
						byte[] data = new byte[num];
						
						h.getSyncHeader(syncHeader);
						
						int pos = 0;
						data[pos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, data, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, data, pos, bitstream.framesize);
						pos += bitstream.framesize;
						
						chunkItem.addRTMPHeader(8, data.length, currTimecode);				
						
						chunkItem.addBlock(data, 0, data.length);
						
						chunkItem.addRTMPFooter(data.length);
					}
					
					// The frame is closed before the sample counter moves on, and the timecode of
					// the next frame is derived from the new sample count.
					bitstream.closeFrame();
					
					currentSample += samplesPerFrame;
					currTimecode = sample2TC(currentSample);
				}
				while(currTimecode < requestStopTime);
			}
			catch(Exception e)
			{
				// Any blocks already added stay in the chunk after a failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.split(-24 - -39, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
