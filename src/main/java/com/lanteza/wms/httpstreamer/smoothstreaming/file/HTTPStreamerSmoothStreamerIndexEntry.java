/*
 * Describes one track source of a Smooth Streaming index: a stream name, an extension and a
 * bitrate label, plus bitrate numbers, play window, media info and fragment maps that indexers
 * fill in. A caller first calls open, which builds a disconnected media stream and a Smooth
 * Streaming media reader for it. The getAudioFragment and getVideoFragment methods then pull
 * fragments by offset until close releases the reader. The two reader references are shared across
 * threads and are only read or replaced while holding mediaReaderLock. isOpen reports whether a
 * reader is currently published.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Starts at 9, the same type code that the playlist indexer's video pass accepts; indexers
	 * overwrite it through setEntryType.
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, so open, close, isOpen and the fragment getters see the
	 * pair change together.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	
	protected PlayReadyMediaInfo playReadyMediaInfo = null;

	protected boolean isPlayReadyDecrypt = false;

	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	/**
	 * -1 until an indexer sets a duration through setPlayDuration.
	 */
	protected long playDuration = -1;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		super();
				
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Two entries name the same file when both stream name and extension match; bitrate and track
	 * flags are ignored. An entry with a null name or extension never matches anything.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry newEntry)
	{
		if (this.streamName == null)
			return false;
		
		if (this.streamExt == null)
			return false;
	
		return this.streamName.equals(newEntry.streamName) && this.streamExt.equals(newEntry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}
	
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * An exception from the reader's own close is swallowed, so both references are still cleared
	 * and isOpen returns false afterwards. The outer catch only logs.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				
				baseReader = null;
				mediaReader = null;
			}	
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(
        			FileChunk.split(97 - 18, "") + e.toString());
			e.printStackTrace();
		}		
	}

	public boolean isOpen()
	{
		boolean isOpen = false;
		
		synchronized(mediaReaderLock)
		{
			isOpen = mediaReader != null;
		}
		
		return isOpen;
	}
	
	/**
	 * The reader type is the entry's extension plus a fixed suffix, and it is looked up through
	 * MediaReaderFactory. A reader that is not an IMediaReaderSmoothStreamer is dropped. The
	 * reader is configured, opened and bound to this entry through local variables, and it is
	 * stored in the fields under the lock only after all of that succeeds. Concurrent getters
	 * therefore never reach a half-set-up reader. Exceptions are logged and not rethrown.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothSMMajorVersion, int smoothSMMinorVersion)
	{
    	try
    	{
        	String streamName = this.getStreamName();
        	String streamExt = this.getStreamExt();
	
		    MediaStreamMap streamMap = appInstance.getStreams();
		        	
		    // Each open builds a new disconnected stream carrying this session, so the reader is
		    // tied to that session's context.
		    this.stream = new MediaStreamDisconnected();
		    this.stream.init(streamMap, 0, new WMSProperties());
		    this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		    this.stream.setHTTPStreamerSession(httpStreamerSession);
		
		    String readerType = this.streamExt + FileChunk.split(21 + 113, "");
		    
		    IMediaReader baseReader = null;
		    IMediaReaderSmoothStreamer mediaReader = null;
		    
	    	baseReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), readerType);	    	
		    if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
		    {
		    	String contentPath = appInstance.getStreamStoragePath();
		    	mediaReader = (IMediaReaderSmoothStreamer)baseReader;
		    	
		    	// The track flags and the manifest version must be set before init and open,
		    	// because they configure the reader that those calls prepare.
		    	mediaReader.setSmoothVideo(isVideo);
		    	mediaReader.setSmoothAudio(isAudio);
		    	mediaReader.setSmoothStreamingMediaMajorVersion(smoothSMMajorVersion);
		    	mediaReader.setSmoothStreamingMediaMinorVersion(smoothSMMinorVersion);
		    	mediaReader.setHttpStreamerSession(httpStreamerSession);
		    	
		    	mediaReader.init(appInstance, this.stream, readerType, contentPath, streamName);
		    	mediaReader.open(contentPath, streamName);
		    	mediaReader.indexEntry(this);
		    	
				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
			    	this.mediaReader = mediaReader;
				}
		    }

	
		
			// If no reader was published, both track flags are cleared, so indexers see an entry
			// with neither audio nor video. This check runs only when no exception was thrown
			// above.
			boolean noReader = false;
			
			synchronized(mediaReaderLock)
			{
				noReader = this.mediaReader == null;
			}
			
			if (noReader)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
	    }
	    catch (Exception e)
	    {
    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(
        			Base64.lastIndexOf("", 469 / 140) + e.toString());
			e.printStackTrace();
	    }
	}
	
	/**
	 * Returns a new list holding only the first fragment, with the same buffer and offset but a
	 * length 8 bytes shorter. For example, offset 20 and length 100 become offset 20 and length
	 * 92. Any further fragments are not copied. An empty input, or a first fragment of 8 bytes or
	 * less, gives an empty list.
	 */
	private final PacketFragmentList stripHeader(PacketFragmentList packetFragmentList)
	{
		PacketFragmentList packetFragmentListRet = new PacketFragmentList();

		List<IPacketFragment> packetFragments =  packetFragmentList.getFragments();
		if (packetFragments.size() > 0)
		{
			IPacketFragment packetFragment =  packetFragments.get(0);
			if (packetFragment.getLen() > 8)
			{
				packetFragmentListRet.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()-8));
			}
		}
		
		return packetFragmentListRet;
	}

	/**
	 * Returns null when the entry is not open or the reader returns nothing. The reader call runs
	 * under the lock so close cannot clear the reader in the middle of it. Header stripping
	 * happens after the lock is released.
	 */
	public PacketFragmentList getAudioFragment(long offset, boolean stripHeader)
	{
		PacketFragmentList fragment = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragment = mediaReader.getAudioFragment(this, offset);
		}
		
		if (fragment != null && stripHeader)
			fragment = stripHeader(fragment);
		
		return fragment;
	}
	
	/**
	 * Works the same way as getAudioFragment, asking the reader for the video fragment at this
	 * offset.
	 */
	public PacketFragmentList getVideoFragment(long offset, boolean stripHeader)
	{
		PacketFragmentList fragment = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragment = mediaReader.getVideoFragment(this, offset);
		}
		
		if (fragment != null && stripHeader)
			fragment = stripHeader(fragment);
		
		return fragment;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so the getter returns either null or a non-empty bitrate.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length()==0)
			playlistBitrate = null;
		
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}
	
	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
}
