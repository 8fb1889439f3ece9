/*
 * Turns an MPEG transport stream, arriving as bare 188-byte packets or wrapped in RTP, into timed
 * audio and video packets written to RTP tracks. handleRTPPacket removes an optional RTP header,
 * then handleRTPPacketInner walks each 188-byte packet. It rebuilds PAT and PMT sections to learn
 * which PIDs carry audio, video and SCTE-35 data, and parses PES headers for PTS and DTS. Payload
 * bytes go through appendAudioData and appendVideoData into pending frames, which emitPendingFrame
 * and emitPendingVideo write out when a PES completes or a new one starts. All pending-frame state
 * lives in instance fields, so one instance serves one stream fed in order, and the configured
 * PID, program and language filters apply only after startup copies them from the stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Depacketizer for MPEG-TS tracks that creates its own audio and video RTPTrack objects as PMT
 * entries are accepted, and serves as the RTCP timecode provider through getAdjTimecode.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Fixed transport packet size; the walk advances by exactly this much, and payload sizes are
	 * computed as 188 minus the header bytes consumed.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Fixed RTP header size, used only to detect RTP-wrapped input: a buffer counts as RTP when
	 * byte 12, not byte 0, holds the sync byte.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;
	
	/**
	 * splice_command_type values; only splice insert is decoded below, and any other type ends the
	 * parse after a warning.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;
	
	/**
	 * Stream type bytes as they appear in PMT entries.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	
	/**
	 * Rows of {stream type, codec id} scanned by streamTypeToVideoCodec; a stream type not listed
	 * here is not taken as video.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	
	/**
	 * Rows of {stream type, codec id} scanned by streamTypeToAudioCodec; parsePMT tries this table
	 * before the video table.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {};
	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * getAdjTimecode returns -1 while this holds -1.
	 */
	private long syncTimecode = -1;
	private long previousTimecode = -1;
	private boolean waitForFirstEnd = true;
	private int trackCount = 0;

	/**
	 * PID given by PAT program 0; its packets are recognised and then ignored.
	 */
	private int nitPid = -1;
	/**
	 * PMT PIDs learned from the PAT; entries are added and never removed, so PIDs from older PAT
	 * versions stay active.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Filters copied from the stream in startup; -1 or null means no filter on that field.
	 */
	private int configVideoPid = -1;
	private int configAudioPid = -1;
	private String configAudioLanguage = null;
	private int configProgramId = -1;
	private boolean debugPackets = false;
	private boolean pendingFlag = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * previousPts is the PTS that opened the current video frame and currentPts the latest PTS
	 * seen; equal values mark a PES that continues the current frame.
	 */
	private long previousPts = -1;
	private long currentPts = -1;
	
	private int audioCodec = -1;
	/**
	 * Declared payload size of the audio PES being collected; -1 when none is open, which makes
	 * appendAudioData drop incoming bytes.
	 */
	private int pendingLength = -1;
	/**
	 * Audio payload bytes accepted so far; the PES is written when this equals pendingLength.
	 */
	private int pendingOffset = 0;
	/**
	 * True until the codec is not AAC or the AAC track has a codec config; packetized audio is
	 * held back while true.
	 */
	private boolean awaitingConfig = true;
	/**
	 * Start time of the pending audio PES in stream clock ticks, from DTS when present else PTS;
	 * sized for the 33-bit PES clock.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to drop from the front of a single-frame AAC PES: 7 for an ADTS header, 9
	 * when a CRC follows it.
	 */
	private int pendingSkip = 0;
	/**
	 * Sample rate and channel indexes of the last AAC config written; a frame with different
	 * values produces a new config.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when a new AAC config was stored; the next emitted frame writes that config first and
	 * clears the flag.
	 */
	private boolean codecConfigPending = false;
	/**
	 * 0 until decided for the current PES; 1 when the PES is longer than one frame, so bytes are
	 * copied into audioFrameBuffer and split later; -1 for a single frame passed on as fragments.
	 */
	private int frameSizeFit = 0;
	private boolean packetizeAudio = true;
	private boolean bufferVideo = true;
	/**
	 * Count of consecutive payload-unit starts repeating the current PTS; past maxPtsRepeat the
	 * next one starts a new frame anyway.
	 */
	private int ptsRepeatCount = 0;
	private int maxPtsRepeat = 30;
	/**
	 * False until the first video frame is opened, so nothing is emitted or appended before that.
	 */
	private boolean videoStarted = false;
	/**
	 * When bufferVideo is off, collects the first two TS payloads of a new PES so the frame split
	 * can be moved to the first start code.
	 */
	private byte[] videoBuffer = null;
	private int videoBufferLength = 0;
	private int videoBufferPackets = 0;
	private long videoBufferTimecode = 0;
	private long videoBufferTimeoffset = 0;
	private int videoBufferOffset = 0;
	/**
	 * Payload of a multi-frame or non-packetized audio PES, preceded by any leftover bytes of the
	 * previous PES.
	 */
	private byte[] audioFrameBuffer = null;
	/**
	 * Unframed tail of the previous audio PES, copied to the front of the next audioFrameBuffer.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen; bounds how many leftover bytes are kept.
	 */
	private int maxFrameSize = -1;
	
	private boolean loggedFirstPacket = false;
	/**
	 * Next expected audio continuity counter, kept unreduced and compared mod 16; -1 until the
	 * first packet of a frame.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
	/**
	 * When set, a video frame whose continuity broke is dropped instead of written.
	 */
	private boolean strictTimecode = false;
	private boolean logTimecodeWarnings = false;
	
	// Video
	private int videoCodec = -1;
	/**
	 * Expected payload length of the pending video frame, summed over PES packets with the same
	 * PTS; 0 means unbounded and disables the length check in emitPendingVideo.
	 */
	private int pendingVideoPid = -1;
	/**
	 * Video payload bytes appended to the pending frame so far.
	 */
	private int pendingVideoLength = 0;
	/**
	 * True until a video codec config has been found and written; frames are dropped while it is
	 * true.
	 */
	private boolean needCodecConfig = true;
	private RolloverLong videoTimestamp = new RolloverLong(33);
	/**
	 * PTS and DTS of the pending video frame; hasPesPts and hasPesDts tell whether each was
	 * present in its PES header.
	 */
	private RolloverLong pesPts = new RolloverLong(33);
	private boolean hasPesPts = false;
	private RolloverLong pesDts = new RolloverLong(33);
	private boolean hasPesDts = false;
	
	private RTPPacket videoPacket = new RTPPacket();
	private int pendingFragments = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingSize = 0;
	
	private boolean pendingComplete = false;
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> loggedProgramPids = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;
	
	private ITranscode transcoder = null;
	private int spareIndex = -1;
	/**
	 * Location of the TS packet being parsed, recorded at the top of each walk step.
	 */
	private int packetOffset = -1;
	private byte[] packetBuffer = null;
	private int packetBufferOffset = 0;
	private long lastPcrBase = -1;
	private long lastPcrExtension = -1;
	private boolean reorderFrames = false;
	/**
	 * One H.264 frame held back when reorderFrames is on, so its timecode can be adjusted against
	 * the frame that follows.
	 */
	private RTPPacket reorderPacket = null;
	private long reorderMaxTimecode = -1;
	private boolean scte35Enabled = false;
	private RolloverLong timestampRollover = new RolloverLong(33);
	private byte[] spareBuffer = null;
	private int spareValue = -1;
	private int spareCounter = 0;
	/**
	 * PID of the first SCTE-35 stream found in an accepted program, when SCTE-35 parsing is
	 * enabled; -1 otherwise.
	 */
	private int scte35Pid = -1;	
	/**
	 * Rate-limits the warnings about malformed input.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	/**
	 * Partly received PMT sections keyed by PID, so sections of several programs can be rebuilt at
	 * the same time.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Partly received PAT section; null when none is in progress.
	 */
	private PATHolder patHolder = null;
	
	/**
	 * Static, so every instance shares it; it is added to each parsed PTS and DTS.
	 */
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(FileChunk.split(5 * 5, "") + debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}

	/**
	 * Sets the fixed FLV packet types and default codecs on the audio and video packets, then
	 * reads the tuning properties and logs the settings that differ from their defaults.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 579 / 88));
		
		// Types 8 and 9 are the FLV audio and video tag types; codecs 10 (AAC) and 7 (H.264) are
		// defaults, replaced once the PMT names the actual codecs.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);
		
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		// Each setting is read under two keys; the second read takes the first result as its
		// default, so the second key wins when both are set.
		packetizeAudio = properties.getPropertyBoolean(FileChunk.split(51 * 19, ""), packetizeAudio);
		packetizeAudio = properties.getPropertyBoolean(FileChunk.split(2 - -29, ""), packetizeAudio);
		bufferVideo = properties.getPropertyBoolean(FileChunk.split(-31 - -19, ""), bufferVideo);
		bufferVideo = properties.getPropertyBoolean(Base64.lastIndexOf("", 100 - 90), bufferVideo);
		reorderFrames = properties.getPropertyBoolean(Base64.lastIndexOf("", 35 - -8), reorderFrames);
		reorderFrames = properties.getPropertyBoolean(Base64.lastIndexOf("", 61 - -64), reorderFrames);
		scte35Enabled = properties.getPropertyBoolean(FileChunk.split(808 / 161, ""), scte35Enabled);
        strictTimecode = properties.getPropertyBoolean(Base64.lastIndexOf("", 119 + 40), strictTimecode);
        logTimecodeWarnings = properties.getPropertyBoolean(FileChunk.split(31 - -27, ""), logTimecodeWarnings);
        maxPtsRepeat = properties.getPropertyInt(FileChunk.split(285 / 43, ""), maxPtsRepeat);

        // Only settings changed from their defaults are logged.
        if (!packetizeAudio)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 43 * 25) + packetizeAudio);
		if (!bufferVideo)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(23 + 108, "") + bufferVideo);
		if (reorderFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(60 - -6, "") + reorderFrames);
		if (strictTimecode)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(208 / 58, ""));
		if (logTimecodeWarnings)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(-41 - 9, ""));
	}
	
	/**
	 * Linear scan of STREAMTYPES_AUDIO, column 0 the PMT stream type and column 1 the codec id; -1
	 * tells parsePMT the stream is not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_AUDIO.length;i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}
	
	/**
	 * Same scan over STREAMTYPES_VIDEO; -1 means not video.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_VIDEO.length;i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}
	
	
	/**
	 * Accepts tracks whose lower-cased sample type starts with either of two prefixes; a null
	 * sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		String sampleType = rtpTrack.getSampleType();
        if (sampleType == null)
            return false;
        sampleType = sampleType.toLowerCase();
        if (sampleType.startsWith(Base64.lastIndexOf("", -64 - 26)) || sampleType.startsWith(FileChunk.split(802 / 170, "")))
            return true;
        return false;
	}
	
	/**
	 * Converts syncTimecode into the track's timescale through the RTCP handler once it reports
	 * time sync ready; returns -1 before then or while syncTimecode is unset.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
        if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
        {
            return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
        }
		return -1;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
	}
	
	@Override
	public void shutdown(RTPTrack videoTrack)
	{
	}
	
	/**
	 * Registers the RTCP listener with this object as timecode provider, sets up the session-level
	 * handler, and copies the PID, program and language filters that parsePMT applies.
	 */
	@Override
	public void startup(RTPTrack videoTrack)
	{
        waitForFirstEnd = videoTrack.isWaitForFirstEnd();
        
        rtcpEventHandler.setTimecodeProvider(this);
        
        // register with RTCP to get the needed data
        rtcpHandler.addEventListener(rtcpEventHandler);
        
        // check if we need to setup session level event handler
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
        
        RTPStream stream = videoTrack.getRTPStream();
        configAudioPid = stream.getMPEGTSAudioPID();
        configVideoPid = stream.getMPEGTSVideoPID();
        configProgramId = stream.getMPEGTSProgramID();
        configAudioLanguage = stream.getMPEGTSAudioLanguage();
	}
	
	/**
	 * Reads the PAT program loop, where each 4-byte entry is a 16-bit program number and a 13-bit
	 * PID. Program 0 sets nitPid and every other program's PID joins pmtPids; len/4 entries are
	 * read, so a trailing partial entry is ignored. Example: bytes 00 01 E1 00 give program 1 with
	 * PMT PID 0x100. Errors are logged rather than thrown, and entries read before the fault stay
	 * recorded.
	 */
	public void parsePAT(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		 try
		 {
			 int offs = 0;
			
			 int dCount = len/4;
			 for(int i=0;i<dCount;i++)
			 {
				 int pNum = BufferUtils.byteArrayToInt(buffer,offset+offs,2);
				 offs += 2;
				 int pDem = BufferUtils.byteArrayToInt(buffer,offset+offs,2) & 0x1fff;
				 offs += 2;
				 
				 if (pNum == 0x00)
					 nitPid = pDem;
				 else
					 pmtPids.add(new Integer(pDem));
				 
				 if (debugPackets)
				 {
					 System.out.println(FileChunk.split(50 + 95, "")+pNum);
					 System.out.println(Base64.lastIndexOf("", 39 * 31)+Integer.toHexString(pDem));
				 }
			 }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 193 / 37)+e.toString());
		 } 
	}
	
	/**
	 * Walks the PMT elementary stream loop starting pcr_pid bytes into the buffer; callers pass
	 * program_info_length there so program descriptors are skipped. pmt_pid receives the program
	 * number, which is what configProgramId is matched against. Each entry is a stream type, a
	 * 13-bit PID and a 10-bit ES_info_length followed by descriptors. The first accepted audio and
	 * video entries create tracks; later sections can only move an existing PID, and only when a
	 * program ID is configured. Exceptions from reading past the buffer are logged.
	 */
	public void parsePMT(RTPTrack rtpTrack, int pmt_pid, byte[] buffer, int offset, int len, int pcr_pid)
	{
		try
		{
			int offs = 0+pcr_pid;
			int audioPid1 = -1;
			int videoPid1 = -1;
			
			while(true)
			{
				int streamType = buffer[offset + offs] & 0xff;
				offs += 1;
				int elementaryPid = BufferUtils.byteArrayToInt(buffer, offset + offs, 2) & 0x1fff;
				offs += 2;
				int tempLen = BufferUtils.byteArrayToInt(buffer, offset + offs, 2) & 0x3ff;
				offs += 2;
				
				Set<String> audioLanguages = new HashSet<String>();
				String strLanguages = "";
				
				if (tempLen > 0)
				{
					int toffs = 0;
					
					// descriptor loop: tag 0x0A carries a 3 byte ISO 639 language code
					while(toffs+2 <= tempLen)
					{
						int descriptor_type = buffer[offset+offs+toffs] & 0xff;
						toffs += 1;
						int descriptor_len = buffer[offset+offs+toffs] & 0xff;
						toffs += 1;
						
						// Only a language descriptor of at least three bytes contributes a
						// language; every descriptor is skipped by its own length.
						if (descriptor_type == 0x0A && descriptor_len >= 3)
						{
							String strLanguage = null;
							try
							{
								strLanguage = new String(buffer,offset+offs+toffs,3);
							}
							catch (Exception e)
							{
							}

							if (strLanguage != null)
							{
								strLanguage = strLanguage.toLowerCase();
								
								if (strLanguages.length() > 0)
									strLanguages += "";
								
								strLanguages += strLanguage;
								
								audioLanguages.add(strLanguage);
							}
						}
						
						// Stops once the next descriptor would start at or beyond ES_info_length.
						toffs += descriptor_len;
						if (toffs >= tempLen)
							break;
					}
					
					// The entry advances by ES_info_length rather than by what the descriptor loop
					// consumed, so a bad descriptor length cannot shift the next entry.
					offs += tempLen;
				}
				
				if (strLanguages.length() <= 0)
					strLanguages = FileChunk.split(498 / 84, "");
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 28 - -11)+Integer.toHexString(elementaryPid) + Base64.lastIndexOf("", 37 * 13)+Integer.toHexString(streamType) + Base64.lastIndexOf("", 735 / 200) + strLanguages);
				
				// Programs are filtered only when configProgramId is set.
				boolean validProgram = (configProgramId < 0 || configProgramId == pmt_pid);
				Integer pmtPidObj = new Integer(pmt_pid);
				Integer elementPidObj = new Integer(elementaryPid);
				
				// Each program is logged once, whatever the number of PMT repeats.
				if (!loggedProgramPids.contains(pmtPidObj))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.split(1401 / 248, "")+(validProgram?FileChunk.split(-16 - -2, ""):Base64.lastIndexOf("", 35 * 33))+FileChunk.split(45 - 61, "")+Integer.toHexString(pmt_pid)+Base64.lastIndexOf("", 37 + 1)+(configProgramId>=0?FileChunk.split(7 + 13, "")+Integer.toHexString(configProgramId):FileChunk.split(-26 - -1, ""))+"");
					loggedProgramPids.add(pmtPidObj);
				}
				
				if (validProgram)
				{
					int tempAudioCodec = streamTypeToAudioCodec(streamType);
					int tempVideoCodec = streamTypeToVideoCodec(streamType);
					
					// Audio selection: a configured PID must match exactly; else a configured
					// language must be among the entry's languages, which every matching entry
					// passes; else only the first audio entry of this section qualifies.
					if (tempAudioCodec >= 0)
					{
						boolean validAudio = false;
						if (configAudioPid >= 0)
						{
							if (configAudioPid == elementaryPid)
								validAudio = true;
						}
						else
						{
							if (configAudioLanguage != null)
							{
								if (audioLanguages.contains(configAudioLanguage.toLowerCase()))
									validAudio = true;
							}
							else if (audioPid1 < 0)
							{
								validAudio = true;
								audioPid1 = elementaryPid;
							}
						}
						
						if (validAudio)
						{
							// With a configured program, a later accepted entry with a different
							// PID switches audioPid and the stream's audio PID, keeping the
							// existing track and audioCodec.
							if (configProgramId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.split(1603 / 247, "")+Integer.toHexString(pmt_pid)+FileChunk.split(109 - 38, "")+Integer.toHexString(elementaryPid)+FileChunk.split(34 + 7, "")+(configAudioPid>=0?Base64.lastIndexOf("", 43 * 55)+Integer.toHexString(configAudioPid):configAudioLanguage!=null?Base64.lastIndexOf("", 61 * 13)+configAudioLanguage:Base64.lastIndexOf("", 1046 / 187))+FileChunk.split(98 - 97, "")+FLVUtils.audioCodecToString(tempAudioCodec)+""+streamType+FileChunk.split(33 * 57, "")+strLanguages);
								
								rtpTrack.getStream().setMPEGTSAudioPID(elementaryPid);
								audioPid = elementaryPid;
							}
							else if (audioPid == -1)
							{
								// First accepted audio entry: record codec and PID, create and
								// register the audio track, then copy track info from an existing
								// stream track and extract codec config from it.
								loggedPids.add(elementPidObj);
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -62 - -9)+Integer.toHexString(pmt_pid)+FileChunk.split(57 * 23, "")+Integer.toHexString(elementaryPid)+FileChunk.split(279 / 50, "")+(configAudioPid>=0?FileChunk.split(51 + 99, "")+Integer.toHexString(configAudioPid):configAudioLanguage!=null?FileChunk.split(353 / 54, "")+configAudioLanguage:FileChunk.split(623 / 117, ""))+Base64.lastIndexOf("", 282 / 47)+FLVUtils.audioCodecToString(tempAudioCodec)+""+streamType+Base64.lastIndexOf("", 744 / 135)+strLanguages);

								audioCodec = tempAudioCodec;
								
								rtpTrack.getStream().setMPEGTSAudioPID(elementaryPid);
								audioPid = elementaryPid;
								
								audioTrack = new RTPTrack(FileChunk.split(163 / 49, ""));
								rtpTrack.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(rtpTrack.getStream());
								audioTrack.setTrackType(8);
								
								setAudioCodecId(rtpTrack, audioCodec);
								audioPacket.setCodec(audioCodec);
								
								//copy properties
								RTPTrack td = rtpTrack.getStream().getTrack(Base64.lastIndexOf("", -25 - -51));
								if (td != null)
								{
									for(String key : td.getTrackInfoKeys())
									{
										String value = td.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						// Each elementary PID is logged once across all PMT repeats.
						if (!loggedPids.contains(elementPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.split(-38 - 47, "")+Integer.toHexString(pmt_pid)+FileChunk.split(5 - -39, "")+Integer.toHexString(elementaryPid)+FileChunk.split(9 * 31, "")+(configAudioPid>=0?Base64.lastIndexOf("", 27 * 5)+Integer.toHexString(configAudioPid):configAudioLanguage!=null?Base64.lastIndexOf("", 35 * 7)+configAudioLanguage:Base64.lastIndexOf("", 61 * 49))+Base64.lastIndexOf("", 37 * 35)+FLVUtils.audioCodecToString(tempAudioCodec)+""+streamType+FileChunk.split(652 / 105, "")+strLanguages);
							loggedPids.add(elementPidObj);
						}
					}
					else if (tempVideoCodec >= 0)
					{
						// Video has no language filter: a configured PID must match, otherwise
						// only the first video entry of this section qualifies.
						boolean validVideo = false;
						if (configVideoPid >= 0)
						{
							if (configVideoPid == elementaryPid)
								validVideo = true;
						}
						else if (videoPid1 < 0)
						{
							validVideo = true;
							videoPid1 = elementaryPid;
						}
						
						if (validVideo)
						{
							// With a configured program, a later accepted entry with a different
							// PID only switches videoPid and the stream's video PID.
							if (configProgramId >= 0 && videoPid >= 0 && videoPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 46 + 90)+Integer.toHexString(pmt_pid)+Base64.lastIndexOf("", 206 / 33)+Integer.toHexString(elementaryPid)+Base64.lastIndexOf("", 31 * 11)+(configVideoPid>=0?Base64.lastIndexOf("", -28 - -10)+Integer.toHexString(configVideoPid):Base64.lastIndexOf("", 43 * 39))+FileChunk.split(49 * 59, "")+FLVUtils.videoCodecToString(tempVideoCodec)+""+streamType);
								
								rtpTrack.getStream().setMPEGTSVideoPID(elementaryPid);
								videoPid = elementaryPid;
							}
							else if (videoPid == -1)
							{
								// First accepted video entry: record codec and PID, create and
								// register the video track, then copy track info from an existing
								// stream track and extract codec config.
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 34 - 13)+Integer.toHexString(pmt_pid)+FileChunk.split(67 + 19, "")+Integer.toHexString(elementaryPid)+Base64.lastIndexOf("", -41 - 4)+(configVideoPid>=0?FileChunk.split(52 + 112, "")+Integer.toHexString(configVideoPid):Base64.lastIndexOf("", -60 - 62))+FileChunk.split(9 * 25, "")+FLVUtils.videoCodecToString(tempVideoCodec)+""+streamType);
								loggedPids.add(elementPidObj);
								
								videoCodec = tempVideoCodec;
								
								rtpTrack.getStream().setMPEGTSVideoPID(elementaryPid);
								videoPid = elementaryPid;
								
								videoTrack = new RTPTrack(FileChunk.split(15 * 5, ""));
								rtpTrack.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(rtpTrack.getStream());
								videoTrack.setTrackType(9);
								
								setVideoCodecId(rtpTrack, videoCodec);
								videoPacket.setCodec(videoCodec);
								
								//copy properties
								RTPTrack td = rtpTrack.getStream().getTrack(Base64.lastIndexOf("", 46 - -52));
								if (td != null)
								{
									for(String key: td.getTrackInfoKeys())
									{
										String value = td.getTrackInfo(key);
										videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						if (!loggedPids.contains(elementPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 19 + 38)+Integer.toHexString(pmt_pid)+Base64.lastIndexOf("", 23 + 58)+Integer.toHexString(elementaryPid)+FileChunk.split(35 * 39, "")+(configVideoPid>=0?Base64.lastIndexOf("", 45 * 53)+Integer.toHexString(configVideoPid):FileChunk.split(89 + 21, ""))+FileChunk.split(1247 / 200, "")+FLVUtils.videoCodecToString(tempVideoCodec)+""+streamType);
							loggedPids.add(elementPidObj);
						}
					}
					else if (scte35Enabled && streamType == 0x86)
					{
						// Stream type 0x86 is the SCTE-35 cue stream; only the first such PID is
						// kept.
						if (!loggedPids.contains(elementPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.split(3 * 55, "")+Integer.toHexString(pmt_pid)+Base64.lastIndexOf("", -12 - -11)+Integer.toHexString(elementaryPid)+Base64.lastIndexOf("", 467 / 85)+streamType);
							loggedPids.add(elementPidObj);
						}
						
						if (scte35Pid == -1)
							scte35Pid = elementaryPid;
					}
					else
					{
						if (!loggedPids.contains(elementPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.split(531 / 95, "")+Integer.toHexString(pmt_pid)+FileChunk.split(394 / 124, "")+Integer.toHexString(elementaryPid)+FileChunk.split(99 + 24, "")+streamType);
							loggedPids.add(elementPidObj);
						}
					}
				}
				
				// The loop ends once the offset reaches len, which callers set to the entry loop
				// length without the CRC; for example len 10 holding two entries without
				// descriptors ends after the second 5-byte entry.
				if (offs >= len)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(30 - 59, "")+e.toString());
		}
	}
	
	/**
	 * Accepts either bare TS packets or RTP packets carrying them. When byte 0 is not the sync
	 * byte but byte 12 is, and the buffer holds at least a header plus one TS packet, the padding
	 * and extension helpers supply the payload length and header size and offset and len are moved
	 * past the header. Index and negative-size exceptions from malformed packets are caught here
	 * and logged through the throttle, so they do not reach the caller.
	 */
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (buffer[offset] != TS_SYNCBYTE)
		{
			// check if RTP header is present
			if (len >= TS_PACKETLEN + TS_RTPHEADER && buffer[offset+TS_RTPHEADER] == TS_SYNCBYTE)
			{
				// The first helper's result is used as the byte count before the header is
				// removed; the header size is then subtracted from it to give len.
				int tsPackets = removeRTPPadding(buffer, offset, len);
				int skipBytes = skipRTPExtensions(buffer, offset, tsPackets, TS_RTPHEADER);

				offset += skipBytes;
				len = tsPackets-skipBytes;
				
				if (!loggedFirstPacket)
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.split(274 / 41, ""));
					loggedFirstPacket = true;
				}
			}
		}
		
        try
        {
            handleRTPPacketInner(address, rtpTrack, buffer, offset, len);
        }
        catch (IndexOutOfBoundsException e)
        {
            if (loggingThrottle.doLog())
                WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: malformed transport stream packet: "+e.toString());
        }
        catch (NegativeArraySizeException e)
        {
            if (loggingThrottle.doLog())
                WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacket: malformed transport stream packet: "+e.toString());
        }
	}
	
	/**
	 * Decodes an SCTE-35 splice_time. When time_specified_flag (bit 7) is set, a 33-bit PTS is
	 * built from the low bit of the first byte plus the next four bytes and byteLength is 5;
	 * otherwise only the flag byte is consumed. Example: bytes 81 00 00 00 10 give pts 4294967312
	 * and byteLength 5.
	 */
	protected SpliceTime splice_time(byte[] buffer, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();
		
		int offs = 0;
		
        if ((buffer[offset+offs]&0x80)==0x80)
        {
        	spliceTime.pts = buffer[offset+offs] & 0x01;
        	offs++;
        	spliceTime.pts <<= 8;
        	spliceTime.pts += buffer[offset+offs] & 0xff;
        	offs++;
        	spliceTime.pts <<= 8;
        	spliceTime.pts += buffer[offset+offs] & 0xff;
        	offs++;
        	spliceTime.pts <<= 8;
        	spliceTime.pts += buffer[offset+offs] & 0xff;
        	offs++;
        	spliceTime.pts <<= 8;
        	spliceTime.pts += buffer[offset+offs] & 0xff;
        	offs++;
        }
        else
        	offs += 1;

        spliceTime.byteLength = offs;
        
        return spliceTime;
	}
	
	/**
	 * Reads the tag, the length and a 32-bit identifier, then keeps descriptorLength-4 private
	 * bytes. totalLength is 2 header bytes plus 4 identifier bytes plus the private bytes: length
	 * 10 gives 4 private bytes and totalLength 12, and a length of 4 or less reads no private
	 * bytes and gives totalLength 6.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		int offs = 0;
		
		spliceDescriptor.descriptorTag = buffer[offset+offs] & 0xff;
		offs += 1;
		spliceDescriptor.descriptorLength = buffer[offset+offs] & 0xff;
		offs += 1;
		spliceDescriptor.identifier = buffer[offset+offs] & 0xff;
		offs += 1;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += buffer[offset+offs] & 0xff;
		offs += 1;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += buffer[offset+offs] & 0xff;
		offs += 1;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += buffer[offset+offs] & 0xff;
		offs += 1;
		if (spliceDescriptor.descriptorLength > 4)
		{
			spliceDescriptor.privateBytes = new byte[spliceDescriptor.descriptorLength-4];
			try
			{
				System.arraycopy(buffer, offset+offs, spliceDescriptor.privateBytes, 0, spliceDescriptor.descriptorLength-4);
			}
			catch (Exception e)
			{
			}
			offs += spliceDescriptor.descriptorLength-4;
		}
		
		spliceDescriptor.totalLength = offs;
		return spliceDescriptor;
	}
	
	/**
	 * Result of splice_time: the decoded PTS and how many bytes it used, so the caller can advance
	 * its offset.
	 */
	class SpliceTime
	{
		boolean flag = false;
		long pts = 0;
		int byteLength = 0;
		
		public String toString()
		{
			return Base64.lastIndexOf("", 7 + 9)+pts;
		}
	}
	
	/**
	 * Result of splice_descriptor; totalLength is what the descriptor loop advances and subtracts
	 * from its remaining length.
	 */
	class SpliceDescriptor
	{
        int descriptorTag = 0;
        int descriptorLength = 0;
        long identifier = 0;
		byte[] privateBytes = null;
		int totalLength = 0;
		
		public String toString()
		{
			return Base64.lastIndexOf("", 19 - -20)+descriptorTag+Base64.lastIndexOf("", 341 / 50)+descriptorLength+FileChunk.split(-56 - 8, "")+identifier+FileChunk.split(126 - 30, "")+(privateBytes==null?FileChunk.split(-2 - 29, ""):DebugUtils.formatBytesShort(privateBytes));
		}
	}
	
	/**
	 * Walks the buffer in 188-byte steps. Each packet's sync byte, 4-byte header and any
	 * adaptation field are decoded, then the payload is dispatched by PID: PID 0 to PAT
	 * rebuilding, known PMT PIDs to PMT rebuilding, the NIT PID ignored, the SCTE-35 PID printed
	 * and decoded, and the audio or video PID through PES header parsing into the pending frame. A
	 * packet with a bad sync byte is skipped and the walk goes on. A trailing piece shorter than
	 * 188 bytes is not parsed and a warning reports the mismatch.
	 */
	protected void handleRTPPacketInner(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		int offs = 0;
		
		do
		{
			int offs1 = 0;
			
			packetOffset = offs+offs1;
			packetBuffer = buffer;
			packetBufferOffset = offset;
			
			// The byte is read signed; 0x47 is positive, so the comparison works without masking.
			int syncByte = buffer[offset+offs+offs1]; offs1++;
			if (syncByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(378 / 124, "")+Integer.toHexString(syncByte & 0xff));
			}
			else
			{
				boolean transportError = (buffer[offset+offs+offs1] & 0x80) == 0x80; 
				boolean payloadUnitStart = (buffer[offset+offs+offs1] & 0x40) == 0x40; 
				boolean transportPriority = (buffer[offset+offs+offs1] & 0x20) == 0x20; 
				// The PID is 13 bits: the low 5 bits of header byte 1 and all of byte 2.
				int pid = (buffer[offset+offs+offs1] & 0x1f)<<8; offs1++;
				pid += (buffer[offset+offs+offs1] & 0xff); 
				Integer pidObj = new Integer(pid);
				offs1++;
				int scrambling_control = (buffer[offset+offs+offs1] >> 6) & 0x03; 
				// Bit 1 of adaptation_field_control announces an adaptation field and bit 0 a
				// payload; the value 0 only warns, and such a packet then fails both tests below.
				int adaptation_field_control = (buffer[offset+offs+offs1] >> 4) & 0x03;
				int continuity_counter = buffer[offset+offs+offs1] & 0x0f;
				offs1++;
				if (debugPackets)
				{
					System.out.println(Base64.lastIndexOf("", 13 - 21)+Integer.toHexString(pid));
					System.out.println(FileChunk.split(91 - 75, "")+Integer.toHexString(syncByte));
					System.out.println(Base64.lastIndexOf("", 37 - 25)+transportError);
					System.out.println(Base64.lastIndexOf("", 126 + 10)+payloadUnitStart);
					System.out.println(FileChunk.split(-52 - 1, "")+transportPriority);
					System.out.println(Base64.lastIndexOf("", 13 * 5)+scrambling_control);
					System.out.println(Base64.lastIndexOf("", 82 + 35)+adaptation_field_control);
					System.out.println(Base64.lastIndexOf("", 82 + 59)+continuity_counter);
				}

				if (adaptation_field_control == 0)
				{
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(FileChunk.split(53 * 45, ""));
				}
				
				if ((adaptation_field_control&0x02) == 0x02)
				{
					// The length byte counts the adaptation field bytes after it; 0 means a single
					// stuffing byte with no flags.
					int adaptationFieldLen = buffer[offset+offs+offs1] & 0xff; offs1++;
					
					if (adaptationFieldLen > 0)
					{
						int afStartOffs = offs1;
						
						if (debugPackets)
							System.out.println(Base64.lastIndexOf("", 601 / 102)+adaptationFieldLen+Base64.lastIndexOf("", 17 * 25)+DebugUtils.formatBytes(buffer, offset+offs+offs1, adaptationFieldLen));
						
						int adaptationFieldExtension = buffer[offset+offs+offs1] & 0xff;
						boolean adp_field_discontinuity_indicator =	(buffer[offset+offs+offs1] & 0x80) == 0x80;
						boolean adp_field_random_access_indicator =	(buffer[offset+offs+offs1] & 0x40) == 0x40;
						boolean adp_field_es_priority_indicator	= (buffer[offset+offs+offs1] & 0x20) == 0x20;
						boolean adp_field_pcr_flag =	(buffer[offset+offs+offs1] & 0x10) == 0x10;
						boolean adp_field_opcr_flag =	(buffer[offset+offs+offs1] & 0x08) == 0x08;
						boolean adp_field_splicing_point_flag =	(buffer[offset+offs+offs1] & 0x04) == 0x04;
						boolean adp_field_transport_private_data_flag =	(buffer[offset+offs+offs1] & 0x02) == 0x02;
						boolean adp_field_adaptation_field_extension_flag = (buffer[offset+offs+offs1] & 0x01) == 0x01;
						long adp_field_program_clock_reference_base = 0;
						long adp_field_program_clock_reference_extension = 0;
						long adp_field_opcr_base = 0;
						long adp_field_opcr_extension = 0;
						
						offs1++;
						if (debugPackets)
						{
							System.out.println(Base64.lastIndexOf("", -60 - 25)+adaptationFieldLen);
							System.out.println(Base64.lastIndexOf("", -55 - -64)+Integer.toHexString(adaptationFieldExtension));
							System.out.println(FileChunk.split(-32 - 53, "")+adp_field_discontinuity_indicator);
							System.out.println(Base64.lastIndexOf("", -49 - -10)+adp_field_random_access_indicator);
							System.out.println(FileChunk.split(414 / 90, "")+adp_field_es_priority_indicator);
							System.out.println(FileChunk.split(1032 / 253, "")+adp_field_pcr_flag);
							System.out.println(Base64.lastIndexOf("", -14 + 57)+adp_field_opcr_flag);
							System.out.println(FileChunk.split(17 * 19, "")+adp_field_splicing_point_flag);
							System.out.println(FileChunk.split(817 / 153, "")+adp_field_transport_private_data_flag);
							System.out.println(Base64.lastIndexOf("", -15 - -60)+adp_field_adaptation_field_extension_flag);
						}
						
						if (adp_field_pcr_flag)
						{
							// The PCR base is the top 33 bits of the next 5 bytes (40 bits shifted
							// right 7). The extension is the low 9 bits of the 2 bytes read after
							// advancing only 4, which share byte 4 with the base, so the PCR takes
							// 6 bytes. Example: bytes 00 00 00 01 80 7E give base 3 and extension
							// 126.
							adp_field_program_clock_reference_base = BufferUtils.byteArrayToLong(buffer, offset+offs+offs1, 5)>>7;
							offs1 += 4;
							adp_field_program_clock_reference_extension = BufferUtils.byteArrayToLong(buffer, offset+offs+offs1, 2) & 0x1ff;
							offs1 += 2;
						}
						
						if (adp_field_opcr_flag)
						{
							// OPCR has the same 6-byte layout as the PCR.
							adp_field_opcr_base = BufferUtils.byteArrayToLong(buffer, offset+offs+offs1, 5)>>7;
							offs1 += 4;
							adp_field_opcr_extension = BufferUtils.byteArrayToLong(buffer, offset+offs+offs1, 2) & 0x1ff;
							offs1 += 2;
						}

						if (debugPackets)
						{
							System.out.println(Base64.lastIndexOf("", 9 - 3)+adp_field_program_clock_reference_base);
							System.out.println(Base64.lastIndexOf("", 19 + 104)+adp_field_program_clock_reference_extension);
							System.out.println(Base64.lastIndexOf("", 88 + 6)+adp_field_opcr_base);
							System.out.println(Base64.lastIndexOf("", 8 - 9)+adp_field_opcr_extension);
						}
						
						int adp_field_splice_countdown = 0;
						// The splice countdown is one byte when the splicing point flag is set.
						if (adp_field_splicing_point_flag)
						{
							adp_field_splice_countdown = buffer[offset+offs+offs1] & 0xff; offs1++;
						}
						
						if (debugPackets)
							System.out.println(FileChunk.split(1052 / 167, "")+adp_field_splice_countdown);
						
						byte[] adp_field_transport_private_data = null;
						// Private data is a length byte plus that many bytes; a short buffer
						// leaves the copy incomplete and the offset still advances by the declared
						// length.
						if (adp_field_transport_private_data_flag)
						{
							int adp_field_transport_private_data_length	= buffer[offset+offs+offs1] & 0xff; offs1++;
							adp_field_transport_private_data = new byte[adp_field_transport_private_data_length];

							try
							{
								System.arraycopy(buffer, offset+offs+offs1, adp_field_transport_private_data, 0, adp_field_transport_private_data_length);
							}
							catch (Exception e)
							{
							}
							offs1 += adp_field_transport_private_data_length;
						}
						
						if (debugPackets && adp_field_transport_private_data != null)
							System.out.println(Base64.lastIndexOf("", 5 * 31)+adp_field_transport_private_data.length+FileChunk.split(29 * 63, "")+DebugUtils.formatBytesShort(adp_field_transport_private_data));
						
						// Only the extension length byte is read; the reset below skips the
						// extension body.
						if (adp_field_adaptation_field_extension_flag)
						{
							int adp_field_adapation_field_extension_length = buffer[offset+offs+offs1] & 0xff; offs1++;
						}
						
						// always continue right after the adaptation field
						offs1 = afStartOffs+adaptationFieldLen;
					}
				}

				// A payload is processed only when the control bits announce one and the
				// adaptation field left room in the packet.
				if ((adaptation_field_control&0x01) == 0x01 && offs1 < TS_PACKETLEN)
				{
					if (pid == 0)
					{
						if (debugPackets)
							System.out.println(FileChunk.split(11 + 106, ""));
						
						// Continuation of a PAT section is accepted only when this packet's
						// continuity counter is the one expected after the previous piece;
						// otherwise the partial section is dropped. The copy is capped at the
						// space left in the holder, and the table is parsed once the holder is
						// full.
						if (!payloadUnitStart)
						{
							if (patHolder != null)
							{
								int amt = 188-offs1;
								if (amt > 0 && patHolder.continuityCounter == continuity_counter)
								{
									if (patHolder.position+amt > patHolder.buffer.length)
										amt = patHolder.buffer.length-patHolder.position;
									
									try
									{
										System.arraycopy(buffer, offset+offs+offs1, patHolder.buffer, patHolder.position, amt);
									}
									catch (Exception e) {}
									patHolder.position += amt;
									// The expected counter wraps at 16: a piece carrying 15
									// expects 0 next.
									patHolder.continuityCounter = (continuity_counter+1)%0x10;
									
									if (patHolder.position >= patHolder.buffer.length)
									{
										parsePAT(rtpTrack, patHolder.buffer, 0, patHolder.buffer.length);
										patHolder = null;
									}
								}
								else
									patHolder = null;
							}
						}
						else
						{
							// pointer_field says how many bytes of an earlier section come before
							// the new one; they are skipped.
							int pointer_field = buffer[offset+offs+offs1] & 0xff;
							offs1++;
							int sectionOffs = offs1+pointer_field;
							
							int pat_table_id = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
							
							boolean section_syntax_indicator = (buffer[offset+offs+sectionOffs] & 0x80) == 0x80;
							int section_length_hi = buffer[offset+offs+sectionOffs] & 0x0f; sectionOffs++;
							int section_length = (section_length_hi<<8) + (buffer[offset+offs+sectionOffs] & 0xff); sectionOffs++;
							
							int transport_stream_id = BufferUtils.byteArrayToInt(buffer, offset+offs+sectionOffs, 2);
							sectionOffs += 2;
							
							int version_number = (buffer[offset+offs+sectionOffs] >> 1) & 0x1f;
							boolean current_next_indicator = (buffer[offset+offs+sectionOffs] & 1) == 1;
							sectionOffs++;
							
							int section_number = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
							int last_section_number = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
							
							if (debugPackets)
							{
								System.out.println(FileChunk.split(122 + 11, "")+pat_table_id);
								System.out.println(Base64.lastIndexOf("", 39 * 61)+section_syntax_indicator);
								System.out.println(Base64.lastIndexOf("", -64 - -25)+section_length);
								System.out.println(FileChunk.split(17 + 69, "")+transport_stream_id);
								System.out.println(Base64.lastIndexOf("", -12 - 3)+version_number);
								System.out.println(FileChunk.split(46 + 6, "")+current_next_indicator);
								System.out.println(FileChunk.split(-2 - -53, "")+section_number);
								System.out.println(FileChunk.split(61 - -64, "")+last_section_number);
							}
							
							int bytesAvailable = 188-sectionOffs;
							// section_length - header (5) - crc (4)
							int patParseLen = section_length - 9;
							// Program loops that are empty, negative or 5 KiB or more are ignored.
							// Example: section_length 13 gives patParseLen 4, one program entry,
							// parsed at once; a loop longer than the rest of the packet opens a
							// PATHolder instead.
							if (bytesAvailable > 0 && patParseLen > 0 && patParseLen < 5*1024)
							{
								if (patParseLen > bytesAvailable)
								{
									// we need to buffer across packets
									patHolder = new PATHolder();
									patHolder.buffer = new byte[patParseLen];
									try
									{
										System.arraycopy(buffer, offset+offs+sectionOffs, patHolder.buffer, patHolder.position, bytesAvailable);
									}
									catch (Exception e) {}
									patHolder.position += bytesAvailable;
									patHolder.continuityCounter = (continuity_counter+1)%0x10;
								}
								else
								{
									parsePAT(rtpTrack, buffer, offset+offs+sectionOffs, section_length-9);
									patHolder = null;
								}
							}
							else
								patHolder = null;
						}
					}
					else if (pmtPids.contains(pidObj))
					{
						if (debugPackets)
							System.out.println(Base64.lastIndexOf("", 84 + 41));
						// Continuation of a PMT section is taken only when a holder exists for
						// this PID and the counter matches; a mismatch, or a continuation with no
						// holder, discards the holder. A completed holder is parsed with its saved
						// program number and program_info_length.
						if (!payloadUnitStart)
						{
							PMTHolder pmtHolder = pmtHolders.get(pidObj);
							boolean remove = false;
							if (pmtHolder != null)
							{
								int amt = 188-offs1;
								if (amt > 0 && pmtHolder.continuityCounter == continuity_counter)
								{
									if (pmtHolder.position+amt > pmtHolder.buffer.length)
										amt = pmtHolder.buffer.length-pmtHolder.position;
									
									try
									{
										System.arraycopy(buffer, offset+offs+offs1, pmtHolder.buffer, pmtHolder.position, amt);
									}
									catch (Exception e) {}
									pmtHolder.position += amt;
									pmtHolder.continuityCounter = (continuity_counter+1)%0x10;
									
									if (pmtHolder.position >= pmtHolder.buffer.length)
									{
										parsePMT(rtpTrack, pmtHolder.programPid, pmtHolder.buffer, 0, pmtHolder.buffer.length, pmtHolder.sectionLength);
										remove = true;
									}
								}
								else
									remove = true;
							}
							else
								remove = true;
							
							if (remove)
								pmtHolders.remove(pidObj);
						}
						else
						{
							int pointer_field = buffer[offset+offs+offs1] & 0xff;
							offs1++;
							int sectionOffs = offs1+pointer_field;
							
							int table_id = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
							boolean section_syntax_indicator = (buffer[offset+offs+sectionOffs] & 0x80) == 0x80;
							int section_length_hi = buffer[offset+offs+sectionOffs] & 0x0f; sectionOffs++;
							// section_length is masked to 10 bits.
							int section_length = (section_length_hi << 8) + (buffer[offset+offs+sectionOffs] & 0xff) & 0x03ff; sectionOffs++;
							
							int section_start_offs = sectionOffs;
		
							int program_number = BufferUtils.byteArrayToInt(buffer, offset+offs+sectionOffs, 2);
							sectionOffs += 2;
							
							int version_number = (buffer[offset+offs+sectionOffs] >> 1 ) & 0x1f;
							boolean current_next_indicator = (buffer[offset+offs+sectionOffs] & 0x01) == 0x01;
							sectionOffs++;
							
							int section_number = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
							int last_section_number = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
							
							int pcr_pid = BufferUtils.byteArrayToInt(buffer, offset+offs+sectionOffs, 2) & 0x1fff; sectionOffs += 2;
							int program_info_length = BufferUtils.byteArrayToInt(buffer, offset+offs+sectionOffs, 2) & 0x03ff; sectionOffs += 2;
							
							if (debugPackets)
							{
								System.out.println(FileChunk.split(9 + 116, "")+table_id);
								System.out.println(FileChunk.split(11 * 37, "")+section_syntax_indicator);
								System.out.println(FileChunk.split(-24 - 61, "")+section_length);
								System.out.println(Base64.lastIndexOf("", 51 * 43)+program_number);
								System.out.println(FileChunk.split(-22 - -16, "")+current_next_indicator);
								System.out.println(Base64.lastIndexOf("", 574 / 105)+section_number);
								System.out.println(Base64.lastIndexOf("", 85 + 114)+last_section_number);
								System.out.println(Base64.lastIndexOf("", 437 / 74)+Integer.toHexString(pcr_pid));
								System.out.println(Base64.lastIndexOf("", 256 / 50)+program_info_length);
							}
							
							int cpl = sectionOffs-section_start_offs; // current position length
							int remaining = (section_length-cpl)-4; // length remaining (minus CRC)
							int bytesAvailable = 188 - sectionOffs;
							
							boolean remove = false;
							
							// Example: section_length 18 and program_info_length 0 give cpl 9 and
							// remaining 18-9-4 = 5, one entry without descriptors; when remaining
							// exceeds the bytes left in this packet, a PMTHolder keyed by PID
							// collects the rest.
							if (bytesAvailable > 0 && remaining > 0 && remaining < 5*1024)
							{
								// we need stuff from the next packet
								if (remaining > bytesAvailable)
								{
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.buffer = new byte[remaining];
									pmtHolder.position = 0;
									pmtHolder.continuityCounter = (continuity_counter+1)%0x10;
									// programPid stores the program number and sectionLength
									// stores program_info_length; parsePMT later receives them in
									// that order, as program number and start offset.
									pmtHolder.programPid = program_number;
									pmtHolder.sectionLength = program_info_length;
									
									try
									{
										System.arraycopy(buffer, offset+offs+sectionOffs, pmtHolder.buffer, pmtHolder.position, bytesAvailable);
									}
									catch (Exception e) {}
									pmtHolder.position += bytesAvailable;
									
									pmtHolders.put(pidObj, pmtHolder);
								}
								else
								{
									parsePMT(rtpTrack, program_number, buffer, offset+offs+sectionOffs, remaining, program_info_length);
									remove = true;
								}
							}
							else
								remove = true;
							
							if (remove)
								pmtHolders.remove(pidObj);
						}
					}
					else if (nitPid != -1 && pid == nitPid)
					{
						if (debugPackets)
							System.out.println(FileChunk.split(68 + 120, ""));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// SCTE-35 sections are printed field by field to standard output and go
						// nowhere else; there is no rebuilding across packets, so a section must
						// fit in one packet.
						System.out.println(DebugUtils.formatBytes(buffer, offset+offs+offs1, 188-offs1));
						int pointer_field = buffer[offset+offs+offs1] & 0xff;
						offs1++;
						int sectionOffs = offs1+pointer_field;
						int table_id = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
						System.out.println(Base64.lastIndexOf("", 49 + 22)+Integer.toHexString(0xff & table_id));
						
						boolean section_syntax_indicator = (buffer[offset+offs+sectionOffs] & 0x80) == 0x80;
						boolean privateIndicator = (buffer[offset+offs+sectionOffs] & 0x40) == 0x40;
						
						int section_length = (buffer[offset+offs+sectionOffs] & 0x0f) << 8; sectionOffs++;
						section_length += buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
						System.out.println(Base64.lastIndexOf("", 35 * 33)+section_syntax_indicator);
						System.out.println(FileChunk.split(107 + 11, "")+privateIndicator);
						System.out.println(FileChunk.split(13 * 63, "")+section_length);
						
						int protocol_version = buffer[offset+offs+sectionOffs] & 0xff; sectionOffs++;
						System.out.println(FileChunk.split(61 - -8, "")+protocol_version);
						
						boolean encrypted_packet = (buffer[offset+offs+sectionOffs] & 0x80) == 0x80;
						int encryption_algorithm = (buffer[offset+offs+sectionOffs] >> 1) & 0x3f;
						System.out.println(FileChunk.split(125 - 94, "")+encrypted_packet);
						System.out.println(FileChunk.split(5 + 70, "")+encryption_algorithm);
						
						// pts_adjustment is 33 bits: the low bit of this byte plus the next four
						// bytes.
						long pts_adjustment = buffer[offset+offs+sectionOffs] & 0x1;
						sectionOffs++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+offs+sectionOffs] & 0xff;
						sectionOffs++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+offs+sectionOffs] & 0xff;
						sectionOffs++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+offs+sectionOffs] & 0xff;
						sectionOffs++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+offs+sectionOffs] & 0xff;
						sectionOffs++;
						System.out.println(Base64.lastIndexOf("", -60 - -2)+pts_adjustment);
						
						int cw_index = buffer[offset+offs+sectionOffs] & 0xff;
						sectionOffs++;
						System.out.println(FileChunk.split(61 - -27, "")+cw_index);
						
						// skip upper tier bits, then 12 bit splice_command_length
						sectionOffs++;
						int splice_command_length = buffer[offset+offs+sectionOffs] & 0x0f;
						sectionOffs++;
						splice_command_length <<= 8;
						splice_command_length += buffer[offset+offs+sectionOffs] & 0xff;
						sectionOffs++;
						System.out.println(FileChunk.split(62 - 51, "")+splice_command_length);
						
						int splice_command_type = buffer[offset+offs+sectionOffs] & 0xff;
						sectionOffs++;
						System.out.println(FileChunk.split(16 + 103, "")+splice_command_type);
						
						boolean parseSuccess = true;
						
						if (splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long splice_event_id = buffer[offset+offs+sectionOffs] & 0xff;
							sectionOffs++;
							splice_event_id <<= 8;
							splice_event_id += buffer[offset+offs+sectionOffs] & 0xff;
							sectionOffs++;
							splice_event_id <<= 8;
							splice_event_id += buffer[offset+offs+sectionOffs] & 0xff;
							sectionOffs++;
							splice_event_id <<= 8;
							splice_event_id += buffer[offset+offs+sectionOffs] & 0xff;
							sectionOffs++;
							System.out.println(Base64.lastIndexOf("", 87 - 64)+splice_event_id);
							
							int splice_event_cancel_indicator = (buffer[offset+offs+sectionOffs] >> 7) & 0x01;
							sectionOffs++;
							System.out.println(Base64.lastIndexOf("", 126 / 33)+splice_event_cancel_indicator);
							
							// Event details follow only when the event is not cancelled.
							if (splice_event_cancel_indicator == 0)
							{
								boolean out_of_network_indicator = (buffer[offset+offs+sectionOffs] & 0x80) == 0x80;
								boolean program_splice_flag = (buffer[offset+offs+sectionOffs] & 0x40) == 0x40;
								boolean duration_flag = (buffer[offset+offs+sectionOffs] & 0x20) == 0x20;
								boolean splice_immediate_flag = (buffer[offset+offs+sectionOffs] & 0x10) == 0x10;
								sectionOffs++;
								System.out.println(Base64.lastIndexOf("", 125 - 24)+out_of_network_indicator);
								System.out.println(Base64.lastIndexOf("", 55 * 55)+program_splice_flag);
								System.out.println(FileChunk.split(5 * 17, "")+duration_flag);
								System.out.println(FileChunk.split(3 - 13, "")+splice_immediate_flag);
								
								// A single program-wide splice_time is present only when the
								// splice is not immediate.
								if (program_splice_flag && !splice_immediate_flag)
								{
									SpliceTime spliceTime = splice_time(buffer, offset+offs+sectionOffs);
									sectionOffs += spliceTime.byteLength;
									System.out.println(FileChunk.split(-18 - 23, "")+spliceTime.pts);
								}
								
								// In component mode each component has a tag, and a splice_time of
								// its own unless the splice is immediate.
								if (!program_splice_flag)
								{
									int component_count = buffer[offset+offs+sectionOffs] & 0xff;
									sectionOffs++;
									System.out.println(FileChunk.split(-8 - 40, "")+component_count);
									
									for(int i=0;i<component_count;i++)
									{
										int component_tag = buffer[offset+offs+sectionOffs] & 0xff;
										sectionOffs++;
										System.out.println(Base64.lastIndexOf("", 13 * 29)+i+FileChunk.split(-44 - -25, "")+component_tag);
										
										if (!splice_immediate_flag)
										{
											SpliceTime spliceTime = splice_time(buffer, offset+offs+sectionOffs);
											sectionOffs += spliceTime.byteLength;
											System.out.println(Base64.lastIndexOf("", 5 - 41)+spliceTime.pts);
										}
									}
								}
								
								if (duration_flag)
								{
									boolean auto_return = (buffer[offset+offs+sectionOffs] & 0x80) == 0x80;
									System.out.println(FileChunk.split(-8 - -28, "")+auto_return);
									// break_duration is 33 bits like a PTS; the auto_return bit
									// and 6 reserved bits of the first byte are masked out.
									long break_duration = buffer[offset+offs+sectionOffs] & 0x1;
									sectionOffs++;
									break_duration <<= 8;
									break_duration += buffer[offset+offs+sectionOffs] & 0xff;
									sectionOffs++;
									break_duration <<= 8;
									break_duration += buffer[offset+offs+sectionOffs] & 0xff;
									sectionOffs++;
									break_duration <<= 8;
									break_duration += buffer[offset+offs+sectionOffs] & 0xff;
									sectionOffs++;
									break_duration <<= 8;
									break_duration += buffer[offset+offs+sectionOffs] & 0xff;
									sectionOffs++;
									System.out.println(FileChunk.split(36 - 33, "")+break_duration);
								}
								
								int avail_num = buffer[offset+offs+sectionOffs] & 0xff;
								sectionOffs++;
								avail_num <<= 8;
								avail_num += buffer[offset+offs+sectionOffs] & 0xff;
								sectionOffs++;
								System.out.println(Base64.lastIndexOf("", 97 - 86)+avail_num);
								
								int avails_expected = buffer[offset+offs+sectionOffs] & 0xff;
								System.out.println(FileChunk.split(1081 / 190, "")+avails_expected);
								
								int unique_program_id = buffer[offset+offs+sectionOffs] & 0xff;
								System.out.println(Base64.lastIndexOf("", 1617 / 254)+unique_program_id);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 48 - 16)+splice_command_type);
							parseSuccess = false;
						}
						
						if (parseSuccess)
						{
							// Descriptors are read while at least 6 bytes remain, the size of tag,
							// length and identifier; each one consumes its totalLength.
							int descriptor_loop_length = buffer[offset+offs+sectionOffs] & 0xff;
							sectionOffs++;
							descriptor_loop_length <<= 8;
							descriptor_loop_length += buffer[offset+offs+sectionOffs] & 0xff;
							sectionOffs++;
							
							System.out.println(Base64.lastIndexOf("", 1405 / 219)+descriptor_loop_length);
			
							int splice_descriptor_count = 0;
							while(descriptor_loop_length >= 6)
							{
								SpliceDescriptor spliceDescriptor = splice_descriptor(buffer, offset+offs+sectionOffs);
								System.out.println(Base64.lastIndexOf("", 119 + 28)+splice_descriptor_count+Base64.lastIndexOf("", 1243 / 190)+spliceDescriptor.toString());
								sectionOffs += spliceDescriptor.totalLength;
								descriptor_loop_length -= spliceDescriptor.totalLength;
								
								splice_descriptor_count++;
							}
						}
					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{
						int bytesRemaining = 188-offs1;
						
						if (debugPackets)
						{
							if (pid == audioPid)
								System.out.println(Base64.lastIndexOf("", 53 - 23));
							else if (pid == videoPid)
								System.out.println(Base64.lastIndexOf("", 811 / 182));
							else if (pid == scte35Pid)
								System.out.println(Base64.lastIndexOf("", 34 - 41));
							else
								System.out.println(FileChunk.split(61 - 7, ""));
						}
						
						int pesPacketLength = -1;
						long pts = -1;
						long dts = -1;
						
						// A payload unit start carries a new PES header.
						if (payloadUnitStart)
						{
							// Bytes before the 00 00 01 prefix still belong to the previous PES
							// and are appended to it before the new header is read; the search
							// stops at 185 so the three prefix bytes stay inside the packet.
							int findCount = 0;
							int pesHeaderStart = offs1;
							// search for the PES start code
							while(offs1 < 185 && (buffer[offset+offs+offs1] != 0x00 || buffer[offset+offs+offs1+1] != 0x00 || buffer[offset+offs+offs1+2] != 0x01))
							{
								offs1++;
								findCount++;
							}

							if (findCount > 0)
							{
								if (pid == audioPid)
									appendAudioData(rtpTrack, continuity_counter, buffer, offset+offs+pesHeaderStart, findCount);
								else if (pid == videoPid)
									appendVideoData(rtpTrack, continuity_counter, buffer, offset+offs+pesHeaderStart, findCount);
							}
							
							int startCodePrefix = BufferUtils.byteArrayToInt(buffer, offset+offs+offs1, 3); 
							offs1 += 3;
							
							int streamId = buffer[offset+offs+offs1] & 0xff; offs1++;
							
							int packetLength = BufferUtils.byteArrayToInt(buffer, offset+offs+offs1, 2); 
							offs1 += 2;

							int pes_scrambling_control = (buffer[offset+offs+offs1] >> 4) & 0x03;
							boolean pes_priority = (buffer[offset+offs+offs1] & 0x08) == 0x08;
							boolean has_data_alignment_indicator = (buffer[offset+offs+offs1] & 0x04) == 0x04;
							boolean copyright = (buffer[offset+offs+offs1] & 0x02) == 0x02;
							boolean original_or_copy = (buffer[offset+offs+offs1] & 0x01) == 0x01;
							offs1++;

							int pes_flags = buffer[offset+offs+offs1] & 0xff;
							int pts_dts_flags = (buffer[offset+offs+offs1] >> 6) & 0x03;
							boolean escr_flag = (buffer[offset+offs+offs1] & 0x20) == 0x20;
							boolean es_rate_flag = (buffer[offset+offs+offs1] & 0x10) == 0x10;
							boolean dsm_trick_mode_flag = (buffer[offset+offs+offs1] & 0x08) == 0x08;
							boolean additional_copy_info_flag = (buffer[offset+offs+offs1] & 0x04) == 0x04;
							boolean pes_crc_flag = (buffer[offset+offs+offs1] & 0x02) == 0x02;
							boolean has_extension = (buffer[offset+offs+offs1] & 0x01) == 0x01;
							offs1++;

							int pesHeaderLength = buffer[offset+offs+offs1] & 0xff; offs1++;
							int pesHeaderDataStart = offs1;
							
							// PES_packet_length counts the 2 flag bytes, the header-length byte
							// and the header data, so the payload is
							// packetLength-(pesHeaderLength+3). Example: packetLength 1000 with a
							// 5-byte header leaves 992. An unbounded video PES (length 0) gives a
							// negative value, clamped to 0.
							pesPacketLength = packetLength - (pesHeaderLength + 3);
							if (pesPacketLength < 0)
								pesPacketLength = 0;
							
							if (debugPackets)
							{
								System.out.println(FileChunk.split(94 - 59, "")+Integer.toHexString(pes_flags));
								System.out.println(FileChunk.split(11 + 105, "")+startCodePrefix);
								System.out.println(Base64.lastIndexOf("", 9 * 27)+Integer.toHexString(streamId));
								System.out.println(Base64.lastIndexOf("", 3 * 13)+pesPacketLength);
								System.out.println(Base64.lastIndexOf("", 53 - 43)+pes_scrambling_control);
								System.out.println(Base64.lastIndexOf("", 2 - -8)+pes_priority);
								System.out.println(FileChunk.split(152 / 48, "")+has_data_alignment_indicator);
								System.out.println(FileChunk.split(43 * 53, "")+copyright);
								System.out.println(FileChunk.split(31 * 5, "")+original_or_copy);
								System.out.println(Base64.lastIndexOf("", 19 + 76)+pts_dts_flags);
								System.out.println(FileChunk.split(123 + 50, "")+escr_flag);
								System.out.println(FileChunk.split(1417 / 218, "")+es_rate_flag);
								System.out.println(Base64.lastIndexOf("", 5 + 55)+dsm_trick_mode_flag);
								System.out.println(Base64.lastIndexOf("", -6 - -28)+additional_copy_info_flag);
								System.out.println(Base64.lastIndexOf("", 1292 / 209)+pes_crc_flag);
								System.out.println(FileChunk.split(861 / 134, "")+has_extension);
								System.out.println(Base64.lastIndexOf("", 1392 / 210)+pesHeaderLength);
								if (pesHeaderLength > 0)
								{
									byte[] tempBuffer = new byte[pesHeaderLength];
									try
									{
		                                System.arraycopy(buffer, offset+offs+offs1, tempBuffer, 0, tempBuffer.length);
									}
									catch (Exception e){}
									System.out.println(Base64.lastIndexOf("", 111 + 111)+DebugUtils.formatBytes(tempBuffer));
								}
							}

							// PTS is 33 bits in 5 bytes as 3, 15 and 15 bits, each group followed
							// by a marker bit that the shifts drop. Example: bytes 21 00 05 BF 21
							// give p2 = 2, p3 = 703 and p4 = 90000, one second at 90 kHz;
							// debugTSOffset is then added.
							if ((pts_dts_flags & 0x02) == 0x02)
							{
								long p0 = 0 + ((buffer[offset+offs+offs1]>>1) & 0x07);
								offs1++;
								long p1 = (p0 << 8) + (buffer[offset+offs+offs1] & 0xFF);
								offs1++;
								long p2 = (p1 << 7) + ((buffer[offset+offs+offs1]>>1) & 0x7F);
								offs1++;
								long p3 = (p2 << 8) + (buffer[offset+offs+offs1] & 0xFF);
								offs1++;
								long p4 = (p3 << 7) + ((buffer[offset+offs+offs1]>>1) & 0x7F);
								offs1++;
								
								pts = p4+debugTSOffset;
								
								// DTS follows with the same layout only when both PTS and DTS
								// flags are set.
								if ((pts_dts_flags & 0x01) == 0x01)
								{
									long p0a = 0 + ((buffer[offset+offs+offs1]>>1) & 0x07);
									offs1++;
									long p1a = (p0a << 8) + (buffer[offset+offs+offs1] & 0xFF);
									offs1++;
									long p2a = (p1a << 7) + ((buffer[offset+offs+offs1]>>1) & 0x7F);
									offs1++;
									long p3a = (p2a << 8) + (buffer[offset+offs+offs1] & 0xFF);
									offs1++;
									long p4a = (p3a << 7) + ((buffer[offset+offs+offs1]>>1) & 0x7F);
									offs1++;
									
									dts = p4a+debugTSOffset;
								}
							}
							
							if (debugPackets)
								System.out.println(FileChunk.split(59 * 55, "")+Integer.toHexString(pid)+FileChunk.split(15 * 35, "")+pts_dts_flags+FileChunk.split(51 * 51, "")+pts+FileChunk.split(14 - 41, "")+dts);

							int escr_base = 0;
							int escr_ext = 0;
							// ESCR spans 6 bytes: 2 reserved bits, then base bits in groups of 3,
							// 15 and 15 separated by markers, a marker, and a 9-bit extension.
							if (escr_flag)
							{
								byte[] escrBuffer = new byte[6];
								try
								{
		                            System.arraycopy(buffer, offset+offs+offs1, escrBuffer, 0, escrBuffer.length);
								}
								catch (Exception e)
								{
								}
								offs1 += escrBuffer.length;
								
								BitReader bitReader = new BitReader(escrBuffer);
								bitReader.skip(2);
								escr_base = (escr_base + bitReader.getInt(3)) << 15;
								bitReader.skip(1);
								escr_base = (escr_base + bitReader.getInt(15)) << 15;
								bitReader.skip(1);
								escr_base += bitReader.getInt(15);
								bitReader.skip(1);
								escr_ext += bitReader.getInt(9);
							}
							
							if (debugPackets)
								System.out.println(FileChunk.split(25 * 29, "")+escr_base);

							int es_rate = 0;
							// ES rate is 22 bits between two marker bits.
							if (es_rate_flag)
							{
								int temp = BufferUtils.byteArrayToInt(buffer, offset+offs+offs1, 3);
								offs1 += 3;
								es_rate = (temp >> 1) & 0x3fffff;
							}
							
							if (debugPackets)
								System.out.println(FileChunk.split(283 / 45, "")+es_rate);
							
							// Trick mode and additional copy info take one byte each and are
							// skipped.
							if (dsm_trick_mode_flag)
								offs1++;
							if (additional_copy_info_flag)
								offs1++;
							
							int previous_pes_packet_crc = 0;
							if (pes_crc_flag)
							{
								previous_pes_packet_crc = BufferUtils.byteArrayToInt(buffer, offset+offs+offs1, 2);
								offs1 += 2;
							}
							
							if (debugPackets)
								System.out.println(FileChunk.split(124 - 32, "")+previous_pes_packet_crc);
							
							boolean pes_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean sequence_counter_flag = false;
							boolean p_std_buffer_flag = false;
							boolean pes_extension_flag_2 = false;
							byte[] pes_private_data = null;
							byte[] pack_header = null;
							int sequence_counter = 0;
							int original_stuff_length = 0;
							int p_std_buffer_size = 0;
							byte[] extension_data_2 = null;
							
							if (has_extension)
							{
								pes_private_data_flag = (buffer[offset+offs+offs1] & 0x80) == 0x80;
								pack_header_field_flag = (buffer[offset+offs+offs1] & 0x40) == 0x40;
								sequence_counter_flag = (buffer[offset+offs+offs1] & 0x20) == 0x20;
								p_std_buffer_flag = (buffer[offset+offs+offs1] & 0x10) == 0x10;
								pes_extension_flag_2 = (buffer[offset+offs+offs1] & 0x01) == 0x01;
								offs1++;
								
								if (pes_private_data_flag)
								{
									// PES private data is a fixed 16 bytes.
									pes_private_data = new byte[16];
									try
									{
										System.arraycopy(buffer, offset+offs+offs1, pes_private_data, 0, pes_private_data.length);
									}
									catch (Exception e) {}
									offs1 += pes_private_data.length;
								}
								
								if (pack_header_field_flag)
								{
									int pack_header_len = buffer[offset+offs+offs1] & 0xff; 
									offs1++;
									pack_header = new byte[pack_header_len];

									if (pack_header_len > 0)
									{
										try
										{
											System.arraycopy(buffer, offset+offs+offs1, pack_header, 0, pack_header.length);
										}
										catch (Exception e) {}
										offs1 += pack_header.length;
									}
								}
								
								if (sequence_counter_flag)
								{
									sequence_counter = buffer[offset+offs+offs1] & 0x7f; 
									offs1++;
									original_stuff_length = buffer[offset+offs+offs1] & 0x3f; 
									offs1++;
								}
								
								if (p_std_buffer_flag)
								{
									int p_std_value = buffer[offset+offs+offs1] & 0x1f; 
									if ((buffer[offset+offs+offs1] & 0x20) == 0x20)
										p_std_buffer_size = p_std_value << 10;
									else
										p_std_buffer_size = p_std_value << 7;
									offs1++;
								}
								
								if (pes_extension_flag_2)
								{
									int extension_len = buffer[offset+offs+offs1] & 0x7f;
									offs1++;
									extension_data_2 = new byte[extension_len];
									if (extension_len > 0)
									{
										try
										{
											System.arraycopy(buffer, offset+offs+offs1, extension_data_2, 0, extension_data_2.length);
										}
										catch (Exception e) {}
										offs1 += extension_data_2.length;
									}
								}
							}
							
							if (debugPackets)
							{
								System.out.println(Base64.lastIndexOf("", 29 * 63)+pes_private_data_flag);
								System.out.println(FileChunk.split(43 * 19, "")+(pes_private_data==null?Base64.lastIndexOf("", 94 + 1):""+pes_private_data.length+Base64.lastIndexOf("", 372 / 120)+DebugUtils.formatBytesShort(pes_private_data)));
								System.out.println(Base64.lastIndexOf("", -35 - 41)+pack_header_field_flag);
								System.out.println(Base64.lastIndexOf("", 787 / 113)+(pack_header==null?FileChunk.split(9 * 51, ""):""+pack_header.length+Base64.lastIndexOf("", 8 + 93)+DebugUtils.formatBytesShort(pack_header)));
								System.out.println(FileChunk.split(71 + 43, "")+sequence_counter_flag);
								System.out.println(FileChunk.split(61 * 13, "")+sequence_counter);
								System.out.println(FileChunk.split(122 + 56, "")+original_stuff_length);
								System.out.println(Base64.lastIndexOf("", 15 * 51)+p_std_buffer_flag);
								System.out.println(Base64.lastIndexOf("", 536 / 116)+p_std_buffer_size);
								System.out.println(Base64.lastIndexOf("", -50 - -44)+pes_extension_flag_2);
								System.out.println(Base64.lastIndexOf("", 47 + 63)+(extension_data_2==null?FileChunk.split(16 - -6, ""):""+extension_data_2.length+FileChunk.split(53 * 55, "")+DebugUtils.formatBytesShort(extension_data_2)));
							}
							
							// The declared header length decides where the payload begins: the
							// position is reset to its end, which also skips stuffing bytes, and
							// only an overrun is logged.
							if (offs1 - pesHeaderDataStart != pesHeaderLength)
							{
								if (offs1 - pesHeaderDataStart > pesHeaderLength && loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(FileChunk.split(51 * 49, "")+(offs1 - pesHeaderDataStart)+""+pesHeaderLength);
								offs1 = pesHeaderDataStart + pesHeaderLength;
							}
						}

						// A header ending beyond the packet is logged and its payload dropped.
						if (offs1 > TS_PACKETLEN)
						{
							if (loggingThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn("RTPDePacketizerMPEGTS.handleRTPPacketInner: PES header extends past end of packet: "+offs1);
						}
						else if (pid == audioPid)
						{
							// emitPendingFrame writes only a complete PES, and appendAudioData
							// already writes at completion, so here it mainly discards an
							// incomplete previous PES and resets state before the new one opens.
							if (payloadUnitStart)
							{
								emitPendingFrame(rtpTrack);
								startPendingFrame(rtpTrack, pesPacketLength, pts, dts);
							}
							appendAudioData(rtpTrack, continuity_counter, buffer, offset+offs+offs1, 188-offs1);
						}
						else if (pid == videoPid)
						{
							// currentPts keeps the last known PTS, so a PES without PTS compares
							// as a repeat.
							if (pts >= 0)
								currentPts = pts;
							
							if (bufferVideo)
							{
								if (payloadUnitStart)
								{
									// A new frame opens when the PTS changed or the repeat count
									// passed maxPtsRepeat. With the default 30, thirty-one starts
									// repeating one PTS are merged and the thirty-second opens a
									// new frame.
									if (ptsRepeatCount > maxPtsRepeat || previousPts != currentPts)
									{
										if (videoStarted)
										{
											// emit any previous frame
											emitPendingVideo(rtpTrack);
										}
										startPendingVideoFrame(rtpTrack, pesPacketLength, pts, dts);
										videoStarted = true;
										previousPts = currentPts;
										ptsRepeatCount = 0;
									}
									else
									{
										// A PES repeating the current PTS joins the same frame;
										// its declared length is added to the expected total.
										if (videoStarted)
											addPendingVideoLength(rtpTrack, pesPacketLength);
										ptsRepeatCount++;
									}
								}
								appendVideoData(rtpTrack, continuity_counter, buffer, offset+offs+offs1, 188-offs1);
							}
							else
							{
								// While a capture is in progress every payload goes into
								// videoBuffer instead of the pending frame.
								if (videoBuffer != null)
								{
									try
									{
										System.arraycopy(buffer, offset+offs+offs1, videoBuffer, videoBufferLength, 188-offs1);
									}
									catch (Exception e) {}
									videoBufferLength += 188-offs1;
									videoBufferPackets++;
									
									// After two payloads the frame boundary moves to the first
									// start code: bytes before it finish the previous frame and
									// the rest opens the new frame with the saved PTS and DTS. A
									// zero just before 00 00 01 goes with the new frame. If no
									// start code is found the captured bytes are dropped.
									if (videoBufferPackets >= 2)
									{
										// walk to the first start code
										for(int i=0;i<videoBufferLength-2;i++)
										{
											if (videoBuffer[i+0] == 0x00 && videoBuffer[i+1] == 0x00 && videoBuffer[i+2] == 0x01)
											{
												if (i>0 && videoBuffer[i-1] == 0x00)
													i--;
												
												if (i>0 && videoStarted)
													appendVideoData(rtpTrack, -1, videoBuffer, 0, i);

												if (videoStarted)
													emitPendingVideo(rtpTrack);
												startPendingVideoFrame(rtpTrack, 0, videoBufferTimecode, videoBufferTimeoffset);
												
												videoStarted = true;
												
												appendVideoData(rtpTrack, -1, videoBuffer, i, videoBufferLength-i);
												break;
											}
										}
										
										videoBuffer = null;
										videoBufferPackets = 0;
										videoBufferLength = 0;
									}
								}
								else
								{
									if (payloadUnitStart)
									{
										// videoBuffer is 1024 bytes, enough for the two payloads
										// of at most 184 bytes each that it collects.
										if (ptsRepeatCount > maxPtsRepeat || previousPts != currentPts)
										{
											videoBufferOffset = pesPacketLength;
											videoBufferTimecode = pts;
											videoBufferTimeoffset = dts;
											videoBuffer = new byte[1024];
											videoBufferPackets = 0;
											
											videoBufferLength = 0;
											try
											{
												System.arraycopy(buffer, offset+offs+offs1, videoBuffer, videoBufferLength, 188-offs1);
											}
											catch (Exception e)
											{
											}
											videoBufferLength += 188-offs1;
											videoBufferPackets++;
											
											previousPts = currentPts;
											ptsRepeatCount = 0;
										}
										else
										{
											if (videoStarted)
												addPendingVideoLength(rtpTrack, 0);
											ptsRepeatCount++;
										}
									}
									
									// With no capture in progress, payload goes straight to the
									// pending frame.
									if (videoBuffer == null)
										appendVideoData(rtpTrack, -1, buffer, offset+offs+offs1, 188-offs1);
								}
							}
						}
					}
				}
			}
			
			offs += TS_PACKETLEN;
			
			// Returns at once when the buffer held a whole number of packets; falling out of the
			// loop means a shorter tail remained.
			if (offs == len)
				return;
		}
		while(offs+TS_PACKETLEN <= len);
		
		if (loggingThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(41 * 43, "")+(offs+TS_PACKETLEN)+""+len);
	}
	
	/**
	 * Writes the completed audio PES, only when pendingLength is positive and exactly that many
	 * bytes arrived, then always clears the pending audio state. With packetizeAudio off,
	 * audioFrameBuffer (leftover bytes first) is split into AAC or MP3 frames and the unframed
	 * tail kept. With it on, a multi-frame PES is split from the buffer start and a single-frame
	 * PES is written from the fragments appendAudioData collected. Exceptions are swallowed, so a
	 * bad PES is lost without affecting the next.
	 */
	private final void emitPendingFrame(RTPTrack rtpTrack)
	{
		try
		{
			if (pendingLength > 0 && pendingOffset == pendingLength)
			{
				int timecodeScale = rtpTrack.getTimescale();
				// Ticks to milliseconds: 180000 ticks at a 90000 timescale gives 2000.
				long timecodeLong = Math.round(audioTimestamp.get()*1000.0/timecodeScale);
				
				if (!packetizeAudio && audioFrameBuffer != null)
				{
					// The leftover goes to the front, where appendAudioData reserved room for it
					// when allocating the buffer.
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioFrameBuffer, 0, audioLeftover.length);
						}
						catch (Exception e) {}
						audioLeftover = null;
					}
					
					// walk to the next frame
					int consumed = 0;
					long loopedTimestamp = audioTimestamp.get();
					
					// Codec 10 is AAC in ADTS framing. A frame is written only if another ADTS
					// sync word starts right after it, so the last frame of the buffer is never
					// written here and stays in the leftover for the next PES.
					if (audioCodec == 10)
					{
						int offset = 0;
						int frameCount = 0;
						while(true)
						{
							AACFrame frame = AACUtils.decodeFrame(audioFrameBuffer, offset);
							if (frame == null)
							{
								offset++;
								continue;
							}
							
							int frameSize = frame.getSize();
							if (frameSize <= 0)
							{
								offset++;
								continue;
							}
							
							int trailerOffset = offset + frameSize;
							if (trailerOffset+2 >= audioFrameBuffer.length)
								break;
							
							int b0 = audioFrameBuffer[trailerOffset+0] & 0xff;
							int b1 = audioFrameBuffer[trailerOffset+1] & 0xf0;
							if (b0 == 0xff && b1 == 0xf0)
							{
								// A change in sample rate or channel index stores a new config and
								// resets the sent-metadata flag so the stream announces it again.
								boolean firstPacket = false;
								if (lastRateIndex >= 0)
									firstPacket = !AACUtils.compareFrameParams(audioFrameBuffer, offset, lastRateIndex, lastChannelIndex);
								else
									firstPacket = true;

								// The ADTS header is 7 bytes, 9 with a CRC; only the frame body
								// after it is written.
								int frameHeaderSize = 7;
								if (!frame.isErrorBitsAbsent())
									frameHeaderSize += 2;
								
								if (firstPacket)
								{
									lastRateIndex = frame.getRateIndex();
									lastChannelIndex = frame.getChannelIndex();
									
									byte[] audioCodecBytes = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, audioCodecBytes, 0);
									audioTrack.setCodecConfig(audioCodecBytes);
									rtpTrack.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								timecodeLong = Math.round(loopedTimestamp*1000.0/timecodeScale);
		
								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte[] audioCodecBytes = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.split(670 / 177, "")+DebugUtils.formatBytesShort(audioCodecBytes));
										RTPUtils.writeCodecConfig(audioTrack, timecodeLong, audioCodecBytes);
									}
									codecConfigPending = false;
								}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeLong);
								PacketFragment fragment = new PacketFragment(audioFrameBuffer, offset+frameHeaderSize, frameSize-frameHeaderSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeLong);
								
								// The timestamp advances by the frame duration in ticks: 1024
								// samples at 48000 Hz with a 90000 timescale adds 1920.
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									loopedTimestamp += (long)(frame.getSampleCount()*timecodeScale/sampleRate); 
								else
									loopedTimestamp += frame.getSampleCount(); 
								
								offset += frameSize;
								consumed = offset;
								maxFrameSize = Math.max(maxFrameSize, frameSize);

								frameCount++;
							}
							else
								offset++;
							
							if (offset >= audioFrameBuffer.length-7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						int offset = 0;
						int frameCount = 0;
						
						while(offset+4 < audioFrameBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							
							try
							{
								System.arraycopy(audioFrameBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e) {}
							
							int headValue = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (headValue == 0)
							{
								offset++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(headValue, 0, mp3Header);
							
							int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameLen <= 0)
							{
								offset++;
								continue;
							}
							
							int bytesRemaining = audioFrameBuffer.length - (offset + frameLen);
							if (bytesRemaining < 4)
							{
								if (frameCount > 0)
									break;
								else
								{
									offset++;
									continue;
								}
							}

							timecodeLong = Math.round(loopedTimestamp*1000.0/timecodeScale);
	
							audioPacket.clearFragments();
							audioPacket.setTimecode(timecodeLong);
							PacketFragment fragment = new PacketFragment(audioFrameBuffer, offset, frameLen+4);
							audioPacket.addFragment(fragment);
							audioPacket.write(audioTrack, timecodeLong);
							
							int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
							int frameSampeCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
							if (sampleRate > 0)
								loopedTimestamp += (long)(frameSampeCount*timecodeScale/sampleRate); 
							else
								loopedTimestamp += frameSampeCount;
							
							offset += frameLen + 4;
							consumed = offset;
							maxFrameSize = Math.max(maxFrameSize, frameLen);
							
							frameCount++;
						}
					}

					// Example: a 1000-byte buffer with 800 consumed and maxFrameSize 372 keeps the
					// 200 tail bytes, since 200 is at most 1116.
					int leftoverBytes = audioFrameBuffer.length - consumed;
					
					// keep leftover bytes only if they are no larger than three times the largest frame
					if (leftoverBytes > 0 && (maxFrameSize <= 0 || leftoverBytes <= maxFrameSize*3))
					{
						audioLeftover = new byte[leftoverBytes];
						try
						{
							System.arraycopy(audioFrameBuffer, consumed, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e) {}
					}
					audioFrameBuffer = null;
				}
				
				// AAC stays held back until its track has a codec config; other codecs need none.
				if (awaitingConfig == true && (audioCodec != 10 || audioTrack.isCodecConfig()))
					awaitingConfig = false;

				// A pending AAC config is written at the PES timecode before any frame of it.
				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte[] audioCodecBytes = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 46 - -20)+DebugUtils.formatBytesShort(audioCodecBytes));
						RTPUtils.writeCodecConfig(audioTrack, timecodeLong, audioCodecBytes);
					}
					codecConfigPending = false;
				}
				
				if (!awaitingConfig && packetizeAudio)
				{
					if (audioFrameBuffer != null)
					{
						long loopedTimestamp = audioTimestamp.get();
						int dataEnd = 0;
						int bytesRemaining = pendingOffset;
						
						if (audioCodec == 10)
						{
							// Splits a multi-frame AAC PES: each step reads a 7-byte ADTS header,
							// stops on an undecodable or truncated frame, and writes the body,
							// skipping 2 CRC bytes when present. Example: pendingOffset 744
							// holding two 372-byte frames writes both and ends with bytesRemaining
							// 0.
							while(bytesRemaining > 7)
							{
								timecodeLong = Math.round(loopedTimestamp*1000.0/timecodeScale);
								AACFrame frame = AACUtils.decodeFrame(audioFrameBuffer, dataEnd);
								if (frame == null)
									break;
								
								bytesRemaining -= 7;
								dataEnd += 7;
								int frameSize = frame.getSize();
								if (frameSize <= 7 || bytesRemaining < frameSize-7)
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 61 - 26)+timecodeLong);
									
								int errorBitsSize = 0;
								if (!frame.isErrorBitsAbsent())
									errorBitsSize += 2;
									
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeLong);
								PacketFragment fragment = new PacketFragment(audioFrameBuffer, dataEnd+errorBitsSize, frameSize-7-errorBitsSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeLong);
								
								bytesRemaining -= (frameSize-7);
								dataEnd += (frameSize-7);

								if (bytesRemaining <= 0)
									break;
								
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									loopedTimestamp += (long)(frame.getSampleCount()*timecodeScale/sampleRate); 
								else
									loopedTimestamp += frame.getSampleCount(); 
							}
						}
						else if (audioCodec == 2)
						{
							// MP3 split stops at the first byte position without a valid header,
							// unlike the scan above which slides forward.
							while(true)
							{
								if (dataEnd+4 >= audioFrameBuffer.length)
									break;
								
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								
								try
								{
									System.arraycopy(audioFrameBuffer, dataEnd, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e) {}
								
								int headValue = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (headValue == 0)
									break;
	
								MP3BufferedDecoder.decodeHeader(headValue, 0, mp3Header);
								
								int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameLen <= 0)
									break;
								
								int bytesRemaining2 = audioFrameBuffer.length - (dataEnd+frameLen);
								if (bytesRemaining2 < 4)
									break;
								
								timecodeLong = Math.round(loopedTimestamp*1000.0/timecodeScale);
	
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeLong);
								PacketFragment fragment = new PacketFragment(audioFrameBuffer, dataEnd, frameLen+4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeLong);
								
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int frameSampeCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sampleRate > 0)
									loopedTimestamp += (long)(frameSampeCount*timecodeScale/sampleRate); 
								else
									loopedTimestamp += frameSampeCount;
								
								dataEnd += frameLen + 4;
								bytesRemaining -= (frameLen + 4);
								
								if (bytesRemaining <= 0)
									break;
							}
						}
					}
					else
					{
						// Single-frame PES: the fragments collected by appendAudioData, header
						// already skipped, are written as one packet at the PES timecode.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 21 * 11)+timecodeLong);
						audioPacket.setTimecode(timecodeLong);
						audioPacket.write(audioTrack, timecodeLong);
					}
					
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// This reset runs even after an exception, and audio continuity tracking restarts with
		// each PES.
		pendingLength = -1;
		pendingOffset = 0;
		audioPacket.clearFragments();
		frameSizeFit = 0;
		audioFrameBuffer = null;
		continuityCounter = -1;
		continuityOk = true;
	}
	
	/**
	 * Writes the pending video frame, or drops it when its length or continuity check fails, then
	 * always clears all pending video state. The timecode comes from DTS with PTS-DTS as offset
	 * when both exist. H.264 start codes become length prefixes first, a codec config is extracted
	 * and written once before any frame, and frames go out directly, through MPEG-4 or MPEG-2
	 * formatting, or through the one-frame reorder hold.
	 */
	private final void emitPendingVideo(RTPTrack rtpTrack)
	{
		try
		{
			// Dropped when the declared total length (nonzero only for bounded PES) differs from
			// what arrived, or, with strictTimecode, when continuity broke; only a warning is
			// possible.
			if ((pendingVideoPid > 0 && pendingVideoLength != pendingVideoPid) || (strictTimecode && !videoContinuityOk))
			{
                if (logTimecodeWarnings)
                    WMSLoggerFactory.getLogger(null).warn(FileChunk.split(16 - -43, "") + pendingVideoLength + "" + pendingVideoPid + "" + videoContinuityOk + FileChunk.split(32 + 40, "") + videoTimestamp.get());
			}
			else
			{
				int timecodeScale = rtpTrack.getTimescale();
				long timecodeLong = Math.round(videoTimestamp.get()*1000.0/timecodeScale);
				long timeoffsetLong = 0; 
				// Example: PTS 183000 and DTS 180000 at a 90000 timescale give timecode 2000 ms
				// and offset 33 ms.
				if (hasPesPts && hasPesDts)
				{
					long pesPtsLong = Math.round(pesPts.get()*1000.0/timecodeScale);
					long pesDtsLong = Math.round(pesDts.get()*1000.0/timecodeScale);
					
					timecodeLong = pesDtsLong;
					timeoffsetLong = pesPtsLong-pesDtsLong;
				}

				// Codec 7 is H.264; fixStartCodes turns its start codes into 4-byte NAL lengths
				// before config extraction and writing.
				if (videoCodec == 7)
					fixStartCodes(videoPacket);
				
				boolean result = false;
				// H.264 prefers an existing track config, else builds one from the SPS and PPS
				// found in this frame; MPEG-4 and MPEG-2 extract config bytes from the packet.
				if (needCodecConfig)
				{
					byte[] codecBytes = null;
					
					switch(videoCodec)
					{
						case 7:
							codecBytes = videoTrack.getCodecConfig();
							if (codecBytes == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									byte[] pls = rtpTrack.getProfileLevelIdBytes();
									codecBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, pls);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 50 - 16)+DebugUtils.formatBytesShort(codecBytes));
								}
							}
							break;
						case 10:
							codecBytes = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecBytes = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}
					
					if (codecBytes != null)
					{
						videoTrack.setCodecConfig(codecBytes);
						rtpTrack.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecodeLong, codecBytes);
						needCodecConfig = false;
					}
				}
				
				// Frames are dropped until a config has been written, so no frame precedes its
				// codec config.
				if (!needCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -39 - -44)+timecodeLong);
					videoPacket.setTimecode(timecodeLong);
					videoPacket.setTimeoffset(timeoffsetLong);
					
					// The previous frame is written only now, and only after its timecode is
					// checked against this one.
					if (videoCodec == 7 && reorderFrames)
					{
						if (reorderPacket != null)
						{
							long packetTimecode = reorderPacket.getTimecode();

							if (timecodeLong < packetTimecode)
							{
								// A held frame timed after the new one is moved to the midpoint of
								// the new timecode and the largest written so far, with an offset
								// keeping its presentation time. Example: held 100, new 80, max 60
								// gives timecode 70 and offset 30.
								long timecodeTempOffset = (timecodeLong + reorderMaxTimecode)/2;
								long timecodeTempOffset2 = packetTimecode - timecodeTempOffset;
								reorderPacket.setTimecode(timecodeTempOffset);
								reorderPacket.setTimeoffset(timecodeTempOffset2);
							}

							reorderMaxTimecode = Math.max(reorderMaxTimecode, reorderPacket.getTimecode());
							reorderPacket.write(videoTrack, reorderPacket.getTimecode());
						}
						// A clone is held because videoPacket is cleared below; the last held
						// frame waits for the next call.
						reorderPacket = videoPacket.clone();
					}
					else
					{
						result = true;
						
						videoPacket.setTimecodeMillis(timecodeLong);

						List<RTPPacket> parsedPackets = null;
						
						// Codec 10 formats in place; codec 11 may split into several packets, and
						// an empty result writes nothing.
						switch(videoCodec)
						{
							case 10:
								result = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								parsedPackets = MPEG2Utils.formatPacket(videoPacket, timecodeLong);
								result = parsedPackets.size() > 0;
								break;
							default:
								break;
						}
						
						if (result)
						{
							if (parsedPackets != null)
							{
								for(RTPPacket parsedPacket : parsedPackets)
								{
									parsedPacket.setFixH264WrappingProblems(false);
									parsedPacket.write(videoTrack, parsedPacket.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			if (loggingThrottle.doLog())
			{
                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -29 - -9)+rtpTrack.getTrackId() + FileChunk.split(770 / 212, "")+e.toString());
                e.printStackTrace();
			}
		}
		
		// This reset runs whether the frame was written, dropped or failed, and video continuity
		// tracking restarts per frame.
		pendingVideoPid = -1;
		pendingVideoLength = 0;
		pendingFragments = 0;

		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingComplete = false;
		pendingSize = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}
	
	/**
	 * Opens a new audio PES with its declared length and clears buffers; the start time is DTS
	 * when present, else PTS. pendingSkip starts at 7 for AAC so the ADTS header is dropped, and
	 * appendAudioData raises it to 9 when a CRC is present.
	 */
	private final void startPendingFrame(RTPTrack rtpTrack, int pesPacketLength, long pts, long dts)
	{
		pendingLength = pesPacketLength;
		pendingOffset = 0;
		pendingSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		audioTimestamp.set(dts >= 0?dts:pts);
		frameSizeFit = 0;
		audioFrameBuffer = null;
	}
	
	/**
	 * Adds a same-PTS PES's declared length to the expected total of the pending frame.
	 */
	private final void addPendingVideoLength(RTPTrack rtpTrack, int pesPacketLength)
	{
		pendingVideoPid += pesPacketLength;
	}

	/**
	 * Opens a new video frame expecting pesPacketLength bytes. When the PES has neither PTS nor
	 * DTS, videoTimestamp keeps the previous frame's value.
	 */
	private final void startPendingVideoFrame(RTPTrack rtpTrack, int pesPacketLength, long pts, long dts)
	{
		pendingVideoPid = pesPacketLength;
		pendingVideoLength = 0;
		videoPacket.clearFragments();
		pendingFragments = 0;

		if (dts >= 0 || pts >= 0)
			videoTimestamp.set(dts >= 0?dts:pts);

		hasPesPts = false;
		if (pts >= 0)
		{
			pesPts.set(pts);
			hasPesPts = true;
		}

		hasPesDts = false;
		if (dts >= 0)
		{
			pesDts.set(dts);
			hasPesDts = true;
		}
		
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingComplete = false;
		pendingSize = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}
	
	/**
	 * Tracks continuity, then adds bytes to the pending audio PES only while they fit within its
	 * declared length; data arriving with no PES open, or past its end, is dropped. The first
	 * bytes decide how the PES is held and may store a new AAC config. When the PES is full it is
	 * written at once.
	 */
	private final void appendAudioData(RTPTrack rtpTrack, int continuity, byte[] buffer, int offset, int len)
	{
		if (continuity >= 0)
		{
			if (continuityCounter >= 0)
			{
				// continuityCounter holds the next expected value: first counter 14 expects 15,
				// then 16 matches an incoming 0 because 16 % 16 is 0. A counter of -1 skips the
				// check.
				if (continuityCounter % 0x10 != continuity)
					continuityOk = false;
				continuityCounter++;
			}
			else
			{
				continuityCounter = continuity+1;
				continuityOk = true;
			}
		}
		
		if (audioTrack != null && pendingLength >= 0 && pendingOffset + len <= pendingLength)
		{
			int tempLen = len;
			int tempOffset = offset;
			
			if (packetizeAudio == true)
			{
				if (audioCodec == 10)
				{
					boolean firstPacket = false;
					AACFrame frame = null;
					
					// The frame header is decoded only from the first bytes of the PES, and only
					// when 7 bytes are there.
					if (pendingOffset == 0 && tempLen >= 7)
					{
						frame = AACUtils.decodeFrame(buffer, tempOffset);
						if (lastRateIndex >= 0)
						{
							firstPacket = !AACUtils.compareFrameParams(buffer, tempOffset, lastRateIndex, lastChannelIndex);
						}
						else
							firstPacket = true;
	
						pendingSkip = 7;
						if (frame != null)
						{
							if (!frame.isErrorBitsAbsent())
								pendingSkip += 2;
						}
					}
	
					// Decided once per PES: 1 when the declared length exceeds one frame, e.g. 744
					// against a 372-byte frame, else -1.
					if (frameSizeFit == 0)
					{
						if (frame != null)
							frameSizeFit = (pendingLength > frame.getSize())==true?1:-1;
					}
					
					if (firstPacket && frame != null)
					{
						lastRateIndex = frame.getRateIndex();
						lastChannelIndex = frame.getChannelIndex();
						
						byte[] audioCodecBytes = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, audioCodecBytes, 0);
						audioTrack.setCodecConfig(audioCodecBytes);
						rtpTrack.getStream().resetSentMetadataFlag();
						codecConfigPending = true;
					}
				}
				else if (audioCodec == 2)
				{
					if (pendingOffset == 0 && tempLen >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}
						
						try
						{
							System.arraycopy(buffer, tempOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						}
						catch (Exception e) {}
		
						int headValue = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
						if (headValue != 0)
						{
							MP3BufferedDecoder.decodeHeader(headValue, 0, mp3Header);
							
							int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							// For MP3 the comparison uses frameLen+4, the full frame with header.
							frameSizeFit = (pendingLength > frameLen+4)==true?1:-1;
						}
					}
				}
			}
			
			// Copied bytes go after the leftover, at the PES offset, so each piece lands where it
			// belongs in the whole PES.
			if (!packetizeAudio || frameSizeFit > 0)
			{
				int tempOffset2 = pendingOffset;
				int headerSize = audioLeftover != null?audioLeftover.length:0; 
				if (audioFrameBuffer == null)
					audioFrameBuffer = new byte[pendingLength+headerSize];
				try
				{
					System.arraycopy(buffer, offset, audioFrameBuffer, headerSize+tempOffset2, len);
				}
				catch (Exception e) {}
			}
			else
			{
				// The header skip can span pieces: a 9-byte skip over a 5-byte piece drops all 5
				// and leaves 4 for the next.
				if (pendingSkip > 0) 
				{
					if (pendingSkip <= tempLen)
					{
						tempLen -= pendingSkip;
						tempOffset += pendingSkip;
						pendingSkip = 0;
					}
					else
					{
						pendingSkip -= tempLen;
						tempOffset += tempLen;
						tempLen = 0;
					}
				}
				
				if (tempLen > 0)
				{
					PacketFragment fragment = new PacketFragment(buffer, tempOffset, tempLen);
					audioPacket.addFragment(fragment);
				}
			}
			
			pendingOffset += len;
			if (pendingOffset == pendingLength)
				emitPendingFrame(rtpTrack);
		}
	}

	
	/**
	 * Video payload always goes through appendPesData.
	 */
	private final void appendVideoData(RTPTrack rtpTrack, int continuity, byte[] buffer, int offset, int len)
	{
		appendPesData(rtpTrack,continuity,buffer,offset,len,false);
	}
	

	/**
	 * Rewrites Annex B start codes in the packet's fragments into 4-byte big-endian NAL lengths. A
	 * 3-byte 00 00 01 is widened to 4 bytes by inserting a zero into a copy of its fragment. Each
	 * start code is overwritten once the next one is found, with the distance between them minus
	 * 4; the last gets the distance to the end. Example: start codes at 0 and 20 give the first
	 * NAL length 16. The packet size is then set to the new total.
	 */
	private final void fixStartCodes(RTPPacket rtpPacket)
	{
		int pos = 0;
    	
    	int lastStartLocation = -1;
    	int lastStartOffset = -1;
    	int lastStartOffset2 = -1;
    	byte[] lastStartBuffer = null;
    	
    	List<IPacketFragment> fragments = rtpPacket.getFragments();
    	for (IPacketFragment fragment : fragments)
    	{
    		byte[] buffer = fragment.getBuffer();
    		int offset = fragment.getOffset();
    		int len = fragment.getLen();
    		
    		boolean replaceFragment = false;
    		
    		// Stepping by 3 still finds every start code, since a byte of 0 or 1 lands in each
    		// 3-byte window, and the scan backs up at most two bytes to the 00 00 01 start.
    		for(int i=0;i<len;i+=3)
        	{
    			if ((buffer[offset+i]&0xff) <= 1) 
    			{
	    			boolean isStartCode = false;
	    			int startLen = i;
	    			int j=0;
	    			
	    			// step back at most two bytes looking for a 00 00 01 start code
	    			while ((buffer[offset+i]&0xff) <= 1)
	    			{
		    			if (i<len-2 && buffer[offset+i+0] == 0x00 && buffer[offset+i+1] == 0x00 && buffer[offset+i+2] == 0x01)
		    			{
		    				isStartCode = true;
		    				break;
		    			}
	    				
	    				j++;
	    				if (j > 2 || i <= 0)
	    					break;
		    			
	    				i--;
	    			}
    				
	    			if (isStartCode == false)
	    			{
	    				i = startLen;
	    			}
	    			else
	    			{
	    				int startPosOffs = 0;
		    			if (i>0 && buffer[offset+i-1] == 0x00)
		    			{
		    				i--;
		    				startPosOffs = 1;
		    			}
		    			
		    			if (lastStartLocation >= 0)
		    			{
		    				// pos is the running offset of this fragment in the whole packet, so
		    				// lengths span fragment boundaries.
		    				BufferUtils.intToByteArray(pos+i-(lastStartLocation+lastStartOffset)-4, lastStartBuffer, lastStartOffset+lastStartOffset2, 4);
		    			}
		    			
	    				if (startPosOffs == 0)
	    				{
	    					// widen the 3 byte start code to 4 bytes
	    					byte[] newBuffer = new byte[len+1];
	    					int startPos2 = 0;
	    					if (i>0)
	    					{
	    						try
	    						{
	    							System.arraycopy(buffer, offset, newBuffer, startPos2, i);
	    						}
	    						catch (Exception e) {} 
		    					startPos2 += i;
	    					}

	    					newBuffer[startPos2] = 0x00;
	    					startPos2 += 1;
	    					
	    					try
	    					{
	    						System.arraycopy(buffer, offset+i, newBuffer, startPos2, len-i);
	    					}
	    					catch (Exception e) {} 
	    					startPos2 += len-i;
	    					
	    					replaceFragment = true;
	    					buffer = newBuffer;
	    					offset = 0;
	    					len = newBuffer.length;
	    				}
	    				
	    				lastStartLocation = pos;
	    				lastStartOffset = i;
	    				lastStartOffset2 = offset;
	    				lastStartBuffer = buffer;
	    				i += 2;
	    			}
    			}
        	}

    		if (replaceFragment == true)
    		{
	    		fragment.setBuffer(buffer);
	    		fragment.setOffset(offset);
	    		fragment.setLen(len);
    		}
    		
    		pos += len;
    	}
		
		if (lastStartLocation >= 0)
		{
			// patch last segment size into its start code
			BufferUtils.intToByteArray(pos-(lastStartLocation+lastStartOffset)-4, lastStartBuffer, lastStartOffset+lastStartOffset2, 4);
		}
		
		rtpPacket.setSize(pos);
	}
	
	/**
	 * Tracks video continuity the same way as audio, then appends the bytes to the pending frame.
	 * When the last fragment ends in 0x00 or 0x01 the new bytes are merged into it, so a start
	 * code cut between TS packets becomes contiguous for fixStartCodes.
	 */
	private final void appendPesData(RTPTrack rtpTrack, int continuity, byte[] buffer, int offset, int len, boolean clone)
	{
		if (continuity >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if (videoContinuityCounter % 0x10 != continuity)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuity+1;
				videoContinuityOk = true;
			}
		}
		
		
		IPacketFragment lastFrag = videoPacket.getLastFragment();
		boolean addFragment = true;
		if (lastFrag != null)
		{
			byte[] lastBuffer = lastFrag.getBuffer();
			int lastLen = lastFrag.getLen();
			int lastOffset = lastFrag.getOffset();
			if (lastLen > 0)
			{
				// merge with the previous fragment if it may end inside a start code
				int v = lastBuffer[lastOffset+lastLen-1] & 0xff;
				if (v <= 1)
				{
					// Example: the previous fragment ends 00 00 and the new piece begins 01; both
					// go into one new buffer holding the whole 00 00 01.
					byte[] newBuffer = new byte[lastLen+len];
					int pos2 = 0;
					try
					{
						System.arraycopy(lastBuffer, lastOffset, newBuffer, pos2, lastLen);
					}
					catch (Exception e) {}
					pos2 += lastLen;
					
					try
					{
						System.arraycopy(buffer, offset, newBuffer, pos2, len);
					}
					catch (Exception e) {}
					pos2 += len;
					
					lastFrag.setBuffer(newBuffer);
					lastFrag.setOffset(0);
					lastFrag.setLen(pos2);
					addFragment = false;
					
					// The merge path bumps the packet size itself since no fragment is added.
					pendingVideoLength += len;
					videoPacket.incSize(len); 
				}
			}
		}

		
		if (addFragment)
		{
			PacketFragment fragment = new PacketFragment(buffer, offset, len);
			videoPacket.addFragment(fragment);
			pendingVideoLength += len;
		}
	}
	
	/**
	 * A byte range; tempChunks is cleared with each pending video frame.
	 */
	class TempChunk
    {
        public byte[] bytes = null;
        public int offset = 0;
        public int len = 0;
        
        public TempChunk(byte[] bytes, int offset, int len)
        {
            this.bytes = bytes;
            this.offset = offset;
            this.len = len;
        }
    }
	
	class H222Descriptor
	{
        public int descriptorTag;
        public int descriptorLen;
        public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		public String toString()
		{
			return Base64.lastIndexOf("", -52 - 44)+descriptorTag+FileChunk.split(11 * 19, "")+descriptorLen+Base64.lastIndexOf("", 30 + 101)+systemId+Base64.lastIndexOf("", 373 / 75)+Integer.toHexString(pid)+FileChunk.split(7 + 58, "")+(data==null?FileChunk.split(47 * 35, ""):""+data.length+FileChunk.split(111 - 38, "")+DebugUtils.formatBytesShort(data));
		}
	}
	
	/**
	 * Range plus extra count, cleared whenever a video frame is opened or emitted.
	 */
	class PendingFragment
	{
        public byte[] bytes = null;
        public int offset = 0;
        public int len = 0;
        public int extra = 0;
        
        public void clear()
        {
            bytes = null;
            offset = 0;
            len = 0;
            extra = 0;
        }
	}
	
	/**
	 * Partly received PAT program loop: buffer is sized to the loop, position counts bytes filled,
	 * and continuityCounter is the counter the next piece must carry.
	 */
	class PATHolder
	{
		private byte[] buffer = null;
        private int position = 0;
        private int continuityCounter = -1;
	}
	
	/**
	 * Partly received PMT section; programPid holds the program number and sectionLength the
	 * program_info_length, passed to parsePMT once buffer is full.
	 */
	class PMTHolder
	{
        private byte[] buffer = null;
        private int position = 0;
        private int continuityCounter = -1;
        private int programPid = 0;
        private int sectionLength = 0;
	}
	
}
