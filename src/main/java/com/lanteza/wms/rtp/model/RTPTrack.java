/*
 * Holds the state of one media track inside an RTPStream: attributes read from the session
 * description, the codec configuration, local and remote port numbers, the UDP sockets, and the
 * handlers that receive RTP and RTCP packets. Calls usually run in this order: announce picks a
 * depacketizer name, and setup parses a transport string. In publish mode setup then starts a
 * depacketizer; in play mode it settles the destination and interleave settings. After that, bind
 * (through record or play) opens the RTPPort objects, and shutdown unbinds them and stops the
 * depacketizer. Many accessors lock on the owning stream's lock, so setStream must be called
 * before them, while the out-port accessors lock on the track itself. Outgoing packets are either
 * framed onto the RTSP connection when interleaved, or sent over UDP to out addresses that are
 * built on first use.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public final static String STREAMINFO_SAMPLETYPE = "sample-type";
	public final static String STREAMINFO_TIMESCALE = "timescale";
	public final static String STREAMINFO_CHANNELCOUNT = "channel-count";
	public final static String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public final static String STREAMINFO_CLIPRECT = "cliprect";
	public final static String STREAMINFO_CONFIG = "config";
	public final static String STREAMINFO_CONFIGURATION = "configuration";
	public final static String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public final static String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	
	public final static String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public final static String STREAMINFO_CONSTANTSIZE = "constantsize";
	public final static String STREAMINFO_CONSTANTDURATION = "constantduration";
	public final static String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public final static String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public final static String STREAMINFO_SIZELENGTH = "sizelength";
	public final static String STREAMINFO_INDEXLENGTH = "indexlength";
	public final static String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public final static String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public final static String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public final static String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public final static String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default for samplesPerFrame until setSamplesPerFrame changes it.
	 */
	public final static int SAMPLES_PERFRAME = 1024;

	/**
	 * 14 is a static RTP/AVP payload type, while 96 and 97 lie in the dynamic payload-type range.
	 */
	public final static int RTPMAPTYPE_MP3  = 14;
	public final static int RTPMAPTYPE_H264  = 96;
	public final static int RTPMAPTYPE_AAC  = 97;
	
	/**
	 * The only constructor overwrites this initial value with its argument.
	 */
	private String trackId = FileChunk.split(27 * 59, "");
	private RTPStream stream = null;

	/**
	 * Track attributes keyed by name. Reads and writes go through the stream lock, and
	 * getTrackInfoKeys hands out a copy of the keys.
	 */
	private Map<String, String> trackInfoMap = new HashMap<String, String>();

	/**
	 * isStreamTrack treats 0 as a stream track, isAudio treats 8 as audio and isVideo treats 9 as
	 * video; any other value is none of these.
	 */
	private int trackType = 0;
	/**
	 * A zero or negative size means not known yet; the size getters then try loadVideoCodecInfo
	 * before answering.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * Inner handlers that feed incoming packets to this track's depacketizer. bind registers them
	 * on the UDP ports, and attachToWMSSession registers them on the session for interleaved
	 * transport.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	
	/**
	 * Created in setup only in publish mode; shutdown stops it and sets it back to null.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	
	private boolean interleaved = false;
	private boolean autoAllocateInterleave = false;
	
	/**
	 * setCodecConfig derives sps and pps from codecConfig. extractCodecConfigFromTrackInfo sets
	 * all three directly.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup sets this for RTSP publishing: true only when not interleaved and the bind address is
	 * multicast.
	 */
	private boolean waitForFirstEnd = true;
	
	/**
	 * A null host or outHost makes getHost and getOutHost fall back to the stream's value.
	 */
	private String host = null;
	private String outHost = null;
	private long ssrc = 0;
	
	private int maxPacketSize = 1438;
	
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * True means the next send failure will be logged. The flag is cleared after one logged
	 * failure and reset by bind, so each bind logs at most one RTP and one RTCP send error.
	 */
	private boolean rtpErrorLogged = true;
	private boolean rtcpErrorLogged = true;
	
	private RTPPort rtpPort = null; 
	private RTPPort rtcpPort = null;
	
	/**
	 * -1 means unassigned. The out numbers are remote ports, or channel numbers when interleaved.
	 * The in numbers are local ports, normally a pair where RTCP is RTP plus one.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Default TTL, replaced by values from the connection attribute or from the transport string.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	/**
	 * setup turns this off when the transport gives only one port or channel. bind then opens no
	 * RTCP port, and getTransportStr advertises no RTCP number.
	 */
	private boolean rtcpEnabled = true;
	private boolean rtpWrapped = true;

	/**
	 * Set by setup in play mode when the transport's multicast flag equals the stream
	 * destination's. bind then skips all socket setup, and getTransportStr reports the
	 * destination's host and ports.
	 */
	private boolean destinationMatched = false;

	private String rtspSetupUrl = null;
	
	/**
	 * Built once by the out-address getters and then reused, so later changes to the out port do
	 * not update them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * Each track gets its own SSRC from the shared generator at construction.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	public String getOutHost()
	{
		// With no track-level value this dereferences stream, which must already be set.
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean isStreamTrack()
	{
		// Locks on the stream's lock, so this fails if setStream has not been called.
		synchronized (stream.getStreamLock())
		{
			return trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 8;
		}
	}

	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 9;
		}
	}

	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}		
	}
	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	public List<String> getTrackInfoKeys()
	{
		// The copy is filled under the lock and returned, so callers can iterate it without
		// holding the lock.
		List<String> list = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			list.addAll(trackInfoMap.keySet());
		}
		return list;
	}
	
	public void addTrackInfo(String key, String val)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackInfoMap.put(key, val);
		}
	}
	
	public String getTrackInfo(String key)
	{
		synchronized(stream.getStreamLock())
		{
			return this.trackInfoMap.get(key);
		}
	}

	public int getVideoCodecId()
	{
		// Returns -1 when the RTP stream has no media stream attached.
		int videoCodecId = -1;
		
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			videoCodecId = stream.getPublishVideoCodecId();
		
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			audioCodecId = stream.getPublishAudioCodecId();
		
		return audioCodecId;
	}
	
	/**
	 * Runs only for a video track that has codecConfig. It parses that config with the codec id of
	 * the published stream and copies all four sizes. The getters call it while already holding
	 * the stream lock; Java monitors are reentrant, so the inner synchronized block does not
	 * deadlock.
	 */
	private final void loadVideoCodecInfo()
	{
		if (isVideo())
		{
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if (codecConfigInfo != null)
				{
					synchronized(stream.getStreamLock())
					{
						this.frameWidth = codecConfigInfo.getFrameWidth();
						this.frameHeight = codecConfigInfo.getFrameHeight();
						this.displayWidth = codecConfigInfo.getDisplayWidth();
						this.displayHeight = codecConfigInfo.getDisplayHeight();
					}
				}
			}
		}
	}
	
	/**
	 * Tries a lazy load while the display width is unknown, and falls back to the frame width. For
	 * example, if the config reports display width 0 and frame width 1280, the result is 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayWidth <= 0)
				loadVideoCodecInfo();
			
			if (displayWidth > 0)
				return displayWidth;
			return frameWidth;
		}
	}
	
	public int getFrameWidth()
	{
		// Can still return 0 when there is no config, or the track is not video.
		synchronized(stream.getStreamLock())
		{
			if (frameWidth <= 0)
				loadVideoCodecInfo();
			
			return frameWidth;
		}
	}
	
	public void setFrameWidth(int w)
	{
		synchronized(stream.getStreamLock())
		{
			frameWidth = w;
		}
	}

	public void setDisplayWidth(int w)
	{
		synchronized(stream.getStreamLock())
		{
			displayWidth = w;
		}
	}

	public int getDisplayHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
				loadVideoCodecInfo();
			
			if (displayHeight > 0)
				return displayHeight;
			
			return frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
				loadVideoCodecInfo();
			
			return frameHeight;
		}
	}

	public void setDisplayHeight(int h)
	{
		synchronized(stream.getStreamLock())
		{
			displayHeight = h;
		}
	}

	public void setFrameHeight(int h)
	{
		synchronized(stream.getStreamLock())
		{
			frameHeight = h;
		}
	}
	
	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}

	public byte[] getSPS()
	{
		synchronized(stream.getStreamLock())
		{
			return this.sps;
		}
	}

	public List<byte[]> getPPS()
	{
		synchronized(stream.getStreamLock())
		{
			return this.pps;
		}
	}

	public byte[] getCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return this.codecConfig;
		}
	}

	/**
	 * Clears sps and pps first, so they stay null when the new config is null or cannot be split.
	 * Otherwise they are taken from the AVCC parts.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			this.pps = null;
			this.sps = null;

			if (this.codecConfig != null)
			{
				H264CodecConfigParts configs = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (configs != null)
				{
					this.pps = configs.ppss;
					this.sps = configs.sps;
				}
			}
		}
	}


	public byte[] getConfigBytes()
	{
		// Hex-decodes one track attribute. Returns null when that attribute is absent.
		byte[] result = null;

		String configStr = getTrackInfo(Base64.lastIndexOf("", 25 * 61));
		if (configStr != null)
			result = BufferUtils.decodeHexString(configStr);
			
		return result;
	}	
	
	/**
	 * Returns null when the stream asks to ignore the profile level id, when the attribute is
	 * missing, or when cleaning or decoding it throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelBytes = null;
		
		String profileLevelIdStr = getTrackInfo(FileChunk.split(1544 / 242, ""));
		RTPStream rtpStream = this.getStream();
		boolean ignoreProfileLevel = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		if (!ignoreProfileLevel && profileLevelIdStr != null)
		{
			try 
			{
				profileLevelIdStr = profileLevelIdStr.replace("", "").replace("", "");
				profileLevelBytes = BufferUtils.decodeHexString(profileLevelIdStr);
			}
			catch (Exception e)
			{
				profileLevelBytes = null;
			}		
		}
		
		return profileLevelBytes;
	}
	
	/**
	 * Builds codecConfig from the track attributes. For video it collects the SPS and PPS units
	 * from a parameter-set attribute. For audio it reads the sample-type-dependent mux config and
	 * a hex config. It then reads the connection attribute, at track level or else at stream
	 * level, to set host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo() 
	{
		byte[] tmpCodecConfig = null;
		byte[] spsTmpH264 = null;
		List<byte[]> ppsTmpH264 = null;
		
		if (isVideo()) 
		{
			if (tmpCodecConfig == null)
			{		        
				String spsppsDataStr = getTrackInfo(FileChunk.split(5 - -3, ""));
				if (spsppsDataStr != null)
				{
					// Each non-blank item is Base64-decoded and classified by its NAL header.
					String[] spsAndpps = spsppsDataStr.split(Base64.lastIndexOf("", 55 * 33));
					int ppsTmpLength = 0;
					for (int i = 0; i < spsAndpps.length; i++)
					{
						if (spsAndpps[i].trim().length() > 0)
						{
							byte[] dataBytes = Base64.decode(spsAndpps[i].trim());
							if (dataBytes != null)
							{
								// The NAL unit type is the low five bits of the first byte; for
								// example 0x67 & 0x1F gives 7 and 0x68 & 0x1F gives 8. A later SPS
								// replaces an earlier one, while every PPS is kept in order.
								int nalUnitType = dataBytes[0] & 0x1F;
								if (nalUnitType == H264Utils.NALTYPE_SPS)
									spsTmpH264 = dataBytes;
								else if (nalUnitType == H264Utils.NALTYPE_PPS) 
								{
									if (ppsTmpH264 == null)
										ppsTmpH264 = new ArrayList<byte[]>();

									ppsTmpH264.add(dataBytes);
									ppsTmpLength += 1;
								}
							}
						}
					}
					
					// The combined config is built only when there is an SPS and at least one PPS.
					// A formatting exception is logged as a warning and leaves tmpCodecConfig
					// null.
					if (spsTmpH264 != null && ppsTmpLength > 0)
					{	
						try
						{
							tmpCodecConfig = RTPUtils.formatH264CodecConfig(spsTmpH264, ppsTmpH264, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf("", 26 + 41)+e.toString());
						}
					}
					else
					{
						if (spsTmpH264 == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.split(27 - -30, ""));
						
						if (ppsTmpH264 == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf("", 180 / 49));
						else if (ppsTmpH264.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.split(35 * 17, ""));
					}
				}
			}
		
		}
		else if (isAudio())
		{
			// A matching sample type lets a Base64 mux config be used. A hex config attribute, if
			// present, then replaces it.
			String sampleType = getTrackInfo(FileChunk.split(122 + 45, ""));
			if (sampleType != null && sampleType.equalsIgnoreCase(FileChunk.split(-20 - 5, "")))	
			{
				String streamMuxConfig = getTrackInfo(FileChunk.split(1324 / 231, ""));
				if (streamMuxConfig != null)
					tmpCodecConfig = Base64.decode(streamMuxConfig);
			}
	
			String audioConfig = getTrackInfo(FileChunk.split(69 + 116, ""));
			if (audioConfig != null)
				tmpCodecConfig = BufferUtils.decodeHexString(audioConfig);
		}
		
		// Assigned directly rather than through setCodecConfig, so no AVCC split is done here.
		// When nothing was decoded, the existing config stays.
		if (tmpCodecConfig != null)
			this.codecConfig = tmpCodecConfig;
		
		// For video, sps and pps are replaced by what this call found, even when that is null.
		if (isVideo())
		{
			this.sps = spsTmpH264;
			this.pps = ppsTmpH264;
		}
		
	    String connectionString = getTrackInfo(Base64.lastIndexOf("", 17 + 92));
	    if (connectionString == null)
	    	connectionString = stream.getStreamInfo(FileChunk.split(397 / 69, ""));
	      
		if (connectionString != null)
		{
		      // The address is the third field. When it carries sub-fields, the first is the host,
		      // the second the TTL and the third the address count. A value that does not parse,
		      // or is negative, keeps the current default.
		      String[] parts = connectionString.split(FileChunk.split(13 * 25, ""));
		      if (parts.length >= 3)
		      {
		    	  String addrData = parts[2];
		    	  if (addrData.indexOf("") >= 0)
		    	  {
			    	  String[] parts2 = addrData.split("");
			    	  if (parts2.length > 0)
			    		  host = parts2[0];
			    	  if (parts2.length > 1)
			    	  {
			    		  int ttl = -1;
			    		  try
			    		  {
			    			  ttl = Integer.parseInt(parts2[1]);
			    		  }
			    		  catch(Exception e) 
			    		  {
			    		  }
			    		  if (ttl >= 0)
			    		  {
			        		  rtpTTL = ttl;
			        		  rtcpTTL = ttl;
			    		  }
			    	  }
			    	 
			    	  if (parts2.length > 2)
			    	  {
			    		  int addressCount = -1;
			    		  try
			    		  {
			    			  addressCount = Integer.parseInt(parts2[2]);
			    		  }
			    		  catch(Exception e) 
			    		  {
			    		  }
			    		  if (addressCount >= 0)
			    		  {
			    			  rtpAddressCount = addressCount;
			    			  rtcpAddressCount = addressCount;
			    		  }
			    	  }
		    	  }
		    	  else
		    		  host = addrData;
		      }
		}
		
	}

	/**
	 * These two pairs lock on the track's own monitor, not on the stream lock.
	 */
	synchronized public int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}
	
	synchronized public void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}
	
	synchronized public int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
	synchronized public void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return this.stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;

		IVHost vhost = this.stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		
		return rtpContext;
	}
	
	/**
	 * Pushes the wrap flag to the packetizer, then opens the sockets unless the destination
	 * matched or transport is interleaved. Multicast is judged from the bind address when
	 * publishing and from the out host when playing. Unicast without a local port takes a new
	 * pair, where the RTCP port is RTP plus one. Ports are created once and reused, while their
	 * handler, TTL and address count are reapplied on every bind.
	 */
	public void bind()
	{		
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		
		if (!destinationMatched && !interleaved)
		{
			String inHost = resolveBindAddress();
			String outHost = getOutHost();
			if (outHost == null)
				outHost = this.getRTPStream().getOutHost();

			boolean multicast = false;			
			if (this.getRTPStream().isModePublish())
			{
				multicast = NetworkUtils.isAddressMulticast(inHost);
			}
			else
			{
				multicast = NetworkUtils.isAddressMulticast(outHost);
			}

			if (!multicast)
			{		
				if (rtpInPortNum < 0)
				{
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum+1;			
				}
			}
			
			// Mode 1 binds for publishing; mode 2 for any other stream mode.
			int rtpMode = 2;
			if (this.getRTPStream().isModePublish())
				rtpMode = 1;

			if (rtpPort == null)
			{
				rtpPort = new RTPPort(inHost, rtpInPortNum, outHost, rtpOutPortNum, multicast); 
				rtpPort.setTrack(this);
			}
			
			if (rtpPort != null) 
			{
				rtpPort.setHandler(rtpMessageHandler);				
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(rtpMode);
			}
			
			// The RTCP socket opens on the same addresses, with the RTCP in and out port numbers.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(inHost, rtcpInPortNum, outHost, rtcpOutPortNum, multicast);
					rtcpPort.setTrack(this);
				}
				
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(rtpMode);
				}
			}
		}
		
		// Reset even when no sockets were opened, so the next send failure on each channel is
		// logged again.
		rtpErrorLogged = true;
		rtcpErrorLogged = true;
	}	
	
	/**
	 * Shuts the sockets down, then returns the local ports to the context. For example, 6970 with
	 * 6971 is an even, consecutive pair and is released in one call. Any other combination
	 * releases both numbers separately. Both numbers end at -1, so a later bind acquires fresh
	 * ports.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();

		rtpPort = null;
		
		if (rtcpPort != null)
			rtcpPort.shutdown();

		rtcpPort = null;
		
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum+1) == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}	
	
	/**
	 * Sockets are released before the depacketizer is stopped and dropped.
	 */
	public void shutdown(RTPRequestStatus reqStatus)
	{
		unbind();
		
		if (dePacketizer != null)
			dePacketizer.shutdown(this);

		dePacketizer = null;
	}
	
	/**
	 * For RTSP with a non-multicast host, the stream's RTSP bind IP is used. Otherwise the track's
	 * host, or the stream's host, is used directly.
	 */
	private final String resolveBindAddress()
	{
		String address = null;
		
		String hostStr = getHost();
		boolean hostIsMulticast = false;
		if (hostStr != null && hostStr.length() > 0)
			hostIsMulticast = NetworkUtils.isAddressMulticast(hostStr);
		
		if (!hostIsMulticast && this.stream.isRTSP())
			address = this.stream.getRTSPBindIpAddress();
		else
			address = getHost();

		return address;
	}
	
	/**
	 * Acquires a pair only when neither local port is positive. setup zeroes both first when SDP
	 * ports must not be used.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum+1;
		}
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Only for interleaved transport. The out port numbers act as channel numbers for routing
	 * session data to the handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		// Clears every interleave handler on the session, whether or not this track registered
		// any.
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Sockets are bound only when sendVideo is false.
	 */
	public void record(RTPRequestStatus reqStatus, boolean sendVideo)
	{
		if (!sendVideo)
			bind();
	}
	
	public void play(RTPRequestStatus reqStatus, boolean sendVideo)
	{
		if (!sendVideo)
			bind();
	}
	
	public void pause(RTPRequestStatus reqStatus)
	{
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timeScale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timeScale;
		}
	}

	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		synchronized(stream.getStreamLock())
		{
			return sampleType;
		}
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return this.stream;
	}

	/**
	 * Drops the port references without shutting the sockets down or releasing port numbers,
	 * unlike unbind.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}

	/**
	 * Runs in two phases. First it parses the best-matching transport: its first parameter is kept
	 * as hostInf, and later parameters set the multicast flag, out ports, TTL or interleave
	 * channels. Then, under the stream lock, it starts the depacketizer when publishing, or
	 * resolves destination and interleave settings when playing. Last, it assigns local ports for
	 * unicast UDP.
	 */
	public void setup(RTPRequestStatus reqStatus, String transport)
	{
		try
		{
			String hostInf = null;
			
			boolean multicast = false;
			
			
			if (transport != null)
			{
				transport = getRTPStream().transportFindBestMatch(transport);
				
				String transportParts[] = transport.split(FileChunk.split(63 * 47, ""));
				for (int i = 0; i < transportParts.length; i++)
				{
					String p = transportParts[i].trim();
					if (p.length() > 0)
					{
						if (i == 0)
							hostInf = p;
	
						if (p.startsWith(Base64.lastIndexOf("", 7 * 39)))
							multicast = true;
						else if (p.startsWith(FileChunk.split(107 - 81, "")))
							multicast = false;
						else if (p.startsWith(FileChunk.split(239 / 48, "")))
						{
							int offset = p.indexOf("");
							if (offset >= 0)
								p = p.substring(0, offset);
							
							offset = p.indexOf("");
							if (offset < 0)
								offset = p.indexOf("");
							
							if (offset >= 0)
							{
								// A value with two numbers sets both out ports, e.g. 5000 and
								// 5001. A single number sets only the RTP port and disables RTCP.
								// Unparsable numbers leave the ports as they were.
								String csPort = p.substring(offset+1);
								String parts2[] = csPort.split(Base64.lastIndexOf("", -24 - 55));
								if (parts2.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(parts2[0]);
										rtcpOutPortNum = Integer.parseInt(parts2[1]);
									}
									catch (Exception e)
									{}
								}
								else if (parts2.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(parts2[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{}
								}
							}
						}
						else if (p.startsWith(FileChunk.split(930 / 214, "")))
						{
							int offset = p.indexOf("");
							if (offset >= 0)
							{
								String addressCountStr = p.substring(offset+1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(addressCountStr);
								}
								catch(Exception e)
								{}
								
								// Only a positive TTL replaces the current RTP and RTCP values.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (p.startsWith(FileChunk.split(1258 / 202, "")))
						{
							// Marks the track interleaved before parsing, so it stays interleaved
							// even if the channel numbers fail to parse.
							interleaved = true;

							int offset = p.indexOf("");
							if (offset < 0)
								offset = p.indexOf("");
							
							if (offset >= 0)
							{
								String ilPort = p.substring(offset+1);
								String parts2[] = ilPort.split(FileChunk.split(568 / 112, ""));
								if (parts2.length >= 2)
								{
									try	
									{
										rtpOutPortNum = Integer.parseInt(parts2[0]);
										rtcpOutPortNum = Integer.parseInt(parts2[1]);						
									}
									catch (Exception e)
									{
									}				
								}
								else if (parts2.length >= 1)
								{
									try	
									{
										rtpOutPortNum = Integer.parseInt(parts2[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}				
								}
							}
						}
					}
				}
			}
			   				
			RTPContext rtpContext = getRTPStream().getRTPContext();
	
			try 
			{
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish()) 
					{
						// Looks up the depacketizer by the name chosen in announce. If the lookup
						// fails, a warning is logged and no depacketizer is started.
						RTPDePacketizerItem rtpDePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
				    	
				    	if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
				    	{
					    	boolean hostIsMulticast = false;
					    	String hostAddress = resolveBindAddress();
					    	if (hostAddress != null)
					    		hostIsMulticast = NetworkUtils.isAddressMulticast(hostAddress);
					    	
					    	setWaitForFirstEnd(!isInterleaved() && hostIsMulticast);
				    	}
	
						if (rtpDePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, appInstance);						
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf("", 25 + 78)+getSampleType()+"");
						
						if (dePacketizer != null)
							dePacketizer.startup(this);		
					}
					else // play mode
					{
						if (hostInf != null) 
						{
							RTPStream rtpStream = getRTPStream();
							RTPDestination rtpDest = rtpStream.getRTPDestination();
								
							if (rtpDest != null) 
							{
								// A matching multicast flag adopts the stream destination. A
								// mismatch removes the destination from the stream, so the
								// transport string decides instead.
								if (multicast == rtpDest.isMulticast())
								{						
									destinationMatched = true;
									if (rtpDest.isMulticast())
									{
										// Applies the destination TTL to ports created by an
										// earlier bind.
										getRTPPort().setTTL(rtpDest.getTTL());
										getRTCPPort().setTTL(rtpDest.getTTL());
									}
								}
								else
								{
									rtpStream.setRTPDestination(null);
								}
							}						
							if (!destinationMatched)
							{
								if (rtpStream.isMPEGTSOut())
								{
									if (hostInf.startsWith(Base64.lastIndexOf("", 125 - 57)))
										this.rtpWrapped = false;
									else if (hostInf.startsWith(Base64.lastIndexOf("", -14 - -37)))
										this.rtpWrapped = true;
								}
								
								// A matching suffix on the transport spec switches to interleaving
								// and takes channel numbers from the stream: base for RTP and base
								// plus one for RTCP.
								if (hostInf.endsWith(Base64.lastIndexOf("", 942 / 190))) 
								{							
									if (!interleaved)
									{
										// we need to auto allocate the ports
										int basePortNum = getRTPStream().getAutoAllocateInterleavePorts();
										
										interleaved = true;
										autoAllocateInterleave = true;
										
										rtpOutPortNum = basePortNum;
										rtcpOutPortNum = basePortNum+1;
									}
								}						
							}
						}
					}
					
					if (!destinationMatched && !interleaved)
					{
				    	boolean hostIsMulticast = false;
				    	String hostAddress = getHost();
				    	if (hostAddress != null && hostAddress.length() > 0)
				    		hostIsMulticast = NetworkUtils.isAddressMulticast(hostAddress);
				    	
				    	// if multicast, we use the client specified ports
						if (!hostIsMulticast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							// clear the ports specified in the sdp
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						
						addPorts();
					}
				}
			}
			catch (Exception e) {}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 17 * 49)+e.toString());
			e.printStackTrace();
		}
	}
	

	public String getAnnounceData()
	{
		return this.announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized(stream.getStreamLock())
		{
			return dePacketizer;
		}
	}

	public String getRTPDePacketizerName()
	{
		synchronized(stream.getStreamLock())
		{
			return dePacketizerName;
		}
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}
	
	/**
	 * Uses a preset depacketizer name if one exists, otherwise asks the context. When no name is
	 * found, the request status is set to 461 and setup later finds no depacketizer item.
	 */
	public void announce(RTPRequestStatus reqStatus)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
				
			if (dePacketizerName == null)
				RTSPStatics.setStatus(reqStatus, 461, FileChunk.split(113 - 22, ""));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 63 - -38)+e.toString());			
		}
	}
	
	/**
	 * Extends the best-matching transport string with the fields for this track. It uses
	 * destination host and ports when the destination matched, the channel numbers when
	 * interleaving was auto-allocated, and the server address with local ports for plain UDP. For
	 * client-chosen interleaving it adds nothing, not even the SSRC.
	 */
	public String getTransportStr(String transport)
	{
		transport = this.getRTPStream().transportFindBestMatch(transport);

		RTPStream rtpStream = getRTPStream();
		
		String rtspTransport = transport;
		String transportSSRCStr = "";
		int mode = getRTPStream().getMode();
		// The SSRC is added only when the stream mode is 1. It is written as at least eight
		// uppercase hex digits; for example, 0x1a2b becomes 00001A2B.
		if (mode == 1)
		{
			String ssrcHexStr = Long.toHexString(getSSRC());
			while (ssrcHexStr.length() < 8)
				ssrcHexStr = "0" + ssrcHexStr;
			ssrcHexStr = ssrcHexStr.toUpperCase();
			transportSSRCStr = Base64.lastIndexOf("", 1316 / 216) + ssrcHexStr;
		}

		if (destinationMatched)
		{
			RTPDestination rtpDest = rtpStream.getRTPDestination();
			if (rtpDest != null)
			{
				int port = -1;
				String host = "";
				if (rtpDest.isStream())
				{
					host =  rtpDest.getHost(); 
					port = rtpDest.getStreamPort();
				}
				else	
				{
					if (isVideo())
					{
						host = rtpDest.getVideoHost();
						port = rtpDest.getVideoPort();
					}
					else
					{
						host = rtpDest.getAudioHost();
						port = rtpDest.getAudioPort();
					}
				}
								
				rtspTransport += Base64.lastIndexOf("", 409 / 64) + host;
				// Advertises a port pair, with RTCP one above the RTP port.
				rtspTransport += Base64.lastIndexOf("", 55 * 49) + port + "" + (port+1);
				rtspTransport += Base64.lastIndexOf("", 1556 / 234) + rtpDest.getTTL();
				rtspTransport += transportSSRCStr;
			}
		}
		else if (autoAllocateInterleave)
		{
			rtspTransport += Base64.lastIndexOf("", 6 - -59) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "");
			rtspTransport += transportSSRCStr;
		}
		else if (!interleaved)
		{
			// Falls back to the track host when the stream has no RTSP connection IP, or when that
			// IP equals a specific value.
			String serverIpAddress = getStream().getRTSPConnectionIpAddress();
			if (serverIpAddress == null)
			{
				serverIpAddress = getHost();
			}
			else
			{
				if (serverIpAddress.equals(FileChunk.split(63 - 22, "")))
					serverIpAddress = getHost();				
			}
			rtspTransport += Base64.lastIndexOf("", 345 / 75) + serverIpAddress;
			rtspTransport += Base64.lastIndexOf("", 63 * 29) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "");
			rtspTransport += transportSSRCStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.split(-62 - -30, "")+rtspTransport);
		return rtspTransport;	
	}
	

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		synchronized(stream.getStreamLock())
		{
			return interleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long dts)
	{
		stream.checkSendMetadata(dts, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}


	/**
	 * A positive stream-level MPEG-TS bitrate for the track's media type overrides the per-track
	 * value, which defaults to -1.
	 */
	public int getBitrate()
	{
		int bitrate = this.bitrate;
		
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (isAudio())
			{
				int desiredMPEGTSAudioBitrate = stream.getMPEGTSAudioBitrate();
				if (desiredMPEGTSAudioBitrate > 0)
					bitrate = desiredMPEGTSAudioBitrate;
			}
			else if (isVideo())
			{
				int desiredMPEGTSVideoBitrate = stream.getMPEGTSVideoBitrate();
				if (desiredMPEGTSVideoBitrate > 0)
					bitrate = desiredMPEGTSVideoBitrate;
			}
		}
		
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}


	/**
	 * Uses the stream's out host, not the track's own outHost. It stays null, and is retried on
	 * later calls, while the out port is not positive.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			RTPStream stream = getRTPStream();
			String outHost = stream.getOutHost();
			int rtpOutPortNum = getRTPOutPortNum();
			if (rtpOutPortNum > 0)
				rtpOutAddress = new InetSocketAddress(outHost, rtpOutPortNum);
		}		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			RTPStream stream = getRTPStream();
			String outHost = stream.getOutHost();
			int rtcpOutPortNum = getRTCPOutPortNum();
			if (rtcpOutPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(outHost, rtcpOutPortNum);
		}		
		return rtcpOutAddress;
	}

	/**
	 * When interleaved, each packet is framed on the RTSP connection with a four-byte header: '$',
	 * the channel masked to seven bits, and the length in bytes 2 and 3. For example, channel 130
	 * is written as 2. Otherwise the packet goes over the RTP socket, if an out address exists.
	 */
	public void sendRTPMessage(OutputStream rtspOutStream, byte[] outbuf, int offset, int length)
	{
		// rtspOutStream is the RTP over RTSP raw connection
		
		if (interleaved)
		{
			try
			{
				byte[] header = new byte[4];
				
				header[0] = (byte)'$';
				header[1] = (byte)(rtpOutPortNum & 0x7F);
				
				BufferUtils.intToByteArray(length, header, 2, 2);
				
				rtspOutStream.write(header, 0, header.length);
				rtspOutStream.write(outbuf, offset, length);
			}
			catch (Exception e)
			{
				if (rtpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.lastIndexOf("", 57 * 37)+e.toString());

				rtpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress outAddress = getRTPOutAddress();
			if (outAddress != null)
			{
				getRTPPort().sendResponse(outbuf, offset, length, outAddress);
			}
		}
		
		// Counters grow by the payload length even when the write failed or no UDP address was
		// available.
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		
		IMediaStream wmsStream = stream.getStream();
		if (wmsStream != null)
			wmsStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
	}
	
	/**
	 * Same framing and fallbacks as sendRTPMessage, but on the RTCP channel and socket. A
	 * successful interleaved write of 100 bytes returns 104, counting the header.
	 */
	public int sendRCTPMessage(OutputStream rtspOutStream, byte[] outbuf, int offset, int length)
	{
		int sendLen = 0;
		
		if (interleaved)
		{
			try
			{
				byte[] header = new byte[4];
				
				header[0] = (byte)'$';
				header[1] = (byte)(rtcpOutPortNum & 0x7F);
				
				BufferUtils.intToByteArray(length, header, 2, 2);
				
				rtspOutStream.write(header, 0, header.length);
				rtspOutStream.write(outbuf, offset, length);
				
				sendLen += (header.length + length);
			}
			catch (Exception e)
			{
				if (rtcpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.lastIndexOf("", 876 / 210)+e.toString());

				rtcpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress outAddress = getRTCPOutAddress();
			if (outAddress != null)
			{
				getRTCPPort().sendResponse(outbuf, offset, length, outAddress);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		
		IMediaStream wmsStream = stream.getStream();
		if (wmsStream != null)
			wmsStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
		
		// sendLen counts only bytes written to the interleaved stream
		return sendLen;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return this.rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return this.rtcpMessageHandler;
	}


	public boolean isRTCP()
	{
		return rtcpEnabled;
	}
	
	public void setRTCP(boolean enabled)
	{
		rtcpEnabled = enabled;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream wmsStream = stream.getStream();
			if (wmsStream != null)
				wmsStream.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream wmsStream = stream.getStream();
			if (wmsStream != null)
				wmsStream.setPublishAudioCodecId(codecId);						
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupUrl;
	}

	public void setRTSPSetupURL(String rtspSetupUrl)
	{
		this.rtspSetupUrl = rtspSetupUrl;
	}
	
	/**
	 * Touches the stream and passes the packet to the track's current depacketizer under the
	 * stream lock. It updates IO counters outside the lock, then takes the lock again to flush
	 * direct messages. The media stream must be a MediaStream, or the cast throws.
	 */
	class	HandleRTCPMessage implements IRTPMessageHandler
	{
	  	RTPTrack track = null;
	  	
	  	public HandleRTCPMessage(RTPTrack track)
	  	{
	  		this.track = track;
	  	}
	  	
		@Override
		public void handleMessage(SocketAddress spa, byte[] buf, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			Object lock = stream.getStreamLock();
			synchronized(lock)
			{
				stream.touch();
				
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(spa, track, buf, offset, length);
			}

			// update IO stats
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			
			IMediaStream wmsStream = stream.getStream();
			if (wmsStream != null)
			{
				wmsStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				if (((MediaStream)wmsStream).isSendDirectMessages())
				{
					synchronized(lock)
					{
						((MediaStream)wmsStream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the RTCP handler, but passes data packets to the depacketizer's RTP entry point.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		@Override
		public void handleMessage(SocketAddress spa, byte[] buf, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			Object lock = stream.getStreamLock();
			synchronized(lock)
			{
				stream.touch();
				
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(spa, track, buf, offset, length);
			}

			// update IO stats
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			
			IMediaStream wmsStream = stream.getStream();
			if (wmsStream != null)
			{
				wmsStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);
				if (((MediaStream)wmsStream).isSendDirectMessages())
				{
					synchronized(lock)
					{
						((MediaStream)wmsStream).processSendDirectMessages();
					}
				}			
			}
		}
	}
	
}
