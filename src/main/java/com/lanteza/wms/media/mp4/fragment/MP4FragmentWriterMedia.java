package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * What MP4FragmentWriter writes for one track: the samples of a fragment with their timing, the track's
 * description for the initialization segment (ISO/IEC 14496-12 moov/trak boxes) and the Smooth Streaming extras.
 * Times are in the track's timescale; sample timecodes are multiplied by timescaleAdjust.
 */
public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
	public long startTimecode = 0;
	public long lastTimecode = 0;
	public long duration = 0;
	public long timescaleAdjust = 1;
	public int sequenceNumber = 1;
	public int tfhdDefaultSampleFlags = -1;
	public int trunFlags = 0;
	public boolean writeUUID = true;
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	public PlayReadySampleData playReadySampleData = null;

	public String majorBrand = "iso6";
	public int majorBrandVersion = 1;
	public String[] compatibleBrands = {"isom", "iso6", "dash"};
	public long createTime = 0;
	public long timescale = 1000;
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String componentName = "";
	public int mediaSize = 0;
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;

	public int trackId = 1;
	public int trackType = 9;
	public int trackCodec = 7;
	public long trackTimescale = 1000;
	public long trackDuration = 0;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 44100;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
}
