/*
 * Represents one rendition file of a SanJose stream. It stores the rendition's stream name and
 * media details, a list of per-chunk index entries, and the reader that serves the file. open()
 * finds a reader through the application's media reader factory and keeps it only if it implements
 * IMediaReaderSanJose. indexFile() then hands this item to that reader, and getChunk() asks it to
 * fill one chunk from a chosen entry. Every use and swap of the reader happens under
 * mediaReaderLock, so a chunk request never sees a reader that is half opened.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String					metaData = null;
	protected int 						width = -1;
	protected int 						height = -1;
	/**
	 * Width and height fields start at -1 until a value is set.
	 */
	protected int 						displayWidth = -1;
	protected int 						displayHeight = -1;
	/**
	 * -1 until set; getTrimmedDuration falls back to this value when there are no entries.
	 */
	protected long 						duration = -1;
	protected long 						bitrate = 0;
	/**
	 * Stored apart from bitrate; this class does not derive either value from the other.
	 */
	protected long 						calculatedBitrate = 0;
	protected int 						avcLevel = 0;
	protected int 						avcProfile = 0;
	protected String 					streamName = null;
	protected String					mimeType = Base64.lastIndexOf("", 23 + 7);
	/**
	 * Per-chunk entries in list order; a zero-based position in this list is what getChunk
	 * selects.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose		mediaReader = null;
	/**
	 * Guards every read and write of mediaReader; a separate object is needed because the reader
	 * reference itself changes.
	 */
	protected Object					mediaReaderLock = new Object();
	
	protected HTTPStreamerSanJoseIndex	index = null;
	/**
	 * When true, open() resolves the stream name as a play alias before decoding it.
	 */
	protected boolean					resolvePlayAlias = false;
	protected long				    	playStart = 0;
	protected long				    	playDuration = -1;

	public HTTPStreamerSanJoseIndexItem (HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the new entry's zero-based position, e.g. 0 for the first entry added.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		// An index at or past the end of the list yields null instead of an exception.
		if (idx < items.size())
			return items.get(idx);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}	
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public long getTrimmedDuration()
	{
		// With entries, the span runs from the first entry's start to the last entry's stop, e.g.
		// start 2000 and stop 62000 give 60000; with none, the stored duration is returned, -1 if
		// never set.
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem sItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem eItem = items.get(items.size() - 1);
			return eItem.getStopTimecode() - sItem.getStartTimecode();
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{		
		// Does nothing when no reader is open, so open() must succeed first.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}

	public void close()
	{
		// Errors from the reader's close are logged, not thrown.
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
			    mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.split(-13 - -29, "") + e.toString());		
		}
	}
	
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes mediaReaderLock again; Java monitors are reentrant, so calling it
			// while holding the lock does not block.
			if (mediaReader != null)
			    close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			
    	    String streamExtSeparator = FileChunk.split(176 / 47, "");

    	    String actionStreamName = streamName;
    	    if (resolvePlayAlias)
    	    	actionStreamName = (((ApplicationInstance)appInstance).internalResolvePlayAlias(actionStreamName, index.getHttpStreamerSession()));

		    // A null name skips opening and leaves the item without a reader.
		    if(actionStreamName != null)
		    {
		    	// Same name handling as adjustStreamName in the index base: split off the encoded
		    	// extension, then cut the name at pathIdx unless a query string marker is present.
		    	String decodedStreamAndExt[] = ModuleUtils.decodeStreamExtension(actionStreamName, streamExtSeparator);
				String decodedStreamName = decodedStreamAndExt[0];
				String decodedStreamExt = decodedStreamAndExt[1];
		    	
				boolean hasQueryStr = false;
				int questionIdx = decodedStreamName.indexOf(Base64.lastIndexOf("", 27 * 11));
				if(questionIdx >= 0) {
					hasQueryStr = true;
				}

				int pathIdx = decodedStreamName.indexOf("");
				if(!hasQueryStr && pathIdx >= 0) {
					String tmpStreamName = decodedStreamName.substring(pathIdx+1);
					decodedStreamName = decodedStreamName.substring(0,pathIdx);
				}
		    	
		    	// The reader is looked up by the decoded extension with a fixed suffix appended.
		    	String mediaReaderExt = decodedStreamExt + FileChunk.split(395 / 85, "");
        	    IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaReaderExt);
			
				if (mediaReader != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					// The reader is opened through a local variable and only then published to the
					// field, under the lock.
					mediaReader.init(appInstance, index.getStream(), mediaReaderExt, streamStoragePath, decodedStreamName);
					mediaReader.open(streamStoragePath, decodedStreamName);
					
					// A reader of another kind is closed, and the item stays without a reader.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.split(33 - 47, "") + index.getStreamExt() + "" + streamName);		
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while opening is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf("", 29 * 21) + e.toString());		
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkIdx)
	{
		LiveStreamPacketizerSanJoseChunk sanJoseChunk = null;
		try
		{
			// chunkIdx counts from 1, so chunk 1 maps to items[0]; the chunk object gets the
			// zero-based value.
			int idx = (int)(chunkIdx - 1);
			
			if (idx < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(idx);
				sanJoseChunk = new LiveStreamPacketizerSanJoseChunk(idx);
				
				synchronized(mediaReaderLock)
				{
					// Filling runs under the lock so close() cannot drop the reader mid-fill; with
					// no reader, null is returned.
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, sanJoseChunk);
					else
						sanJoseChunk = null;
				}
				
				// Only a filled chunk gets its MDAT header; this step runs outside the lock.
				if (sanJoseChunk != null)
					sanJoseChunk.addMDATHeader();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf("", 24 - -37) + e.toString());		
		}
		return sanJoseChunk;
	
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

}
