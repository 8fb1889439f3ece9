/*
 * Publishes a stored media file as a stream, pacing it by wall-clock time. The constructor splits
 * the stream name into a file name and an extension, then opens a reader picked by that extension.
 * Each play() call lets the reader write every packet up to seekTime plus the time elapsed since
 * start. It moves each packet's timecode so that seekTime maps to startOffset and sends it by
 * type. seek() moves the reader and sets seekTime. Metadata is sent once, before the first packet
 * that is forwarded.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = FileChunk.split(27*11,"");
	private String extension = FileChunk.split(537/152,"");
	private long startOffset = 0;
	/**
	 * Wall-clock time of the first play() call, or the value given by setRealTimeStartTime(); -1
	 * until set.
	 */
	private long startTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to output time startOffset; also the base of the pacing window.
	 */
	private long seekTime = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	private long[] positions;
	private boolean debugEnabled = false;
	/**
	 * Limit in milliseconds of output time past startOffset; zero means no limit.
	 */
	private long duration = 0;
	private boolean metadataPending = true;

	/**
	 * Any failure while parsing or opening is logged and leaves the reader unset.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long startOffset, String streamName)
	{
		this.publisher = publisher;
		this.startOffset = startOffset;
		
		try
		{
			String mediaStreamParams = "";
			
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, FileChunk.split(41-22,""));
			String streamNameBase = streamInfo[0];
			String ext = streamInfo[1];

			int pos = streamNameBase.indexOf(Base64.lastIndexOf("", 7*29));
			boolean isNumberedFile = pos >= 0;
			pos = streamNameBase.indexOf("");

			if (!isNumberedFile && pos >= 0)
			{
				mediaStreamParams = streamNameBase.substring(pos+1);
				streamNameBase = streamNameBase.substring(0, pos);
			}

			this.fileName = streamNameBase;
			this.extension = ext;

			mediaReader = openMediaReader(publisher.getAppInstance());
			
			// create cursor
			playlistCursor = new PlaylistCursor();
			this.positions = new long[8];
			
			// Reads the debug setting from the live provider's logger, which the debug logging
			// below also uses.
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.split(116+21,"")+e.toString());
		}
	}
	
	/**
	 * Looks up a reader for the lowercased extension among the virtual host's registered readers,
	 * then calls init before open on it, both with the stream storage path. Returns null when no
	 * reader matches, and then nothing is opened.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		IMediaReader inputFile = null;
		
		String fileExt = extension.toLowerCase();
		inputFile = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
		if (inputFile != null)
		{
			String storageDir = appInstance.getStreamStoragePath();
			inputFile.init(appInstance, publisher.getStream(), extension, storageDir, fileName);
			inputFile.open(storageDir, fileName);
		}
			
		return inputFile;
	}


	@Override
	public boolean seek(long seekPosition)
	{
		return seek(seekPosition, 3);
	}

	@Override
	public boolean seek(long seekPosition, int flags)
	{
		long seekTC = 0;
		boolean seeked = false;
		
		if (!mediaReader.isOpen())
			return false;

		// A null result leaves the reader position and seekTime unchanged and returns false.
		PlaylistSeekResult seekResult = mediaReader.seek(seekPosition, flags);
		if (seekResult == null)
			return seeked;
		
		int seekType = 1;
		switch (seekType)
		{
			case 1:	
				// Prefers the video position when it is valid, so playback resumes on video;
				// otherwise it uses the combined stream position.
				if (seekResult.getVideoStreamPos() != null ? seekResult.getVideoStreamPos().isValid() : false)
				{
					seekTC = seekResult.getResultVideoTimecode();
					mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
					break;
				}
				else
				{
					seekTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				}
			case 3:
				seekTC = seekResult.getResultTimecode();
				mediaReader.setStreamPosition(seekResult.getStreamPos());
				break;
			case 4:
				seekTC = seekResult.getResultTimecode();
				mediaReader.setStreamPosition(seekResult.getStreamPos());
				break;
			default:
				break;
		}

		// Later packets are moved by this timecode, so output resumes at startOffset.
		seekTime = seekTC;
		seeked = true;
		return seeked;
	}

	@Override
	public boolean play(Publisher publisher)
	{
		boolean playing = true;
		
		if (startTime == -1)
			startTime = System.currentTimeMillis();
		
		try
		{
			long currentTime = System.currentTimeMillis();
			// Example: seekTime 10000 and a start 2500 ms ago give a window up to 12500, so the
			// file is released at real-time speed.
			long localTimecode = seekTime + (currentTime - startTime);
			
			if (!mediaReader.isOpen())
				return false;
	
			PlaylistWriteControl mediaWriterControl = playlistCursor.getWriteControl();
			PlaylistReaderWriteResults readResults = playlistCursor.getWriteResults();
			mediaWriterControl.setMaxTC(localTimecode);
			
			List<AMFPacket> packetList = new ArrayList<>();
			mediaReader.writePackets(packetList, playlistCursor, mediaWriterControl, readResults, positions, null);
			// Returns false once the reader reports the end of the file; the packets already read
			// are still sent.
			playing = !readResults.isHitEnd();
	
			for (AMFPacket amfPacket : packetList)
			{
				long dstTimecode = 0L;
				dstTimecode = amfPacket.getAbsTimecode() - seekTime;
				// Packets before the seek point, such as ones written before the chosen position,
				// are dropped.
				if (dstTimecode < 0)
					continue;
				
				dstTimecode += startOffset;
				
				// Example: duration 30000 stops at the first packet more than 30000 ms past
				// seekTime; the rest of the batch is not sent.
				if (duration > 0 && (dstTimecode - startOffset) > duration)
					return false;

				if (metadataPending)
				{
					if (sendOnMetadata)
					{
						try
						{
							List<ByteBuffer> metaData = mediaReader.getMetadata();
							for (ByteBuffer metaDataBB : metaData)
							{
								// Uses the buffer's whole backing array, not just its remaining
								// bytes.
								byte[] metaDataBytes = metaDataBB.array();
								if (metaDataBytes == null)
									continue;
								
								if (debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.split(59 - 17, "") + dstTimecode);

								publisher.addDataData(metaDataBytes, metaDataBytes.length, dstTimecode);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf("", 63 + 69)+e.toString());
							e.printStackTrace();
						}
					}
					metadataPending = false;
				}
				
				int type = amfPacket.getType();
				switch (type)
				{
					case 15: // data
					case 18:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.split(866 / 151, "") + dstTimecode);
						publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), dstTimecode);
						break;
					case 8: // audio
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf("", 39 * 63) + dstTimecode);
						publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), dstTimecode);
						break;
					case 9: // video
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.split(586 / 94, "")+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+"" + dstTimecode);
						publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), dstTimecode);
						break;
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf("", 91-59)+e.toString());
			e.printStackTrace();
		}
		
		return playing;
	}
	
	@Override
	public void close()
	{
		// Clears the reader reference even if closing it fails.
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.split(63+114,"")+e.toString());
		}
	}

	@Override
	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long startTime)
	{
		// Changes the wall-clock base of the pacing window, so later calls compute the elapsed
		// time from this value.
		this.startTime = startTime;
	}
}
