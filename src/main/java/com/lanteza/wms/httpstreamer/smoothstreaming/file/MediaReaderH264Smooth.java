/*
 * Serves Smooth Streaming fragments from an MP4 file opened by the base reader. indexEntry runs
 * under the shared lock: it cuts the video track at key frames and the audio track into runs of
 * about two seconds, keys each fragment by its start in 100ns ticks, and fills the entry's media
 * info. getVideoFragment and getAudioFragment look up a fragment by its exact start, read its
 * samples through the shared cursor and file stream, optionally decrypt them, and return a moof
 * and mdat header followed by the sample bytes. The setters and indexEntry must run before
 * fragments are requested, because toAnnexB needs the codec config parts saved while indexing
 * video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The VOD Smooth Streaming reader of MP4 files: indexes a track into fragments (video: key frame to key frame;
 * audio: about two seconds) and writes a fragment as moof + mdat (PIFF / ISO/IEC 14496-12 movie fragments),
 * times in 100ns units.
 */
public class MediaReaderH264Smooth extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Ticks per second of Smooth Streaming times, so one tick is 100ns.
	 */
	public static final long SMOOTHTIMESCALE = 10000000L;
	/**
	 * Target audio fragment length in milliseconds; a fragment closes at the first sample that
	 * lies at least this far past its start.
	 */
	public static final long AUDIOFRAGMENTDURATION = 2000;

	private boolean smoothVideo = false;
	private boolean smoothAudio = false;
	/**
	 * Below 2, writeFragment rewrites video samples as Annex B NAL units.
	 */
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 1;
	private IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Set while indexing video and read by toAnnexB; stays null if the track has no usable avcC.
	 */
	private H264CodecConfigParts h264CodecConfigParts = null;
	/**
	 * Copied from the entry on each indexEntry call. When true, samples are decrypted here and no
	 * PlayReady sample data is written.
	 */
	private boolean playReadyDecrypt = false;

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized(lock)
		{
			try
			{
				playReadyDecrypt = entry.isPlayReadyDecrypt();
				entry.setPlayReadyMediaInfo(getPlayReadyInfo());
				// Play start and duration arrive in milliseconds and are turned into 100ns ticks:
				// 5000 ms gives 50,000,000.
				long playStart = entry.getPlayStart() * 10000L;
				// -1 means no stop, so a duration of 0 or less plays to the end.
				long playStop = entry.getPlayDuration() > 0 ? playStart + entry.getPlayDuration() * 10000L : -1;
				if (smoothVideo)
				{
					QTAtomtrak trak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					// A missing track, or one without key frames, turns video off for the entry
					// instead of failing.
					if (trak == null || cursor.getVideoKeyFrameCount() <= 0)
						entry.setVideo(false);
					else
					{
						isPlayReadyEncryptedVideo = trak.isPlayReadySampleInfo();
						indexVideo(entry, trak, playStart, playStop);
					}
				}
				if (smoothAudio)
				{
					QTAtomtrak trak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					if (trak == null || cursor.getAudioSampleCount() <= 0)
						entry.setAudio(false);
					else
					{
						isPlayReadyEncryptedAudio = trak.isPlayReadySampleInfo();
						indexAudio(entry, trak, playStart, playStop);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).error("MediaReaderH264Smooth.indexEntry["+mediaName+"]: "+e.toString());
				// Any failure turns both tracks off for the entry, whatever was indexed before it.
				entry.setVideo(false);
				entry.setAudio(false);
			}
		}
	}

	private static long toSmooth(long timecode, long timescale)
	{
		// Multiplies before dividing to keep precision: 180000 at timescale 90000 gives 20,000,000
		// (2 s).
		return timecode * SMOOTHTIMESCALE / timescale;
	}

	private static boolean inPlayRange(long start, long end, long playStart, long playStop)
	{
		// Keeps a fragment that overlaps the play window: with playStart 50,000,000, a fragment
		// from 40,000,000 to 60,000,000 stays, while one ending exactly at 50,000,000 is dropped.
		return end > playStart && (playStop < 0 || start < playStop);
	}

	private void indexVideo(HTTPStreamerSmoothStreamerIndexEntry entry, QTAtomtrak trak, long playStart, long playStop)
	{
		long timescale = trak.getMdiaAtom().getTimescale();
		long trackDuration = toSmooth(trak.getMdiaAtom().getDuration(), timescale);
		// Keyed by start tick, so a fragment can be found by its exact start and the fragments
		// stay in time order.
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		int keyCount = cursor.getVideoKeyFrameCount();
		long sampleCount = cursor.getVideoSampleCount();
		// Each key frame opens a fragment that runs to the sample before the next key frame; the
		// last fragment runs to the final sample and ends at the track duration.
		for(int i=0;i<keyCount;i++)
		{
			long startSample = cursor.getVideoKeyFrameSample(i);
			// A key frame with a negative sample number opens no fragment.
			if (startSample < 0)
				continue;
			long endSample = i+1 < keyCount ? cursor.getVideoKeyFrameSample(i+1)-1 : sampleCount-1;
			long start = toSmooth(cursor.videoSampleToTimecode(startSample), timescale);
			// The end is the next key frame's start time, so fragments abut: key frames at samples
			// 0 and 48 give a first fragment of samples 0 to 47, ending where sample 48 starts.
			long end = i+1 < keyCount ? toSmooth(cursor.videoSampleToTimecode(endSample+1), timescale) : trackDuration;
			if (inPlayRange(start, end, playStart, playStop))
				frags.put(start, new SmoothStreamerIndexBaseFrag(start, end, startSample, endSample));
		}
		entry.setVideoFrags(frags);

		SmoothStreamingMediaInfoVideo info = entry.getMediaInfoVideo();
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		info.setVideoWidth(stbl.getFrameWidth());
		info.setVideoHeight(stbl.getFrameHeight());
		info.setDisplayWidth(stbl.getDisplayWidth());
		info.setDisplayHeight(stbl.getDisplayHeight());
		info.setVideoTrackDuration(trackDuration);
		info.setVideoFourCC(HTTPStreamerApplicationContextSmoothStreamer.CODECID_VIDEO_H264_H264);
		// Bits per second from total bytes over the duration in ticks: 1,250,000 bytes over
		// 100,000,000 ticks (10 s) gives 1,000,000. A zero duration leaves the bitrate unset.
		if (trackDuration > 0)
			info.setVideoBitrate((int)(cursor.videoGetTotalTrackSize() * 8 * SMOOTHTIMESCALE / trackDuration));
		AVCCData avcc = stbl.getAVCCData();
		if (avcc != null && avcc.getAvccBytes() != null)
		{
			byte[] avccBytes = avcc.getAvccBytes();
			// Kept in the field so that writeFragment can later rewrite samples as Annex B.
			h264CodecConfigParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
			if (h264CodecConfigParts != null)
				info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(h264CodecConfigParts));
		}
	}

	private void indexAudio(HTTPStreamerSmoothStreamerIndexEntry entry, QTAtomtrak trak, long playStart, long playStop)
	{
		long timescale = trak.getMdiaAtom().getTimescale();
		long trackDuration = toSmooth(trak.getMdiaAtom().getDuration(), timescale);
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		long sampleCount = cursor.getAudioSampleCount();
		// The target length in track ticks: 2000 ms at timescale 44100 is 88200.
		long fragDuration = AUDIOFRAGMENTDURATION * timescale / 1000;
		long startSample = 0;
		long startTimecode = cursor.audioSampleToTimecode(0);
		// s runs one past the last sample, so the final, shorter run is flushed when s equals
		// sampleCount.
		for(long s=1;s<=sampleCount;s++)
		{
			long timecode = s < sampleCount ? cursor.audioSampleToTimecode(s) : -1;
			// Sample s starts the next fragment once it lies fragDuration or more past the current
			// start. With 1024 ticks per sample and 88200 per fragment, the first fragment holds
			// samples 0 to 86, and sample 87 (at 89088) starts the next.
			if (s == sampleCount || timecode - startTimecode >= fragDuration)
			{
				long start = toSmooth(startTimecode, timescale);
				// The last fragment ends at the track duration rather than at a sample time.
				long end = s < sampleCount ? toSmooth(timecode, timescale) : trackDuration;
				if (inPlayRange(start, end, playStart, playStop))
					frags.put(start, new SmoothStreamerIndexBaseFrag(start, end, startSample, s-1));
				startSample = s;
				startTimecode = timecode;
			}
		}
		entry.setAudioFrags(frags);

		SmoothStreamingMediaInfoAudio info = entry.getMediaInfoAudio();
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		// The track timescale is taken as the sampling rate.
		info.setAudioSamplingRate((int)timescale);
		info.setAudioChannels(stbl.getAudioChannels());
		info.setAudioTrackDuration(trackDuration);
		// Uses the same bytes-over-duration bitrate formula as video, and is skipped for a zero
		// duration.
		if (trackDuration > 0)
			info.setAudioBitrate((int)(cursor.audioGetTotalTrackSize() * 8 * SMOOTHTIMESCALE / trackDuration));
		ESDSData esds = stbl.getESDSData();
		if (esds != null && esds.getSpecData() != null)
		{
			byte[] config = esds.getSpecData();
			info.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(config, 0, config.length));
		}
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode)
	{
		// 9 is the video type and 8 the audio type, the same values that cursor.getCurrentType is
		// compared with.
		return getFragment(entry.getVideoFrags(), 9, timecode);
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode)
	{
		return getFragment(entry.getAudioFrags(), 8, timecode);
	}

	private PacketFragmentList getFragment(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, int type, long timecode)
	{
		if (frags == null)
			return null;
		// Only a fragment whose start equals timecode exactly is found; null means there is none,
		// and it is also returned on any read or write failure below.
		SmoothStreamerIndexBaseFrag frag = frags.get(timecode);
		if (frag == null)
			return null;
		synchronized(lock)
		{
			try
			{
				if (httpStreamerSession != null)
					httpStreamerSession.touch(System.currentTimeMillis());
				// Picks the same track index the entry was indexed from, which writeFragment needs
				// for PlayReady lookups.
				QTAtomtrak trak = type == 9 ? container.getMoovAtom().getVideoTrack(trackIndexVideo) : container.getMoovAtom().getAudioTrack(trackIndexAudio);
				List<IMP4MediaPacket> packets = readSamples(type, frag);
				return writeFragment(packets, frag, trak, type);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).error("MediaReaderH264Smooth.getFragment["+mediaName+"]: "+e.toString());
			}
		}
		return null;
	}

	// positions the cursor on the fragment's first sample and reads that track's samples up to its last one
	private List<IMP4MediaPacket> readSamples(int type, SmoothStreamerIndexBaseFrag frag) throws Exception
	{
		// The wanted track is positioned at the fragment's first sample, and the other track's
		// position is set to its sample count.
		if (type == 9)
			setStreamPosition(new H264StreamPosition(cursor.getAudioSampleCount(), frag.startSample, -1));
		else
			setStreamPosition(new H264StreamPosition(frag.startSample, cursor.getVideoSampleCount(), -1));
		cursor.resetVideoAtEnd();
		cursor.resetAudioAtEnd();

		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		List<HTTPCryptoHolder> cryptoHolders = new ArrayList<HTTPCryptoHolder>();
		// The cursor walks both tracks' samples in file order; samples of the other type are
		// passed over, and the loop stops at the first wanted sample past endSample.
		while(!cursor.isAtEnd())
		{
			if (cursor.getCurrentType() == type)
			{
				long sample = cursor.getSample();
				if (sample > frag.endSample)
					break;
				int size = (int)cursor.getSize();
				byte[] data = new byte[size];
				int len = 0;
				// Seek and read use one shared stream, so they hold its lock together; a seek from
				// another thread between them would read the wrong bytes.
				synchronized(videoFileStream)
				{
					videoFileStream.seek(cursor.getFileLoc());
					len = videoFileStream.read(data, 0, size);
				}
				// A short read drops the sample from the fragment without raising an error.
				if (len == size)
				{
					long sampleTimecode = cursor.getTimeScaled(SMOOTHTIMESCALE);
					// Composition offset, for video only, converted from milliseconds to ticks.
					long ctts = type == 9 ? cursor.getCTTSMillis() * 10000L : 0;
					// 1 marks a key frame, 2 any other video frame, and 0 audio.
					int frameType = type == 9 ? (cursor.isKeyFrame() ? 1 : 2) : 0;
					packets.add(new SmoothSample(data, sampleTimecode, ctts, frameType, sample));
					if (playReadyDecrypt)
						cryptoHolders.add(new HTTPCryptoHolder(sample, type, data, 0, size));
				}
			}
			cursor.moveNextSample();
		}
		// Decryption runs once over all the collected samples after reading ends.
		if (playReadyDecrypt && !cryptoHolders.isEmpty())
			decryptPlayReady(cryptoHolders);
		return packets;
	}

	private PacketFragmentList writeFragment(List<IMP4MediaPacket> packets, SmoothStreamerIndexBaseFrag frag, QTAtomtrak trak, int type)
	{
		// A read that found no samples yields no fragment rather than an empty moof.
		if (packets.isEmpty())
			return null;
		// Only video is rewritten, and only before major version 2; later versions keep the
		// samples as stored.
		boolean annexB = type == 9 && smoothStreamingMediaMajorVersion < 2;
		if (annexB)
		{
			for(IMP4MediaPacket packet : packets)
				((SmoothSample)packet).toAnnexB(h264CodecConfigParts);
		}

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = packets;
		// Times come from the index range, already in ticks, so timescaleAdjust stays 1 and the
		// duration is end minus start, not a sum of sample lengths.
		media.startTimecode = frag.timecode;
		media.lastTimecode = frag.endTimecode;
		media.duration = frag.endTimecode - frag.timecode;
		media.timescaleAdjust = 1;
		// PlayReady sample data is written only for a track the file marks as PlayReady, and only
		// when the samples were not decrypted here.
		boolean encrypted = !playReadyDecrypt && (type == 9 ? isPlayReadyEncryptedVideo : isPlayReadyEncryptedAudio);
		if (encrypted)
		{
			media.playReadySampleData = new PlayReadySampleData();
			// Looks up each sample's PlayReady data by its sample number in the file.
			for(IMP4MediaPacket packet : packets)
				media.playReadySampleData.add(metaFileStream, trak, ((SmoothSample)packet).sample);
			media.playReadySampleData.flush();
		}

		// Both sizes are measured first so the header array can be allocated once at its exact
		// length.
		int fragmentLen = MP4FragmentWriter.getFragmentSize(media, false);
		int mdatSize = MP4FragmentWriter.getMediaSize(media);
		byte[] fragmentData = new byte[fragmentLen];
		int offset = 0;
		// Box order is fixed: moof holds mfhd and traf, and traf holds tfhd, trun, sdtp, the
		// optional PlayReady box and a uuid box. After that only the mdat header is written, sized
		// by mdatSize, because the sample bytes are not copied into this array.
		offset = MP4FragmentWriter.writeStartMOOF(fragmentData, offset, context);
		offset = MP4FragmentWriter.writeAtomMFHD(fragmentData, offset, context, media);
		offset = MP4FragmentWriter.writeStartTRAF(fragmentData, offset, context);
		offset = MP4FragmentWriter.writeAtomTFHD(fragmentData, offset, context, media);
		offset = MP4FragmentWriter.writeAtomTRUN(fragmentData, offset, context, media);
		offset = MP4FragmentWriter.writeAtomSDTP(fragmentData, offset, context, media);
		if (media.playReadySampleData != null)
			offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, offset, context, media);
		offset = MP4FragmentWriter.writeAtomUUID(fragmentData, offset, context, media);
		offset = MP4FragmentWriter.writeStopTRAF(fragmentData, offset, context);
		offset = MP4FragmentWriter.writeStopMOOF(fragmentData, offset, context);
		offset = MP4FragmentWriter.writeStartMDAT(fragmentData, offset, context);
		offset = MP4FragmentWriter.writeStopMDAT(fragmentData, offset, context, mdatSize);

		PacketFragmentList ret = new PacketFragmentList();
		// The header array comes first and each packet's fragments follow in order, forming the
		// mdat payload.
		ret.addPacketFragment(new PacketFragment(fragmentData, 0, fragmentLen));
		for(IMP4MediaPacket packet : packets)
			ret.addPacketFragments(packet.getFragmentList());
		return ret;
	}

	/**
	 * One sample read from the file, in 100ns units.
	 */
	static class SmoothSample implements IMP4MediaPacket
	{
		/**
		 * The file's sample number, which writeFragment uses to look up PlayReady data.
		 */
		long sample = 0;
		private long timecode = 0;
		private long ctts = 0;
		private int frameType = 0;
		/**
		 * Starts as the bytes read from the file; toAnnexB may replace it.
		 */
		private PacketFragmentList fragmentList = new PacketFragmentList();

		SmoothSample(byte[] data, long timecode, long ctts, int frameType, long sample)
		{
			this.timecode = timecode;
			this.ctts = ctts;
			this.frameType = frameType;
			this.sample = sample;
			fragmentList.addPacketFragment(new PacketFragment(data, 0, data.length));
		}

		void toAnnexB(H264CodecConfigParts parts)
		{
			byte[] data = fragmentList.toByteArray();
			// The stored bytes are replaced only when the rewrite returns a list; on null the
			// sample stays as read.
			PacketFragmentList annexB = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 0, data.length, frameType, parts);
			if (annexB != null)
				fragmentList = annexB;
		}

		public int getSize()
		{
			return fragmentList.size();
		}

		public long getTimecode()
		{
			return timecode;
		}

		public long getCTTS()
		{
			return ctts;
		}

		public int getFrameType()
		{
			return frameType;
		}

		public PacketFragmentList getFragmentList()
		{
			return fragmentList;
		}
	}

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		// Read only by the check against 2 in writeFragment, so it must be set before fragments
		// are written.
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.smoothStreamingMediaMinorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
