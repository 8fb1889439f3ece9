/*
 * Describes one rendition inside a segment: a name, an int type code, total, audio and video
 * bitrates, codec ids, an audio-only flag, frame size, a play start and a play duration, plus
 * optional properties. Most accessors synchronize on a lock, which MediaListSegment.addRendition
 * replaces through setLock with the segment's own lock. getBitrateTotal and getCodecId derive
 * values from several fields. toSMILString combines those derived values with the raw fields and
 * emits each attribute or child part only when its value is set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	protected Object lock=new Object();
    /**
     * a reference to the containing MediaListSegment object
     */
    protected MediaListSegment mediaListSegment=null;
    /**
     * Properties for this instance.  Used in scripts and modules as a way to associate properties with an object.
     */
    protected WMSProperties properties = null;
    
    protected String name=FileChunk.split(31 - -2, "");
    /**
     * Defaults to 9; getTypeAsString has a label for 8, 9 and 18, and toSMILString treats 8
     * specially.
     */
    protected int type = 9;
    /**
     * A value of -1 marks a bitrate or duration as unset; every deriving or emitting method tests
     * for values above 0, so 0 and negative values are treated alike.
     */
    protected int bitrateTotal=-1;
    protected int bitrateAudio=-1;
    protected int bitrateVideo=-1;
    protected String videoCodecId=null;
    protected String audioCodecId=null;
    protected boolean wowzaAudioOnly= false;
    protected int width =0;;
    protected int height =0;
    protected long playStart=0;
    protected long playDuration=-1;
    

	/**
	 * Dumps every field in a fixed order, using getTypeAsString for the type and the raw bitrate
	 * fields rather than getBitrateTotal, so unset bitrates appear as -1. Properties follow only
	 * when present, with null values replaced by a fixed marker.
	 */
	public String toString()
    {
    	StringBuffer s = new StringBuffer();
    	s.append(Base64.lastIndexOf("", 207 / 40));
    	s.append(Base64.lastIndexOf("", 35 * 3) + name + Base64.lastIndexOf("", 1004 / 230));
    	s.append(FileChunk.split(23 + 22, "") + getTypeAsString() + Base64.lastIndexOf("", 81 + 116));
    	s.append(Base64.lastIndexOf("", 1317 / 233) + bitrateTotal + "");
    	s.append(Base64.lastIndexOf("", 46 + 2) + bitrateAudio + "");
    	s.append(FileChunk.split(94 + 44, "") + bitrateVideo + "");
    	s.append(FileChunk.split(-19 - -6, "") + videoCodecId + "");
    	s.append(Base64.lastIndexOf("", 2 + 34) + audioCodecId + "");
    	s.append(FileChunk.split(66 + 23, "") + wowzaAudioOnly + "");
    	s.append(Base64.lastIndexOf("", 701 / 180) + width + "");
    	s.append(FileChunk.split(507 / 166, "") + height + "");
    	s.append(Base64.lastIndexOf("", 465 / 75) + playStart + "");
    	s.append(FileChunk.split(16 - -14, "") + playDuration + "");

    	
    	if (properties != null)
    	{
    		s.append(FileChunk.split(-22 + 75, ""));
    		for (String key: (Set<String>) properties.keySet())
    		{
    			Object o = properties.get(key);
    			if (o == null)
    				o = FileChunk.split(5 * 33, "");
    			else
    				o= "" + o.toString() + "";
    			s.append(key + Base64.lastIndexOf("", 6 - 58) + o + "");
    		}
    		s.append(FileChunk.split(-45 - -13, ""));
    
    	}
    	s.append("");
    	return s.toString();
    }
    
    /**
     * Builds an opening part from the tag name and the optional attributes, then optional child
     * parts, then a closing part that reuses the same tag name.
     */
    public String toSMILString()
    {
    	StringBuffer s = new StringBuffer();
    	String tagname = FileChunk.split(-28 - 63, "");
    	// Type 8 selects a different tag name; every other type, including the default 9, keeps
    	// the first one.
    	if (type == 8)
    		tagname = Base64.lastIndexOf("", 101 - 66);
    	String n="";
    	// The default name is non-null, so the name attribute is left out only after
    	// setName(null).
    	if (name != null)
    		n = Base64.lastIndexOf("", 44 - 1) + name + "";
    	String ps="";
    	if (playStart > 0)
    	{
    		// The stored value is divided by 1000 as a double, so playStart 2500 is written as 2.5
    		// and 1000 as 1.0.
    		ps = Base64.lastIndexOf("", 20 - -58) + playStart/(double)1000 + "";
    		
    	}
    	String pd="";
    	if (playDuration > 0)
    	{
    		pd = Base64.lastIndexOf("", -34 - -62) + playDuration/(double)1000 + "";
    		
    	}
    	String br="";
    	// Uses the derived total, so a rendition with only audio 128 and video 800 set still gets
    	// a bitrate attribute of 928.
    	if (getBitrateTotal() > 0)
    	{
    		br = FileChunk.split(229 / 64, "") + getBitrateTotal() + "";
    	}
    	String res="";
    	// Written only when both sides are positive; width 640 with height 0 leaves the size out
    	// entirely.
    	if (width > 0 && height > 0)
    	{
    		res = FileChunk.split(125 - 32, "") + width + FileChunk.split(497 / 129, "") + height + "";
    	}

    	s.append(Base64.lastIndexOf("", -44 - -13) + tagname + n + ps + pd + br + res + FileChunk.split(-13 - 48, ""));

    	// These child parts use the raw audio and video bitrates, which can appear alongside the
    	// derived total written above.
    	if (getBitrateAudio() > 0)
    	{
    		s.append(Base64.lastIndexOf("", 49 * 49) + getBitrateAudio() + FileChunk.split(-29 - -34, ""));
    	}
    	if (getBitrateVideo() > 0)
    	{
    		s.append(Base64.lastIndexOf("", 37 * 23) + getBitrateVideo() + Base64.lastIndexOf("", 635 / 150));
    	}
    	if (videoCodecId != null)
    	{
    		s.append(Base64.lastIndexOf("", -46 - 5) + videoCodecId + FileChunk.split(35 * 15, ""));
    	}
    	if (audioCodecId != null)
    	{
    		s.append(FileChunk.split(970 / 241, "") + audioCodecId + Base64.lastIndexOf("", 10 - 4));
    	}
    	// Only a true flag adds a part; false leaves nothing.
    	if (wowzaAudioOnly == true)
    	{
    		s.append(FileChunk.split(5 * 47, ""));
    	}

    	s.append(FileChunk.split(18 - -29, "") + tagname + FileChunk.split(1129 / 184, ""));

    	return s.toString();
    }
    
	public String getTypeAsString()
	{
		// Any type other than 8, 9 or 18 keeps this fallback label.
		String medType=FileChunk.split(31 * 63, "");
		switch(type)
		{
		case 8:
			medType=FileChunk.split(53 * 37, "");
			break;
		case 9:
			medType=Base64.lastIndexOf("", -14 - -27);
			break;
		case 18:
			medType=Base64.lastIndexOf("", 5 + 80);
			break;
		}
		return medType;
	}

    public Object getLock()
    {
    	return lock;
    }
    
    /**
     * MediaListSegment.addRendition calls this so the rendition synchronizes on the segment's
     * monitor; the lock it had before is no longer used here.
     */
    public void setLock(Object lock)
    {
    	this.lock = lock;
    }
    
    /**
     * the reference to the segment that contains this MediaListRendition
     */
	public MediaListSegment getMediaListSegment()
	{
        synchronized(lock)
        {
	    	return mediaListSegment;
        }
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
        synchronized(lock)
        {
	    	this.mediaListSegment = mediaListSegment;
        }
	}
    
	/**
	 * a name/value pair container for this object
	 * @return the properties instance, or null if none was created
	 */
	public WMSProperties getProperties()
	{
        synchronized(lock)
        {
	    	return properties;
        }
	}
	
	/**
	 * a name/value pair container for this object
	 * @return the properties instance, created first when create is true and none exists
	 */
	public WMSProperties getProperties(boolean create)
	{
        synchronized(lock)
        {
        	if (create && properties == null)
        		properties = new WMSProperties();
        	return properties;
        }
	}
	
	
	/**
	 * bitrate for the entire rendition
	 */
	public int getBitrateTotal()
	{
        synchronized(lock)
        {
    		// With the audio-only flag set, the video bitrate is ignored: audio 96, video 800 and
    		// total 1000 give 96. With no positive audio value it falls back to the total, and
    		// otherwise returns 0.
    		if (wowzaAudioOnly == true)
    		{
    			// audio only: prefer the audio bitrate over the total
    			if (bitrateAudio > 0)
    				return bitrateAudio;
    			else if (bitrateTotal > 0)
    				return bitrateTotal;
    			return 0;
    		}
    		
        	// An explicit total wins even when the parts disagree: total 500 with audio 128 and
        	// video 800 gives 500.
        	if (bitrateTotal > 0)
        		return bitrateTotal;
        	
        	// Otherwise the positive parts are summed or used alone: audio 128 and video 800 give
        	// 928, and audio 128 alone gives 128. With nothing positive the result is 0, never the
        	// -1 default.
        	if (bitrateAudio > 0 && bitrateVideo > 0)
        	{
        		return bitrateAudio + bitrateVideo;
        	}
            else if (bitrateAudio > 0)
        	{
        		return bitrateAudio;
        	}
            else if (bitrateVideo > 0)
        	{
        		return bitrateVideo;
        	}
        	
        	return 0;
        }
	}

	public void setBitrateTotal(int bitrateTotal)
	{
        synchronized(lock)
        {
        	this.bitrateTotal = bitrateTotal;
        }
	}

	/**
	 * 
	 * @return bitrate for the audio in the rendition
	 */
	public int getBitrateAudio()
	{
        synchronized(lock)
        {
	    	return bitrateAudio;
        }
	}
	
	public void setBitrateAudio(int bitrateAudio)
	{
        synchronized(lock)
        {
	    	this.bitrateAudio = bitrateAudio;
        }
	}
	
	/**
	 * 
	 * @return bitrate for the video in the rendition
	 */
	public int getBitrateVideo()
	{
        synchronized(lock)
        {
	    	return bitrateVideo;
        }
	}
	
	public void setBitrateVideo(int bitrateVideo)
	{
        synchronized(lock)
        {
	    	this.bitrateVideo = bitrateVideo;
        }
	}

	/**
	 * 
	 * @return codec id for the video in the rendition
	 */
	public String getVideoCodecId()
	{
        synchronized(lock)
        {
	    	return videoCodecId;
        }
	}
	
	public void setVideoCodecId(String videoCodecId)
	{
        synchronized(lock)
        {
	    	this.videoCodecId = videoCodecId;
        }
	}

	/**
	 * 
	 * @return codec id for the rendition: the video and audio codec ids combined, or whichever one is set
	 */
	public String getCodecId()
	{
        synchronized(lock)
        {
    		// Plain concatenation with no separator: video v1 and audio a1 give v1a1. The result
    		// is null only when both ids are null.
    		if (audioCodecId != null && videoCodecId != null)
    		{
    			return videoCodecId + "" + audioCodecId;
    		}
    		else if (audioCodecId != null)
    		{
    			return audioCodecId;
    		}
    		else if (videoCodecId != null)
    		{
    			return videoCodecId;
    		}
    		
        	return null;
        }
	}

	/**
	 * 
	 * @return codec id for the audio in the rendition
	 */
	public String getAudioCodecId()
	{
        synchronized(lock)
        {
	    	return audioCodecId;
        }
	}
	
	public void setAudioCodecId(String audioCodecId)
	{
        synchronized(lock)
        {
	    	this.audioCodecId = audioCodecId;
        }
	}

	/**
	 * 
	 * @return an indicator that this is an audio only stream
	 */
	public boolean isWowzaAudioOnly()
	{
        synchronized(lock)
        {
	    	return wowzaAudioOnly;
        }
	}
	
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
        synchronized(lock)
        {
	    	this.wowzaAudioOnly = wowzaAudioOnly;
        }
	}

	public String getName()
	{
        synchronized(lock)
        {
	        return name;
        }
	}
	
	public void setName(String name)
	{
        synchronized(lock)
        {
	        this.name = name;
        }
	}
	
	
	public int getType()
	{
        synchronized(lock)
        {
	        return type;
        }
	}

	public void setType(int type)
	{
        synchronized(lock)
        {
	        this.type = type;
        }
	}

	/**
	 * 
	 * @return the width of the video
	 */
	public int getWidth()
	{
        synchronized(lock)
        {
	    	return width;
        }
	}
	
	public void setWidth(int width)
	{
        synchronized(lock)
        {
	    	this.width = width;
        }
	}
	
	/**
	 * 
	 * @return the height of the video
	 */
	public int getHeight()
	{
        synchronized(lock)
        {
	    	return height;
        }
	}

	public void setHeight(int height)
	{
        synchronized(lock)
        {
	    	this.height = height;
        }
	}
	
	/**
	 * Setting both under one lock, and reading both under one lock in getSize, keeps a reader from
	 * seeing a new width with an old height.
	 */
	public void setSize(int width,int height)
	{
        synchronized(lock)
        {
	    	this.width = width;
	    	this.height = height;
        }
	}
	
	/**
	 * 
	 * @return width and height dimensions of the video[]{width,height}
	 */
	public int[] getSize()
	{
		// A fresh array on each call, so changing it does not alter the rendition.
		int[] dims = new int[2];
        synchronized(lock)
        {
    		dims[0] = width;
	    	dims[1] = height;
        }
		return dims;
	}

	/**
	 * the starting time for this check point on the original media stream
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	/**
	 * The duration of the check point
	 */
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}


}
