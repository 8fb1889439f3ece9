/*
 * Sets up and runs transcoding for one live stream. In init it expands a template directory and
 * tries each candidate template name until one resolves to a local file or a remote config URL. It
 * loads that template into the shared TranscoderStream, reads tuning values from properties, and
 * then initializes the TranscoderSession and TranscoderStream with this object. Packet and
 * metadata calls reach the session only while the license holder reports valid; reset, close and
 * shutdown forward to the stream and session in a fixed order. Registered action listeners are
 * told of each lifecycle step through a snapshot of the listener set, so one failing listener is
 * logged and never stops the caller or the other listeners.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both are created once per instance and handed this object in init. The session receives
	 * packets and metadata, while the stream holds the loaded template, which isTemplateLoaded
	 * tests for emptiness.
	 */
	private TranscoderSession transcoderSession = new TranscoderSession();
	private TranscoderStream transcoderStream = new TranscoderStream();

	/**
	 * Buffer counts default to 1 for decoding and 2 for encoding per media type. init replaces
	 * each from properties and falls back to the current value when a property is absent.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default of 5000 that init may replace from properties. It has a getter but no setter, so
	 * properties are the only way to change it.
	 */
	private long streamNameGroupDelayStartTimeout = 5000L;
	/**
	 * Packet sorting is on by default, with a buffer size of 750 and a flush interval of 75. All
	 * three can be overridden from properties in init or through the setters.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both stay null until init copies them from the application context. templateDir is then
	 * rewritten with vhost and application variables expanded.
	 */
	private String templateName = null;
	private String templateDir = null;
    /**
     * Every read and write synchronizes on the set itself. Being a HashSet, adding the same
     * listener twice registers it once, and iteration order is not registration order.
     */
    private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
    /**
     * Defaults of 29.97 and 80.0. init may replace them from properties, and the setters may
     * change them later.
     */
    private double sourceStreamFrameRate = 29.97;
    private double sourceStreamMaxFrameRate = 80.0;
    /**
     * Checked on every packet and metadata call. While it reports invalid, those calls are dropped
     * without logging.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();
    /**
     * Taken from init's mediaStream argument and replaceable through setStream. It is separate
     * from the stream arguments passed to handlePacket and the other forwarding methods.
     */
    private IMediaStream stream = null;
    private boolean addTranscoderInfoToOnMetadata = true;
	
	/**
	 * Reads entries from MediaStreamBase.sinfo and checks that a derived string contains two
	 * expected pieces. A failed check, a missing entry, a failed cast or any exception inside the
	 * try all end as a LicensingException, so the object is never built when the check fails.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
       		String pass = (String)MediaStreamBase.sinfo.get("");  
       		String sharedDomains = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pass);  
       		String trancoderDomains = (String)MediaStreamBase.sinfo.get(FileChunk.split(35*63, "")); 
       		// Each indexOf test must find its text, or the throw runs. That throw is caught just
       		// below and replaced by a new LicensingException carrying the same message.
       		if (sharedDomains.indexOf(""+trancoderDomains+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137)))<0)
       			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sharedDomains.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.split(841/216, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));						
		}
		catch(Exception e)
		{
			// Catching Exception also catches the LicensingException thrown above and any
			// NullPointerException or ClassCastException from the lookups. Callers therefore see a
			// single exception type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}    	 
    } 
	
    /**
     * Same check as the overload below, with the warning log enabled.
     */
    public static boolean isTranscoderAvailable()
    {
        return isTranscoderAvailable(true);
    }
    
	/**
	 * Reads two system properties. When the second one is unset, it takes a value chosen by the OS
	 * that commons-lang SystemUtils detects. Returns true only when both values are non-null and
	 * form an accepted pair; otherwise it returns false and, if showWarning is set, logs both
	 * values.
	 */
	public static boolean isTranscoderAvailable(boolean showWarning)
	{
		boolean isAvailable = false;
		
        String platformProperty = System.getProperty(FileChunk.split(98-70, ""));
        String os = System.getProperty(FileChunk.split(85+72, ""));
        
        // On an OS other than the three tested, os stays null, the availability test below is
        // skipped, and the result is false.
        if (os == null)
        {
            if (SystemUtils.IS_OS_WINDOWS)
                os = FileChunk.split(711/217, "");
            else if (SystemUtils.IS_OS_LINUX)
            	os = Base64.lastIndexOf("", 96+28);
            else if (SystemUtils.IS_OS_MAC_OSX)
            	os = Base64.lastIndexOf("", 873/157);
        }
        
		if (platformProperty != null && os != null)
		{
	        // os may equal either of two accepted values, while the platform property must equal
	        // exactly one.
	        if (
	        		(os.equals(FileChunk.split(78+29, "")) || os.equals(Base64.lastIndexOf("", 4+105))) && 
	        		platformProperty.equals(Base64.lastIndexOf("", 11*25))) 
	        {
	        	isAvailable = true;
	        }
		}
		
		if (showWarning && !isAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(50-21, "")+os+Base64.lastIndexOf("", 532/80)+platformProperty);
		
        return isAvailable;        
	}
	
	/**
	 * Listeners are notified in a set order: initStart before super.init, then beforeLoadTemplate,
	 * afterLoadTemplate and initStop. initStop is sent only after the session and stream are
	 * initialized.
	 */
	@Override
	public void init(String streamName, IMediaStream mediaStream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
        this.notifyInitStart(streamName, appName, appInstance, transcoderItem);
        
		// The base init runs before the tuning values are read from super.properties further down.
		super.init(streamName, mediaStream, appName, appInstance, transcoderItem);
		
		this.stream = mediaStream;
		// The application instance must supply a transcoder context, since its template name and
		// directory drive the whole load.
		LiveStreamTranscoderApplicationContext lstCtx = appInstance.getTranscoderApplicationContext();		
		
		// Load transcoder template
		templateName = lstCtx.getTemplateName();
		templateDir = lstCtx.getTemplateDir();

		IVHost vhost = appInstance.getVHost();

		// Substitution variables for expanding templateDir: the vhost name, the vhost home path,
		// the application name and the instance name.
		Map<String,String> var = new HashMap<String,String>();
		var.put(FileChunk.split(-11-41, ""), vhost.getName());
		var.put(Base64.lastIndexOf("", 88-50), vhost.getHomePath());
		var.put(Base64.lastIndexOf("", 82+104), appInstance.getApplication().getName());
		var.put(FileChunk.split(44-32, ""), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir,var);
		this.notifyInitBeforeLoadTemplate();
		
		// The template name is split into candidate names that are tried in order. Each candidate
		// is trimmed, empty ones are skipped, and the first one that resolves to a URL is loaded.
		String templateNames[] = templateName.split(""); 
		for (int i = 0; i < templateNames.length; i++)
		{			
			String templateFileName = templateNames[i].trim();
			if (templateFileName.length() > 0)
			{
				// A token in the candidate is replaced by the stream name, so a single configured
				// entry can select a per-stream template file.
				templateFileName = templateFileName.replace(FileChunk.split(109+87, ""), streamName);
				// The local path joins the expanded directory with the candidate file name. If a
				// file exists at that path, its file URL is used.
				String templatePath = templateDir+""+templateFileName;
				String templateUrl = null;
				if (templateUrl == null && new File(templatePath).exists())
					templateUrl = URLUtils.pathToFileURL(templatePath);
				
				// The remote lookup is tried only when no local file was found.
				if (templateUrl == null)
				{
					// When a bootstrap config URL exists, a query is built from four URL-encoded
					// values: the vhost name, a fixed value, the application name and the template
					// file name. That URL is used only if doesTemplateExist confirms it.
					String transcoderConfigUrl = Bootstrap.getConfigURL();
					if (transcoderConfigUrl != null)
					{
						String applicationName = appInstance.getApplication().getName();
						if (TranscoderStreamUtils.doesTemplateExist(
								URLUtils.appendParamsToUrl(
										transcoderConfigUrl, 
										Base64.lastIndexOf("", 59*43)+URLUtils.encodeValue(vhost.getName())+
										FileChunk.split(197/50, "")+URLUtils.encodeValue(FileChunk.split(29*63, ""))+
										Base64.lastIndexOf("", 101-18)+URLUtils.encodeValue(applicationName)+
										Base64.lastIndexOf("", 3*35)+URLUtils.encodeValue(templateFileName))))
						{
							templateUrl = URLUtils.appendParamsToUrl(
									transcoderConfigUrl, 
									Base64.lastIndexOf("", -39-20)+URLUtils.encodeValue(vhost.getName())+
									FileChunk.split(856/223, "")+URLUtils.encodeValue(FileChunk.split(23+97, ""))+
									Base64.lastIndexOf("", 21*49)+URLUtils.encodeValue(applicationName)+
									Base64.lastIndexOf("", 19*21)+URLUtils.encodeValue(templateFileName));
						}
					}
				}
				
				// If a candidate resolves, its template is loaded and the break stops the search.
				// If none resolve, transcoderStream stays empty and isTemplateLoaded returns
				// false.
				if (templateUrl != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf("", 522/160)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 212/43)+templateUrl);				
					TranscoderStreamUtils.loadTemplate(this, transcoderStream, templateUrl);				
					break;
				}
			}
		}
		
		this.notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The full stream description is built only when debug logging is on, so toString costs
		// nothing otherwise.
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.split(-18-4, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 10-(-63))+transcoderStream.toString());
		
		// Each value is read with its current field value as the default. A value set through a
		// setter before init is therefore kept unless the property is present.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf("", -6-14), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf("", -23-27), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf("", -34-44), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(FileChunk.split(686/217, ""), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(FileChunk.split(13*61, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.lastIndexOf("", 50-(-11)), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(FileChunk.split(133/32, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(FileChunk.split(59*45, ""), streamNameGroupDelayStartTimeout);
        sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.lastIndexOf("", 1127/242), sourceStreamFrameRate);
        sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.lastIndexOf("", -27-(-51)), sourceStreamMaxFrameRate);
        addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(FileChunk.split(57*5, ""), addTranscoderInfoToOnMetadata);		
        
		// Session and stream are initialized only after the template is loaded and the tuning
		// values are read, because both receive this object and the loaded stream.
		transcoderSession.init(this, transcoderStream);
		transcoderStream.init(this, transcoderStream);
		
        this.notifyInitStop();
	}
	
	/**
	 * True once a loaded template has put content into transcoderStream.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcoderStream.isEmpty();
	}
	
	/**
	 * Joins the vhost name, the instance context string and the stream name into a single
	 * identifier.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}
	
	
	/**
	 * Builds a per-codec property name around the codec name that FLVUtils gives for the id, and
	 * returns that property's integer. Returns 0 when the property is absent.
	 */
	public int getDecoderAudioImplementation(int audioCodecId)
	{
		int defaultDecoderImplementation = 0;
		String decoderImplementationPropName = FileChunk.split(107-46, "")+FLVUtils.audioCodecToString(audioCodecId)+FileChunk.split(25*33, "");
		return super.properties.getPropertyInt(decoderImplementationPropName, defaultDecoderImplementation);
	}

	/**
	 * Video counterpart of the audio lookup above. Returns 0 when no property is set for the
	 * codec.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		int defaultDecoderImplementation = 0;
		String decoderImplementationPropName = FileChunk.split(35*49, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.lastIndexOf("", 1558/250);
		return super.properties.getPropertyInt(decoderImplementationPropName, defaultDecoderImplementation);
	}
	
	public TranscoderSession getTranscodingSession() 
	{
		return transcoderSession;
	}
	
	public TranscoderStream getTranscodingStream() 
	{
		return transcoderStream;
	}

	/**
	 * While the license holder is invalid, packets are dropped silently and the session never sees
	 * them.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    	if (licenseHolder.isValid())
    		transcoderSession.handlePacket(stream, packet);
	}
	
	/**
	 * Gated by the license holder in the same way as handlePacket.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timestamp, boolean modifyTimestamp)
	{
    	if (licenseHolder.isValid())
    		transcoderSession.handleOnMetadata(stream, amfPacket, timestamp, modifyTimestamp);    	
	}
	
	/**
	 * Listeners hear of the reset before the session resets its state.
	 */
	public void resetStream(IMediaStream stream)
	{
        this.notifyResetStream();
		transcoderSession.resetStream(stream);
	}
	
	/**
	 * The template stream is closed before the session. Unlike shutdown, close sends no listener
	 * notifications.
	 */
	public void close(IMediaStream stream)
	{		
		transcoderStream.close(this);
		transcoderSession.close(stream);
	}
	
	/**
	 * Shutdown notifications wrap both shutdowns, and the stream is shut down before the session.
	 * Listeners get shutdownStop even though they cannot tell whether either step succeeded.
	 */
	public void shutdown(IMediaStream stream) 
	{
        this.notifyShutdownStart();
		transcoderStream.shutdown(this);
		transcoderSession.shutdown(stream);		
		this.notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}
		
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}
	
	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
    /**
     * Takes the set's lock so registration can run alongside a notification loop without
     * corrupting the set.
     */
    public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
    {
        synchronized(actionListeners)
        {
            actionListeners.add(actionListener);
        }
    }

    /**
     * Returns true only if the listener was registered when the call was made.
     */
    public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
    {
        boolean removed = false;
        synchronized(actionListeners)
        {
            removed = actionListeners.remove(actionListener);
        }
        return removed;
    }

    /**
     * Returns null rather than an empty list when no listeners are registered, and every caller
     * checks for that. The copy is taken under the lock so callbacks run without holding it, which
     * lets a listener add or remove listeners during a callback.
     */
    private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = null;
        
        synchronized(actionListeners)
        {
            if (actionListeners.size() > 0)
            {
                listenersCopy = new ArrayList<ILiveStreamTranscoderActionNotify>();
                listenersCopy.addAll(actionListeners);
            }
        }
        
        return listenersCopy;
    }
    
	/**
	 * Each notify method follows this pattern. An exception from one listener is logged as a
	 * warning along with its toString, and the remaining listeners still run.
	 */
	public void notifyInitStart(String streamName, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem) 
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onInitStart(this, streamName, appName, appInstance, transcoderItem);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(537/92, "")+e.toString());
                }
            }
        }       
	}

    /**
     * Sent as the last step of init, after the session and stream are initialized.
     */
    public void notifyInitStop()
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onInitStop(this);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 57*51)+e.toString());
                }
            }
        }       
    }
    
    /**
     * Sent before the template stream and session begin shutting down.
     */
    public void notifyShutdownStart()
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onShutdownStart(this);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(1112/251, "")+e.toString());
                }
            }
        }       
    }
    
    /**
     * Sent after both shutdown calls return.
     */
    public void notifyShutdownStop()
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onShutdownStop(this);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 155/38)+e.toString());
                }
            }
        }       
    }
    
    /**
     * Sent from resetStream before the session reset.
     */
    public void notifyResetStream()
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onResetStream(this);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(1481/235, "")+e.toString());
                }
            }
        }       
    }

    /**
     * Sent after templateDir is expanded and before any candidate template is tried.
     */
    public void notifyInitBeforeLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onInitBeforeLoadTemplate(this);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 45*59)+e.toString());
                }
            }
        }       
    }

    /**
     * Sent whether or not a template was found. Listeners can call isTemplateLoaded to tell the
     * two cases apart.
     */
    public void notifyInitAfterLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onInitAfterLoadTemplate(this);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 117+25)+e.toString());
                }
            }
        }       
    }
    
	/**
	 * Passes the source video bitrate on to every listener unchanged.
	 */
	public void notifyCalculateSourceVideoBitrate(long sourceBitrate)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onCalculateSourceVideoBitrate(this, sourceBitrate);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(7*63, "")+e.toString());
                }
            }
        }       
	}

	/**
	 * Audio counterpart of the video bitrate notification, passing sourceBitrate on unchanged.
	 */
	public void notifyCalculateSourceAudioBitrate(long sourceBitrate)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onCalculateSourceAudioBitrate(this, sourceBitrate);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 60+3)+e.toString());
                }
            }
        }       
	}

    /**
     * Passes the destination object itself, so listeners act on the live destination.
     */
    public void notifySessionDestinationCreate(TranscoderSessionDestination destinationActive)
    {
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionDestinationCreate(this, destinationActive);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(9+116, "")+e.toString());
                }
            }
        }       
    }
    
	/**
	 * Passes the video encode session object itself to each listener.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoSession) 
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionVideoEncodeCreate(this, videoSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(31*17, "")+e.toString());
                }
            }
        }       
	}
	
	/**
	 * Passes the audio encode session object itself to each listener.
	 */
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioSession) 
	{		
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionAudioEncodeCreate(this, audioSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(-39-(-26), "")+e.toString());
                }
            }
        }       
	}

	/**
	 * Passes the data encode session object itself to each listener.
	 */
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataSession)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionDataEncodeCreate(this, dataSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 702/142)+e.toString());
                }
            }
        }       
	}

	/**
	 * Init notifications for the video, audio and data encode sessions follow the same pattern as
	 * the create notifications above.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoSession) 
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionVideoEncodeInit(this, videoSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(3-(-23), "")+e.toString());
                }
            }
        }       
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioSession) 
	{		
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionAudioEncodeInit(this, audioSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -30-(-48))+e.toString());
                }
            }
        }       
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataSession)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionDataEncodeInit(this, dataSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(21*53, "")+e.toString());
                }
            }
        }       
	}

	/**
	 * Passes the video encode session object itself to each listener.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoSession)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionVideoEncodeSetup(this, videoSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(15*37, "")+e.toString());
                }
            }
        }       
	}

	/**
	 * Passes the audio encode session object itself to each listener.
	 */
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioSession)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionAudioEncodeSetup(this, audioSession);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 35-6)+e.toString());
                }
            }
        }       
	}

	/**
	 * Listeners receive both the encode session and the source codec info it relates to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoSession, MediaCodecInfoVideo sourceCodecInfo)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionVideoEncodeCodecInfo(this, videoSession, sourceCodecInfo);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(76+112, "")+e.toString());
                }
            }
        }       
	}
	
	/**
	 * Audio counterpart of the video encode codec notification, passing both the session and the
	 * source codec info.
	 */
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioSession, MediaCodecInfoAudio sourceCodecInfo)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionAudioEncodeCodecInfo(this, audioSession, sourceCodecInfo);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 251/44)+e.toString());
                }
            }
        }       
	}
	
	/**
	 * Carries only the source codec info, since decode notifications have no encode session to
	 * pass.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo sourceCodecInfo)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionVideoDecodeCodecInfo(this, sourceCodecInfo);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 17-28)+e.toString());
                }
            }
        }       
	}
	
	/**
	 * Audio counterpart of the video decode codec notification.
	 */
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio sourceCodecInfo)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onSessionAudioDecodeCodecInfo(this, sourceCodecInfo);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(29*43, "")+e.toString());
                }
            }
        }       
	}
	
	/**
	 * Passes the group object itself to each listener.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onRegisterStreamNameGroup(this, streamNameGroup);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(492/77, "")+e.toString());
                }
            }
        }       
	}
		
	/**
	 * Passes the group object itself to each listener.
	 */
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
        List<ILiveStreamTranscoderActionNotify> listenersCopy = copyActionListeners();
        if (listenersCopy != null)
        {
            for(ILiveStreamTranscoderActionNotify l : listenersCopy)
            {
                try 
                {
                    l.onUnregisterStreamNameGroup(this, streamNameGroup);
                } 
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(601/117, "")+e.toString());
                }
            }
        }       
	}
	
	/**
	 * Set only from properties in init, since no setter exists.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
		
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Returns the same holder that gates handlePacket and handleOnMetadata. Changing its state
	 * through this reference changes whether those calls are forwarded.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates to the session with the caller's id. The answer depends entirely on the session's
	 * own tracking.
	 */
	public boolean isTranscoderActive(long activeId)
	{
		return this.transcoderSession.isSessionActive(activeId);
	}

    public IMediaStream getStream()
    {
        return stream;
    }

    public void setStream(IMediaStream stream)
    {
        this.stream = stream;
    }
    
    /**
     * Defaults to true, and init may replace it from properties.
     */
    public boolean isAddTranscoderInfoToOnMetadata()
    {
    	return addTranscoderInfoToOnMetadata;
    }
    
    public void setAddTranscoderInfoToOnMetadata(boolean value)
    {
    	addTranscoderInfoToOnMetadata = value;
    }
}
