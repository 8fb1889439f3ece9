/*
 * Declares the contract for one virtual host, which groups shared constants with the operations
 * the rest of the server uses on it. The constants are index schemes for license and per-protocol
 * counters, codec and file-format ids, and message content-type bytes. The methods cover clients,
 * applications and their instances, thread pools and their sizes, timeouts and idle checking, I/O
 * and connection counters, and the media, RTP, HTTP streaming, transcoding and DVR subsystems.
 * They also cover startup streams, host ports and config reading and writing. Implementations
 * carry the state; the interface fixes only names, argument types and results.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public static final String VHOST_DEFAULT = "_defaultVHost_";
	
	/**
	 * License counter indices run from 0 to 19 with no gaps, and LICENSECOUNTER_TOTAL (20) is one
	 * past the last, so an array of that length has exactly one slot per counter. A new counter
	 * must take index 20 and raise TOTAL to 21, or writes to it would fall outside such an array.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;	
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	public static final int LICENSECOUNTER_TOTAL = 20;
	
    /**
     * Protocol counter indices run from 0 to 7, and COUNTER_TOTAL (8) is their count, so an array
     * sized by it holds one slot per protocol. Adding a protocol means index 8 and a TOTAL of 9.
     */
    public static final int COUNTER_RTMP = 0;
    public static final int COUNTER_RTP = 1;
    public static final int COUNTER_HTTPCUPERTINO = 2;
    public static final int COUNTER_HTTPSMOOTH = 3;
    public static final int COUNTER_HTTPSANJOSE = 4;
    public static final int COUNTER_HTTPWEBM = 5;
    public static final int COUNTER_HTTPMPEGDASH = 6;
    public static final int COUNTER_HTTPDVRCHUNKS = 7;
 
    public static final int COUNTER_TOTAL = 8;

	/**
	 * Video codec ids use -1 for unknown, and no constant here names 0 or 1, so code that maps ids
	 * to names needs a fallback for ids without a constant.
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	public static final int CODEC_AUDIO_UNKNOWN = -1;
	public static final int CODEC_AUDIO_PCM_BE = 0;
	public static final int CODEC_AUDIO_PCM_SWF = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_RESERVED = 9;
	/**
	 * Shares the value 9 with CODEC_AUDIO_RESERVED, so an audio id of 9 can't tell the two apart,
	 * and a switch can list only one of them as a case label because duplicate labels do not
	 * compile.
	 */
	public static final int CODEC_AUDIO_VORBIS = 9;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	/**
	 * The audio ids jump from 11 to 15, so they are not a dense range that can index an array
	 * directly.
	 */
	public static final int CODEC_AUDIO_MP3_8 = 15;

	public static final int CODEC_STREAM_UNKNOWN = -1;
	public static final int CODEC_STREAM_MP2T = 0;
	
	/**
	 * As with the codec ids, -1 marks an unknown stream or file format, and FILEFORMAT ids start
	 * at 1, not 0.
	 */
	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;
	
	/**
	 * Content types are byte tags, and every value here is no more than 0x7f, so each cast keeps
	 * the same positive number and the tags compare equal to ints of that value.
	 */
	public static final byte CONTENTTYPE_UKNOWN = (byte)0x00;
	public static final byte CONTENTTYPE_SETCHUNKSIZE = (byte)0x01;
	public static final byte CONTENTTYPE_WATCHDOG = (byte)0x03;
	public static final byte CONTENTTYPE_BUFFERSIZE = (byte)0x04;
	public static final byte CONTENTTYPE_ACKBANDWIDTH = (byte)0x05;
	public static final byte CONTENTTYPE_SETBANDWIDTH = (byte)0x06;
	public static final byte CONTENTTYPE_AUDIO = (byte)0x08;
	public static final byte CONTENTTYPE_VIDEO = (byte)0x09;
	/**
	 * DATA and DATA0 are both 0x12, SHAREDOBJECTS and SHAREDOBJECTS0 are both 0x13, and FUNCTION
	 * and FUNCTION0 are both 0x14, while the 3-suffixed names hold values of their own, so a
	 * switch must list each value under only one of its names.
	 */
	public static final byte CONTENTTYPE_DATA = (byte)0x12;
	public static final byte CONTENTTYPE_DATA0 = (byte)0x12;
	public static final byte CONTENTTYPE_DATA3 = (byte)0x0f;
	public static final byte CONTENTTYPE_SHAREDOBJECTS = (byte)0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = (byte)0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = (byte)0x10;
	public static final byte CONTENTTYPE_FUNCTION = (byte)0x14;
	public static final byte CONTENTTYPE_FUNCTION0 = (byte)0x14;
	public static final byte CONTENTTYPE_MEDIACHUNK = (byte)0x16;
	public static final byte CONTENTTYPE_FUNCTION3 = (byte)0x11;
	
	/**
	 * 0x7f equals Byte.MAX_VALUE, the largest positive byte, and sits well above the other tags.
	 */
	public static final byte CONTENTTYPE_PLAYCALLBACK = (byte)0x7f;

	public static final String ACCEPTORS_ACCEPTOR = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
	
	public void init(String vHostName);
	
	public void shutdown();

	public StreamList getStreamTypes();
	public String getProperty(String propName);
	public int getClientTimeout();
	public int getNextNetConnectionId();	
	public IClient getClient(int clientId);
	public IClient getClient(int clientId, boolean findTransport);
	public void removeClient(int clientId);
	public void killClient(int clientId);
	public void killRTSPSession(String sessionID);
	public IApplication getApplication(String name);
	public boolean isApplicationLoaded(String name);
	public String getHomePath();
	public WMSProperties getProperties();
	/**
	 * Pool sizes for the transport, handler and file I/O pools are exposed as get/set pairs. The
	 * ThreadPool class fixes its thread count only in its init call, where core and maximum size
	 * are both set from one argument.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int fileIOPoolSize);
	public void setClientTimeout(int clientTimeout);
    
	public HostPortList getHostPortsList();
	@NoMBean
    public ThreadPool getThreadPool();
	@NoMBean
	public ThreadPool getTransportThreadPool();
	@NoMBean
	public ThreadPool getHandlerThreadPool();

	public String getName();    
	public void setAdminInterfaceHostPort(HostPort adminHostPort);
    public int getClientCount();
    public int getNetConnectionProcessorCount();
    public void setNetConnectionProcessorCount(int netConnectionProcessorCount);

    /**
     * Listeners come in add/remove pairs for application, acceptor and idle-worker events.
     */
    public void addApplicationListener(IApplicationNotify listener);
    public void removeApplicationListener(IApplicationNotify listener);
    public void addAcceptorListener(IAcceptorNotify listener);
    public void removeAcceptorListener(IAcceptorNotify listener);
    
    public IOScheduler getIOScheduler();
    /**
     * Each counter getter has a no-argument form and a form taking an int protocol. For
     * connections, the per-protocol form returns the simpler ConnectionCounterSimple type rather
     * than ConnectionCounter.
     */
    public IOPerformanceCounter getIoPerformanceCounter();
    public IOPerformanceCounter getIoPerformanceCounter(int protocol);
    public ConnectionCounter getConnectionCounter();
    public ConnectionCounterSimple getConnectionCounter(int protocol);
    public String getDateStarted();
    /**
     * Uptime is given both as text and, by getTimeRunningSeconds, as a double count of seconds for
     * arithmetic.
     */
    public String getTimeRunning();
    public double getTimeRunningSeconds();
    public int getConnectionLimit();
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();
	/**
	 * getMp3TagMap here, and getApplicationNames and getApplicationFolderNames below, use raw Map
	 * and List types, so callers must cast each element they read.
	 */
	public Map getMp3TagMap();
	public void updateLoggingDuration();
	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);
	/**
	 * Hands out the lock object itself, so callers acquire and release it and must pair each lock
	 * with an unlock.
	 */
	public WMSReadWriteLock getApplicationLock();
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int idleAlertFrequency);
	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int idleAlertFrequency);
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int idleAlertFrequency);
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkerCount);
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);
	public void addIdleWorkerListener(IIdleWorkerNotify listener);
	public void removeIdleWorkerListener(IIdleWorkerNotify listener);
	public HostPortConfig getNetConnectionHostPortConfig();
	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();
	public List getApplicationNames();
	public List getApplicationFolderNames();
	public boolean applicationExists(String name);
	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	public AuthenticationList getAuthenticationList();
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	public IdleWorkersUtil getIdleWorkers();
	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);
	public void reparentClient(IClient client);
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties properties);
	public void shutdownApplication(String name);
	public void unbindAllHostPorts();
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hostPort, boolean bindLater);
	public boolean isSuspended();
	/**
	 * Both touchApplicationInstance and startApplicationInstance take either an application name
	 * alone or a name plus an instance name, and report their outcome as a boolean.
	 */
	public boolean touchApplicationInstance(String name);
	public boolean touchApplicationInstance(String name, String instanceName);
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName,String instanceName);
	public UDPTransportManager getUDPTransportManager();
	public HTTPStreamerList getHTTPStreamerList();
	/**
	 * HTTP streamer adapters are stored and looked up by a directory string, and put takes that
	 * same string as its key.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String dir);
	public void putHTTPStreamerAdapter(String dir, IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	public List<StartupStream> getStartupStreams();
	/**
	 * Startup streams are added one at a time and started or stopped as a group. The
	 * isStartStarupStreams and setStartStarupStreams pair holds a boolean flag beside them.
	 */
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean val);
	public void startStartupStreams();
	public void stopStartupStreams();
	/**
	 * createApplication takes a name plus two type strings and removeApplication takes a name, and
	 * both report success as a boolean rather than by throwing.
	 */
	public boolean createApplication(String name, String appTypeName, String appTypeInstance);
	public boolean removeApplication(String name);
	/**
	 * readVHostConfig returns a resource's content as a String, and writeVHostConfig takes a
	 * resource path and the full new content and returns a boolean.
	 */
	public String readVHostConfig(String resourcePath);
	public boolean writeVHostConfig(String resourcePath, String content);
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();
	/**
	 * Maps a file extension string to an int content type.
	 */
	public int getMediaReaderContentType(String extension);
	/**
	 * Results come back through the caller's array, not a return value, so the caller creates the
	 * array and chooses its length.
	 */
	public void getProtocolUsage(boolean[] ret);
}
