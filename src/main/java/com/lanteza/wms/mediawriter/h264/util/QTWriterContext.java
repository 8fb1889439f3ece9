/*
 * Holds the state every track shares while one movie file is written: the file brands, a movie
 * timescale (90000 by default), a creation time in seconds since 1904, the tracks keyed by type,
 * and the offsets and durations used when appending to an existing file. Tracks call addPacket as
 * they buffer samples. Once elapsed movie time reaches flushInterval, each track writes its
 * buffered samples as one chunk. A final flush(out) closes the tracks' sample tables, after which
 * getDuration reports the longest track.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{

	/**
	 * 2^32, one past the largest value an unsigned 32-bit field can hold.
	 */
	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * Every caller of getWorkBuffer gets this one 64-byte array, so its contents last only until
	 * the next caller writes to it.
	 */
	private byte workBuffer[] = new byte[64];
	private String majorBrand = Base64.lastIndexOf("", 17*25);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = new String[] { 
			FileChunk.split(25*27, ""),
			FileChunk.split(579/162, ""),
			Base64.lastIndexOf("", 15+117)
	};
	private Map<Integer,QTWriterContextTrack> trackByType = new HashMap<Integer,QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Positions come back in last-in-first-out order; each popStartLoc must match an earlier push,
	 * and popping an empty stack throws EmptyStackException.
	 */
	private Stack<Long> startLocs = new Stack<Long>();
	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1;
	
	private long flushBaseTime = -1;
	/**
	 * Copied from the timescale at construction, so 90000 units, one second at the default scale;
	 * a later setTimescale does not change it.
	 */
	private long flushInterval = timescale;
	private RandomAccessFile tmpOut = null;
	
	private boolean appending = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		// Example: a clock reading of 0 ms gives 0 + 2082844800 = 2082844800 seconds.
		time = new Date().getTime();
		// number of seconds between the QT epoch (1904) and the Unix epoch (1970)
		time = (int)(time / 1000) + 2082844800L;
	}
	
	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean append)
	{
		this.appending = append;
	}
	
	public boolean isAppend()
	{
		return appending;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		// A second track of an existing type replaces the first in the map that flush, getDuration
		// and getNextTrackId use, while both stay in the list getTracks copies.
		Integer trackType = new Integer(track.getTrackType());
		trackByType.put(trackType, track);
		tracks.add(track);		
	}

	/**
	 * Creates and registers a track the first time a type is asked for, so getVideoTrack and the
	 * other getters never return null.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer intObj = new Integer(trackType);
		QTWriterContextTrack track = trackByType.get(intObj);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			trackByType.put(intObj, track);
			tracks.add(track);
		}
		return track;
	}
	
	/**
	 * The first call only records the base time. With base 0 and the default interval, packets at
	 * 45000 and 89999 stay buffered, and the one at 90000 flushes every track and becomes the new
	 * base.
	 */
	public void addPacket(RandomAccessFile out, long currentPos, long currentTime)
	{
		if (flushBaseTime < 0)
		{
			flushBaseTime = currentTime;
		}
		if (currentTime - flushBaseTime >= flushInterval)
		{
			flush(out, false);			
			flushBaseTime = currentTime;
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}
	
	/**
	 * Each track writes its own buffered packets as one contiguous chunk, in the map's iteration
	 * order; with end true each also closes its sample tables.
	 */
	public void flush(RandomAccessFile out, boolean end)
	{
		Collection<QTWriterContextTrack> trackList = trackByType.values();
		for (QTWriterContextTrack track: trackList)
			track.flush(out, end);		
	}
	
	public void pushStartLoc(long loc)
	{
		startLocs.push(loc);
	}

	public long popStartLoc()
	{
		return startLocs.pop().longValue();
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Each track converts its own duration to the movie timescale before the comparison; with no
	 * tracks the result is 0.
	 */
	public long getDuration()
	{
		long maxDuration = 0;
		Collection<QTWriterContextTrack> trackList = this.trackByType.values();
		for (QTWriterContextTrack track: trackList)
		{
			long trackDuration = track.getDuration(this.timescale);
			if (trackDuration > maxDuration)
				maxDuration = trackDuration;
		}
		
		return maxDuration;
	}

	/**
	 * Counts track types in the map, so with video and audio registered it returns 3.
	 */
	public int getNextTrackId()
	{
		return trackByType.size() + 1;
	}


	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		return this.moovAppendOffset != -1 && this.mdatAppendOffset != -1; 
	}

	public boolean isMoovAboveMDat()
	{
		return this.moovAppendOffset != -1 && this.mdatAppendOffset != -1 && this.moovAppendOffset < this.mdatAppendOffset; 
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	/**
	 * Example: 180000 units at timescale 90000 give 2000 ms; a zero timescale returns 0 instead of
	 * dividing.
	 */
	public long getAppendDurationMillis()
	{
		if (this.timescale != 0)
			return appendDuration * 1000 / this.timescale;
		return 0;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;		
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}
	
	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}


}
