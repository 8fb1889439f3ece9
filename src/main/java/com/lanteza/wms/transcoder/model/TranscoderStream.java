/*
 * Holds the configuration for one transcoded stream: a single source, a map of named destinations,
 * and a set of name groups. The destinations map is guarded by synchronizing on the map itself,
 * and every method here that touches it takes that lock. getDestinationNames and getDestinations
 * return snapshot copies, so callers can iterate without holding the lock. The four count methods
 * walk all destinations and sort each audio or video track by its isPassThrough result. init and
 * shutdown only forward to the name groups, and close does nothing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	/**
	 * Each placeholder wraps its name constant in ${...}; for example, STREAMNAME_PLACEHOLDER is
	 * ${SourceStreamName}.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * A destination's codec value is compared against these sentinels by
	 * TranscoderStreamDestination's isVideoPassThru, isVideoDisable, isAudioPassThru and
	 * isAudioDisable checks.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * This is an alias with the same value as DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC (1), so
	 * either name selects the same mode.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Each value packs four ASCII characters, with the first character in the lowest byte.
	 */
	public static final int FOURCC_YV12 = 0x32315659; // planar YUV 4:2:0
	public static final int FOURCC_I420 = 0x30323449; // planar YUV 4:2:0
	public static final int FOURCC_NV12 = 0x3231564e;
	public static final int FOURCC_ARGB = 0x42475241; // RGB int
	public static final int FOURCC_BGRA = 0x41524742; // RGB int
	public static final int FOURCC_VUYA = 0x41595556; // YUV 4:4:4 WITH 8-BIT ALPHA CHANNEL

	private TranscoderStreamSource source = new TranscoderStreamSource();

	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	/**
	 * The transcoderStream argument is passed on to the name groups unchanged; nothing else is set
	 * up here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}

	public boolean isEmpty()
	{
		return (destinations.size() <= 0);
	}

	/**
	 * This method is intentionally empty; the name groups are released only in shutdown.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{

	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * A destination with no audio track is counted neither here nor in getCountOfTrueAudioEncodes,
	 * so the two counts together can be less than the number of destinations.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int ptaCnt = 0;
		// The lock is held across the whole iteration because a concurrent putDestination or
		// removeDestination would otherwise break the HashMap iteration.
		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio destAudio = dest.getAudio();
				if (destAudio != null && destAudio.isPassThrough())
					ptaCnt++;
			}
		}
		return ptaCnt;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int ptaCnt = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio destAudio = dest.getAudio();
				if (destAudio != null && !destAudio.isPassThrough())
					ptaCnt++;
			}
		}
		return ptaCnt;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int ptaCnt = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo destVideo = dest.getVideo();
				if (destVideo != null && destVideo.isPassThrough())
					ptaCnt++;
			}
		}
		return ptaCnt;
	}

	/**
	 * A destination with no video track is skipped, just as in getCountOfPassThroughVideoEncodes.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int ptaCnt = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo destVideo = dest.getVideo();
				if (destVideo != null && !destVideo.isPassThrough())
					ptaCnt++;
			}
		}
		return ptaCnt;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * A second put with an existing name silently replaces the earlier destination.
	 */
	public void putDestination(String name, TranscoderStreamDestination obj)
	{
		synchronized (destinations)
		{
			destinations.put(name, obj);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}
	}

	/**
	 * The copy is taken under the lock, so later adds or removes are not reflected in the returned
	 * set.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> copy = new HashSet<String>();
		synchronized (destinations)
		{
			copy.addAll(destinations.keySet());
		}
		return copy;
	}

	/**
	 * The list order follows HashMap iteration and is unspecified.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> copy = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			copy.addAll(destinations.values());
		}
		return copy;
	}

	/**
	 * Iterates over the getDestinations snapshot, so the map lock is not held while each
	 * destination's toString runs.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", 795 / 163));
		sb.append(FileChunk.split(11 + 84, "") + source.toString() + FileChunk.split(66 - 36, "<3 "));
		sb.append(FileChunk.split(1577 / 247, "bb{}cemyg`~,"));
		int icnt = 0;
		for (TranscoderStreamDestination destination : getDestinations())
		{
			// The separator goes only between entries: none before the first, and one before each
			// later destination.
			if (icnt > 0)
				sb.append(FileChunk.split(11 - -5, "<1"));
			sb.append(destination.toString());
			icnt++;
		}
		sb.append("}");

		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
