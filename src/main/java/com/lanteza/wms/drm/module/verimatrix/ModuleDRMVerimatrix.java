/*
 * Supplies per-chunk encryption keys for chunked HTTP streaming from an external key server, for
 * both on-demand and live streams. onAppStart loads settings, builds a stream-to-resource mapper
 * and starts a background pinger. The two Cupertino callbacks then resolve each stream to a
 * resource, pick a key position (rotating it over time when configured), and fetch key bytes
 * through a prefetch cache. When no key can be had and ifFailFakeKey is set, a random key pointing
 * at failLicenseURL is served instead. Shared flags such as serverAvailable and per-key delivery
 * state are guarded by the lock object.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Module instance bound to one application instance; every callback reads configuration that
 * loadProperties must have set first.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
    /**
     * When set, also turns on the VerimatrixUtils static flag; that flag is only ever set to true
     * here, never cleared.
     */
    protected boolean debugLog = false;
    protected boolean useBackdoorURL = false;

    /**
     * Null means no key server is configured: ping skips the server check and isServerAvailable
     * reports false.
     */
    protected String serverIpAddress = null;
    protected int serverPort = 12684;
    protected boolean serverSecure = false;

    /**
     * Enables serving a random key with failLicenseURL as its URL when a real key cannot be
     * obtained, so the player fails against that URL rather than getting no key.
     */
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = FileChunk.split(120 - 42, "");

    protected int requestTimeout = 5000;

    /**
     * Also passed as the timeout to createKey, not only to ping.
     */
    protected int pingTimeout = 4000;
    protected int pingInterval = 4000;

    /**
     * Default rotation period, applied by fillInResource to resources that leave rotateInterval
     * negative; 0 means no rotation. It also sets the prefetch cache trim timeout to 1.5 times its
     * value.
     */
    protected int keyRotateInterval = 0;
    /**
     * Substituted for a resource's positionCount when that is negative; used as a modulo divisor,
     * so it must be positive once rotation or per-session keys are on.
     */
    protected int defaultPositionCount = 1;

    /**
     * For on-demand streams, picks the key position from the HTTP session id instead of from chunk
     * number and rotation.
     */
    protected boolean vodPerSessionKeys = false;

    /**
     * When true, setup (reason 1) asks the server to create keys for all positions before any key
     * is fetched.
     */
    protected boolean callCreate = false;

    public static final String SESSIONPROPNAME = "";
    public static final String KEYPROPNAME = "";
    
    public static final String VTYPE_LIVE = "";
    public static final String VTYPE_VOD = "";
    
    public static final int CUPERTINO_KEYLENGTH = 16;

    // stream to resource mapping
    protected String streamToResourceMapperPath = FileChunk.split(39 * 25, "");
    protected String cupertinoLiveStreamPacketizer = Base64.lastIndexOf("", 398 / 96);
    
    protected IApplicationInstance appInstance = null;
    protected VerimatrixPinger pinger = null;
    /**
     * All key lookups and prefetches go through this cache; it is deactivated in onAppStop and
     * trimmed on every ping.
     */
    protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
    /**
     * Written by ping and read by isServerAvailable, always while holding lock.
     */
    protected boolean serverAvailable = true;
    /**
     * Guards server state and the delivered flag and key bytes of each VerimatrixKey, so
     * concurrent key requests don't deliver one key twice.
     */
    protected Object lock = new Object();
    
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
    
    /**
     * Chunk duration targets; fillInResource divides rotateInterval by these directly, so they
     * must share its unit.
     */
    protected int liveChunkDurationTarget = 10000;
    protected int vodChunkDurationTarget = 10000;
    
    /**
     * Created in loadProperties; the fake-key branches lock on it and so rely on onAppStart having
     * run first.
     */
    protected Random  rnd = null;
    
    /**
     * Per-stream state kept in the index file or packetizer properties; needsKey starts true so
     * the first chunk always gets a key, and keySent records that a real key or URL has been
     * handed out.
     */
    class VerimatrixSession 
    {
        String sessionKey = null;
        String sessionId = null;
        boolean needsKey = true;
        boolean keySent = false;
    }
 
    /**
     * Pending key request attached to a chunk's encInfo on reason 2 and completed on reason 3;
     * delivered is read and written under lock.
     */
    class VerimatrixKey 
    {
        boolean delivered = false;
        long resourceId = -1;
        long position = 0;
        String sessionId = null;
    }

    
    /**
     * Licensing check at construction: values from the shared sinfo map are combined and the
     * derived string must contain two expected substrings; a missing match or any exception while
     * checking ends in LicensingException.
     */
    public ModuleDRMVerimatrix() throws LicensingException
    {
        try
        {
            // licensing check
            String providerKey = (String)MediaStreamBase.sinfo.get("");
        	String encryptedKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),providerKey);

        	String verificationMatch = "" + (String)MediaStreamBase.sinfo.get(FileChunk.split(7 + 6, "")) + "" + 
                                       RTMPRequestAdapter.fN(ModuleConnect.getN(
	                           0x85)); 
            if (encryptedKey.indexOf(verificationMatch) < 0) {
            	throw new LicensingException(RTMPRequestAdapter.fN(
                                                 ModuleConnect.getN(0))); }
        	verificationMatch = "" + (String)MediaStreamBase.sinfo.get(FileChunk.split(52 - 54, "")) + "" +
        			            RTMPRequestAdapter.fN(
        					            ModuleConnect.getN(0x8b)); 
            if (encryptedKey.indexOf(verificationMatch) < 0) {
            	throw new LicensingException(RTMPRequestAdapter.fN(
                        ModuleConnect.getN(0))); }
        }
        catch(Exception e)
        {
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); }
    }
    
    /**
     * loadProperties must run before startPinger, because it loads pingInterval and creates the
     * random source and mapper.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
        getLogger().info(FileChunk.split(-39 - 5, "")+appInstance.getContextStr()+"");
        this.appInstance = appInstance;
        
        loadProperties();
        
        startPinger();
        
    }
    
    /**
     * Stops the prefetch cache before the pinger; the pinger is dropped so a later start creates a
     * new one.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
        getLogger().info(Base64.lastIndexOf("", 1002 / 237)+appInstance.getContextStr()+"");
        preFetchCache.deactivate();
        stopPinger();
    }
    
    /**
     * Handles on-demand chunk keys by reason code: 1 sets up the session and fetches the
     * position-0 key to learn the session key, 2 picks a key position and attaches a key URL plus
     * a placeholder request to the chunk, and 3 fetches and fills in the actual key bytes once.
     */
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long chunkId, int reason)
    {
    	// The session is created lazily on the first callback for this index file and a license is
    	// registered for its stream only at that time.
    	VerimatrixSession vmSession = (VerimatrixSession)indexFile.getProperties().get(Base64.lastIndexOf("", 667 / 220));
        if (vmSession == null)
        {
            vmSession = new VerimatrixSession();
            vmSession.sessionId = Base64.lastIndexOf("", -41 - -14);
            
            indexFile.getProperties().put(FileChunk.split(61 - 13, ""), vmSession);

            IMediaStream stream = httpCupertinoSession.getStream();
            if (stream != null)
                stream.getStreams().addLicense(stream, 7);

        }

        // Mapping runs on every callback, and fillInResource recomputes the rotation chunk counts
        // each time.
        VerimatrixResourceToStream vmResourceInfo = streamToResource(indexFile.getStreamName(), httpCupertinoSession);
        String streamName = httpCupertinoSession.getStreamName();
        
        switch(reason)
        {
        case 1:
        	if (vmResourceInfo != null)
        	{ 	            
                if (callCreate)
                {
    				if (debugLog)
    					getLogger().info(Base64.lastIndexOf("", 41 * 31)+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.lastIndexOf("", 1312 / 188)+((VerimatrixResource) vmResourceInfo).resourceId+Base64.lastIndexOf("", 47 * 19)+vmResourceInfo.positionCount+Base64.lastIndexOf("", 111 - 33)+ vmSession.sessionId);
                	
                    createKey(((VerimatrixResource) vmResourceInfo).resourceId, vmResourceInfo.positionCount, vmSession.sessionId);
                }
                int position = 0;
	            // Only position 0 is fetched here; its sessionKey becomes the prefix of every key
	            // URL built in reason 2.
	            VerimatrixResource vmKey = getKey(((VerimatrixResource) vmResourceInfo).resourceId,position, vmSession.sessionId);
	            if (vmKey != null)
	            {
	                vmSession.sessionKey = vmKey.sessionKey;
	                getLogger().info(Base64.lastIndexOf("", 1367 / 228)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 61 - 62)+vmKey.sessionKey);
	            }
	            else
                {
                    getLogger().warn(FileChunk.split(-47 - 50, "")+appInstance.getContextStr()+""+streamName+FileChunk.split(-66 - -49, "")+position+Base64.lastIndexOf("", 55 * 13));
                }
        	}
        	else
            {
                getLogger().warn(FileChunk.split(-19 - -53, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 59 * 39));
            }
        	
            break;
       	case 2:
                // check here that the resource information and session key is in place before trying to get the chunk encryption key
                if ((vmResourceInfo != null) && (vmSession.sessionKey != null))
                {
                	long position = 0;

	               	boolean needsKey = vmSession.needsKey;
	               	if (!vodPerSessionKeys)
	               	{
		               	// With rotation, a new key starts on chunks 1, 1+n, 1+2n and so on.
		               	// Example: rotateInterval 30000 and vodChunkDurationTarget 10000 give
		               	// vodRotateChunks 3, so chunks 1, 4 and 7 need a key and chunks 2, 3, 5
		               	// and 6 do not.
		               	if (vmResourceInfo.rotateInterval > 0)
		               		needsKey = (((chunkId-1) % vmResourceInfo.vodRotateChunks) == 0) || vmSession.needsKey;
	               	}
	               	
	               	if (needsKey)
	               	{
	               		if (vodPerSessionKeys)
	               		{
	               			// An unparsable session id leaves sId at 0, so such sessions all get
	               			// position 0. Example: id "17" with positionCount 4 gives position 1.
	               			// With per-session keys only the session's own needsKey triggers a
	               			// key, so each session gets one key.
	               			int sId = 0;
	               			try
	               			{
	               				sId = Integer.parseInt(httpCupertinoSession.getSessionId());
	               			}
	               			catch (Exception e){}
	               		    position = sId % vmResourceInfo.positionCount;
	               		}
	               		else
	               		{
	                    	// Example with vodRotateChunks 3 and positionCount 4: chunk 4 gives
	                    	// (3/3)%4 = 1, chunk 10 gives 3, and chunk 13 gives (12/3)%4 = 0,
	                    	// wrapping back to the first key.
	                    	if (vmResourceInfo.rotateInterval > 0)
	                    		position = ((chunkId-1) / vmResourceInfo.vodRotateChunks) % vmResourceInfo.positionCount;	               			               			
	               		}

                		// Zero bytes are only a placeholder; reason 3 replaces them with the real
                		// key looked up through the attached VerimatrixKey.
                		byte[] encKeyBytes = new byte[16];
	                    String encKeyUrl = vmSession.sessionKey+Base64.lastIndexOf("", 57 - 14)+((VerimatrixResource)vmResourceInfo).resourceId+Base64.lastIndexOf("", 61 * 17)+vmSession.sessionId+Base64.lastIndexOf("", 27 * 47)+position;

	                    VerimatrixKey vmRequestInfo = new VerimatrixKey();
	                    
	                    vmRequestInfo.delivered = false;
	                    vmRequestInfo.resourceId = ((VerimatrixResource)vmResourceInfo).resourceId;
	                    vmRequestInfo.sessionId = vmSession.sessionId;
	                    vmRequestInfo.position = position;
	               			               		
	               		encInfo.setEncUrl(encKeyUrl);
	               		encInfo.setEncKeyBytes(encKeyBytes);
	               		encInfo.getProperties().setProperty(FileChunk.split(21 - 50, ""), vmRequestInfo);
	
	               		// Clearing needsKey means later chunks without a rotation boundary reuse
	               		// the key already sent.
	               		vmSession.needsKey = false;
	               		vmSession.keySent = true;
	               		
	       				if (debugLog)
	       					getLogger().info(FileChunk.split(24 - 53, "")+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.lastIndexOf("", 5 * 31)+((VerimatrixResource) vmResourceInfo).resourceId+Base64.lastIndexOf("", 1134 / 212)+position+FileChunk.split(17 * 11, "")+ encKeyUrl);
	               	}
                }
                else
                {
                    getLogger().warn(Base64.lastIndexOf("", 886 / 176)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 593 / 178));
                    
                    if (ifFailFakeKey)
                    {
                        // set the session key and URL values to invalid values to direct the player to the error license URL
                    	byte[] encKeyBytes = new byte[16];
                        // The shared Random is not relied on to be thread-safe, so generation is
                        // serialised on it.
                        synchronized(rnd)
                        {
                            rnd.nextBytes(encKeyBytes);
                        }
                        encInfo.setEncUrl(failLicenseURL);
                        encInfo.setEncKeyBytes(encKeyBytes);
                        
                        getLogger().warn(Base64.lastIndexOf("", 60 - -42)+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.lastIndexOf("", 103 - 53)+failLicenseURL);
                    }
                    
                }
                break;
       	case 3:
       	{
            if (vmResourceInfo != null)
            {
	    		// Present only if reason 2 attached a request, that is, only on chunks that needed
	    		// a new key.
	    		VerimatrixKey vmRequestInfo = (VerimatrixKey)encInfo.getProperties().getProperty(Base64.lastIndexOf("", 9 + 80));
	            if (vmRequestInfo != null)
	            {
	            	boolean delivered = true;
	            	// Reads delivered under lock so that a key already filled in by a concurrent
	            	// request is not fetched and set again.
	            	synchronized(lock)
	            	{
	            		delivered = vmRequestInfo.delivered;
	            	}
	            	if (!delivered)
	            	{
	            		boolean keySet = false;
	            		
						VerimatrixResource vmKey = getKey(vmRequestInfo.resourceId, vmRequestInfo.position, vmRequestInfo.sessionId);
						if (vmKey == null)
						{
						    getLogger().warn(Base64.lastIndexOf("", 5 * 37)+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.lastIndexOf("", 38 + 10)+vmRequestInfo.position+Base64.lastIndexOf("", 50 + 119));
						}
						else if (vmKey.keyBytes == null)
						{
						    getLogger().warn(Base64.lastIndexOf("", 47 * 11)+appInstance.getContextStr()+""+streamName+""+chunkId+FileChunk.split(-10 - 62, "")+vmRequestInfo.position+Base64.lastIndexOf("", 11 - -23));
						}
						else
						{
							synchronized(lock)
							{
								// Key bytes and the delivered flag change together under lock, so
								// other threads see either neither change or both.
								encInfo.setEncKeyBytes(vmKey.keyBytes);
								vmRequestInfo.delivered = true;
							}
							keySet = true;
	           				if (debugLog)
	           					getLogger().info(FileChunk.split(-44 - 13, "")+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.lastIndexOf("", -16 - -47)+vmRequestInfo.resourceId+Base64.lastIndexOf("", 55 * 63)+vmRequestInfo.position+Base64.lastIndexOf("", 33 * 59)+ BufferUtils.encodeHexString(vmKey.keyBytes));
	           				
                    		// Prefetches the next position so the next rotation finds it cached;
                    		// example: position 3 with positionCount 4 prefetches position 0.
                    		if (vmResourceInfo.rotateInterval > 0)
                    			preFetchKey(((VerimatrixResource) vmResourceInfo).resourceId, (vmRequestInfo.position+1)%vmResourceInfo.positionCount, vmSession.sessionId);
						}

						// A fake key also marks the request delivered, so later requests for this
						// chunk keep the failure URL.
						if (!keySet && ifFailFakeKey)
						{
		                    byte[] encKeyBytes = new byte[16];
							synchronized(rnd)
							{
			                    rnd.nextBytes(encKeyBytes);
							}
	                        
							synchronized(lock)
							{
	                        encInfo.setEncUrl(failLicenseURL);
	                        encInfo.setEncKeyBytes(encKeyBytes);
	                        vmRequestInfo.delivered = true;
							}
	                        
	                        getLogger().warn(FileChunk.split(1415 / 239, "")+appInstance.getContextStr()+""+streamName+""+chunkId+FileChunk.split(33 * 35, "")+failLicenseURL);
						}
	            	}
	            }
            }
            
       	}
       	break;
       	
        default:
            // do nothing
        }
    }

    /**
     * Handles live chunk keys: reason 1 optionally creates server keys, and reason 3 fetches the
     * key for the current position directly and sets both URL and bytes at once. streamingTime
     * serves as the chunk counter for rotation.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String httpSessionId, CupertinoEncInfo encInfo, long streamingTime, int reason)
    {
    	// One session per packetizer, created on first use, and the live license is registered
    	// only then.
    	VerimatrixSession vmSession = (VerimatrixSession)packetizer.getProperties().get(Base64.lastIndexOf("", -6 - -64));
        if (vmSession == null)
        {
            vmSession = new VerimatrixSession();
            vmSession.sessionId = FileChunk.split(9 * 59, "");
            
            packetizer.getProperties().put(Base64.lastIndexOf("", -52 - -23), vmSession);
            appInstance.getStreams().addLicense(packetizer, 6);
        }
    	
        VerimatrixResourceToStream vmResourceInfo = streamToResource(httpSessionId, packetizer);

        switch(reason)
       	{
       	case 1:
       		
        	if (vmResourceInfo != null)
        	{    	            
                if (callCreate)
                {
    				if (debugLog)
    					getLogger().info(Base64.lastIndexOf("", 41 * 49)+appInstance.getContextStr()+""+httpSessionId+""+streamingTime+Base64.lastIndexOf("", -3 - 47)+((VerimatrixResource) vmResourceInfo).resourceId+FileChunk.split(46 - 25, "")+vmResourceInfo.positionCount+FileChunk.split(-28 - -33, "")+vmSession.sessionId);

                    createKey(((VerimatrixResource) vmResourceInfo).resourceId, vmResourceInfo.positionCount, vmSession.sessionId);
                }
        	}
        	else
            {
                getLogger().warn(Base64.lastIndexOf("", 562 / 171)+appInstance.getContextStr()+""+httpSessionId+FileChunk.split(7 * 37, ""));
            }
        	
       		break;
       	case 3:
       		boolean keySet = false;
       		if (vmResourceInfo != null)
       		{
                   	// Rotation matches the on-demand path but uses liveRotateChunks. Example:
                   	// liveRotateChunks 3 and positionCount 2 give position 0 for values 1 to 3,
                   	// position 1 for 4 to 6, then position 0 again from 7.
                   	boolean needsKey = vmSession.needsKey;
                   	if (vmResourceInfo.rotateInterval > 0)
                   		needsKey = (((streamingTime-1) % vmResourceInfo.liveRotateChunks) == 0) || vmSession.needsKey;
                   	
                   	if (needsKey)
                   	{
                   		long position = 0;
                   		if (vmResourceInfo.rotateInterval > 0)
                   			position = ((streamingTime-1) / vmResourceInfo.liveRotateChunks) % vmResourceInfo.positionCount;
                   		
           				VerimatrixResource vmKey = getKey(((VerimatrixResource) vmResourceInfo).resourceId, position, vmSession.sessionId);
           				if (vmKey == null)
           				{
                        	getLogger().warn(Base64.lastIndexOf("", 935 / 180)+appInstance.getContextStr()+""+httpSessionId+""+streamingTime+Base64.lastIndexOf("", -19 + 31)+position+Base64.lastIndexOf("", -28 - 3));
                        	// Setting needsKey again makes the next chunk retry even when it is
                        	// not on a rotation boundary.
                        	vmSession.needsKey = true;
           				}
           				else
           				{
           					// A live key needs both its own URL and its bytes, because nothing
           					// from an earlier step supplies the URL.
           					if ((vmKey.encUrl != null) && (vmKey.keyBytes != null))
           					{
	                    		encInfo.setEncUrl(vmKey.encUrl);
	                    		encInfo.setEncKeyBytes(vmKey.keyBytes);

	                    		vmSession.needsKey = false;
	                    		vmSession.keySent = true;
	                       		keySet = true;
	           					
	                    		if (vmResourceInfo.rotateInterval > 0)
	                    			preFetchKey(((VerimatrixResource) vmResourceInfo).resourceId, (position+1)%vmResourceInfo.positionCount, vmSession.sessionId);

	                    		if (debugLog)
		       	    				getLogger().info(Base64.lastIndexOf("", 15 * 53)+appInstance.getContextStr()+""+httpSessionId+""+streamingTime+Base64.lastIndexOf("", 17 + 5)+((VerimatrixResource) vmResourceInfo).resourceId+Base64.lastIndexOf("", 197 / 56)+position+Base64.lastIndexOf("", 52 - -37)+vmKey.encUrl+FileChunk.split(3 * 7, "")+BufferUtils.encodeHexString(vmKey.keyBytes));

           					}
           					else
           					{
                            	getLogger().warn(Base64.lastIndexOf("", 37 * 15)+appInstance.getContextStr()+""+httpSessionId+""+streamingTime+FileChunk.split(52 + 15, "")+position+Base64.lastIndexOf("", 53 - 63)+vmKey.encUrl +""+ vmKey.keyBytes);
                            	vmSession.needsKey = true;
           					}
           				}
           	    			
                   	}
       		}
       		
       		if (!keySet)
       		{
                // A fake key is used only while no real key has gone out yet; after that a failed
                // lookup leaves encInfo unchanged and no fake key is served.
                if (!vmSession.keySent && ifFailFakeKey)
                {
			        // no key has been sent yet, put a random fake key pointing to the failure license URL in place
					byte[] encKeyBytes = new byte[16];
					synchronized(rnd)
					{
						rnd.nextBytes(encKeyBytes);
					}
                	encInfo.setEncUrl(failLicenseURL);
                    encInfo.setEncKeyBytes(encKeyBytes);
                    
                    getLogger().warn(FileChunk.split(3 * 5, "")+appInstance.getContextStr()+""+httpSessionId+""+streamingTime+Base64.lastIndexOf("", 40 - 23)+failLicenseURL);
                }
       		}
       		
       		break;
       	default:
       	}
    	
    }

    /**
     * Reads the address under lock for consistency with the other server-state accessors.
     */
    private final boolean hasServerAddress()
    {
        synchronized(lock)
        {
            return (serverIpAddress != null); 
        }
    }
    
    /**
     * True only when an address is configured and the most recent ping (if any) returned a 2xx
     * status; it starts out true before any ping.
     */
    public boolean isServerAvailable()
    {
        synchronized(lock)
        {
            return ((serverIpAddress != null) && (serverAvailable));
        }
    }

    /**
     * Reads all module settings from application properties, using the field defaults as
     * fallbacks, then sets up the mapper and the prefetch cache.
     */
    private final void loadProperties()
    {
        // Seeded from the clock, so fake keys differ between runs.
        rnd = new Random(System.currentTimeMillis());

        WMSProperties props = appInstance.getProperties();
        serverIpAddress = props.getPropertyStr(FileChunk.split(110 - 100, ""),serverIpAddress);
        serverPort = props.getPropertyInt(FileChunk.split(107 + 13, ""),serverPort);
        serverSecure = props.getPropertyBoolean(Base64.lastIndexOf("", 133 / 37),serverSecure);
        // A missing address only logs a warning; the module still starts, and ping skips the
        // server check.
        if (serverIpAddress == null)
        {
            getLogger().warn(Base64.lastIndexOf("", 21 * 49)+appInstance.getContextStr()+Base64.lastIndexOf("", 11 * 3));
        }
        
        requestTimeout = props.getPropertyInt(Base64.lastIndexOf("", 111 + 3),requestTimeout);  

        pingTimeout = props.getPropertyInt(Base64.lastIndexOf("", -13 - 33),pingTimeout);
        pingInterval = props.getPropertyInt(FileChunk.split(43 - 18, ""),pingInterval);
   
        ifFailFakeKey = props.getPropertyBoolean(FileChunk.split(594 / 102, ""),ifFailFakeKey);
        failLicenseURL = props.getPropertyStr(Base64.lastIndexOf("", 2 + 44),failLicenseURL);
        callCreate = props.getPropertyBoolean(Base64.lastIndexOf("", 43 * 35),callCreate);
        
        keyRotateInterval = props.getPropertyInt(Base64.lastIndexOf("", 37 * 47),keyRotateInterval);
        
        defaultPositionCount = props.getPropertyInt(FileChunk.split(341 / 106, ""),defaultPositionCount);

        vodPerSessionKeys = props.getPropertyBoolean(Base64.lastIndexOf("", 33 - -5),vodPerSessionKeys);
        
        cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.lastIndexOf("", 660 / 214),cupertinoLiveStreamPacketizer);
        
        // Chunk durations must be loaded before any callback, because fillInResource divides by
        // them.
        liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
        vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

        debugLog = props.getPropertyBoolean(FileChunk.split(16 + 36, ""), debugLog);
        useBackdoorURL = props.getPropertyBoolean(Base64.lastIndexOf("", -15 - 5), useBackdoorURL);
        if (debugLog)
        	VerimatrixUtils.debugLog = true;
        if (useBackdoorURL)
        	VerimatrixUtils.useBackdoorURL = true;
        
        // A configured class name is loaded by reflection and must implement
        // IVerimatrixStreamToResourceMapper with a no-argument constructor; any failure is logged
        // and the file-based mapper below is used instead.
        String streamToResourceClassName = props.getPropertyStr(FileChunk.split(31 * 29, ""), null);
        if (streamToResourceClassName != null)
        {
        	
        	try
        	{
                Class<?> streamToResourceCls = Class.forName(streamToResourceClassName);
                if (streamToResourceCls != null)
                	streamToResourceMapper = (IVerimatrixStreamToResourceMapper)streamToResourceCls.newInstance();
                else
                    getLogger().warn(FileChunk.split(51 * 45, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 55 * 33)+streamToResourceClassName);
        	}
        	catch(Exception e)
        	{
        		getLogger().error(FileChunk.split(-61 - 39, "")+appInstance.getContextStr()+FileChunk.split(55 - 53, "")+e.toString());
        	}
            
            
        }
        
        // Fallback mapper reads a map file whose path can use the vhost name, vhost home,
        // application name and instance name as variables, expanded by SystemUtils.
        if (streamToResourceMapper == null)
        {
            VerimatrixStreamToResourceMapper streamToResourceFileMapper = new VerimatrixStreamToResourceMapper();
            streamToResourceMapperPath = props.getPropertyStr(FileChunk.split(126 - 121, ""), streamToResourceMapperPath);
            
            Map<String, String> vhost = new HashMap<String, String>();
            
            vhost.put(FileChunk.split(23 + 40, ""), appInstance.getVHost().getName());
            vhost.put(Base64.lastIndexOf("", 123 - 65), appInstance.getVHost().getHomePath());
            vhost.put(FileChunk.split(22 - 33, ""), appInstance.getApplication().getName());
            vhost.put(FileChunk.split(306 / 53, ""), appInstance.getName());
            
            streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, vhost);

            streamToResourceFileMapper.setMapPath(streamToResourceMapperPath);
            streamToResourceMapper = streamToResourceFileMapper;
        }
        
        preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
        // Example: keyRotateInterval 60000 gives a trim timeout of 90000, which is 0 when rotation
        // is off.
        preFetchCache.setTrimTimeout((keyRotateInterval*3)/2);
        
        // Always non-null at this point, because the fallback above assigns a mapper.
        if (streamToResourceMapper != null)
        	streamToResourceMapper.init(appInstance);
    }
    
       
    /**
     * A pingInterval of 0 or less starts no pinger thread; the daemon flag keeps the thread from
     * holding the JVM open.
     */
    public void startPinger() 
    {
    	if (pingInterval > 0)
    	{
            pinger = new VerimatrixPinger();
            pinger.setName(Base64.lastIndexOf("", 794 / 164));
            pinger.setDaemon(true);
            pinger.setModule(this);
            pinger.setInterval(pingInterval);
            pinger.start();
    	}
    }

    /**
     * Safe to call when no pinger exists; the reference is cleared either way.
     */
    public void stopPinger() 
    {
        if (pinger != null)
            pinger.doStop();
        pinger = null;
    }

    /**
     * A 2xx response marks the server available and any other status marks it unavailable; an
     * exception leaves the previous value. The prefetch cache is trimmed on every call, even
     * without a server address.
     */
    public void ping() 
    {
    	if (hasServerAddress())
    	{
	    	try
	    	{
	    		VerimatrixKeyResponse res = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
	            synchronized(lock)
	            {
	                serverAvailable = ((res.code >= 200) && (res.code < 300));
	            }        
	    	}
	    	catch(Exception e)
	    	{
	    	}
    	}
    	
    	try
    	{
    		preFetchCache.trim();
    	}
    	catch(Exception e)
    	{}
    	
    }
 
    /**
     * Returns null if the request throws; the callbacks ignore the result, so a failed create
     * surfaces only as a later missing key.
     */
    public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
    {
    	VerimatrixKeyResponse res = null;
    	
        try
        {
            res = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
        }
        catch (Exception e)
        {
        	res = null;
        }

        return res;
    }
    
    public void preFetchKey(long resourceId, long position, String sessionId)
    {
    	preFetchCache.preFetchKey(resourceId, position, sessionId);
    }
    
    /**
     * Lookups go only through the prefetch cache; null means no key could be obtained for that
     * resource, position and session.
     */
    public VerimatrixResource getKey(long resourceId, long position, String sessionId)
    {
    	VerimatrixResource key = preFetchCache.getKey(resourceId, position, sessionId);
    	return key;
    }
    
    /**
     * Requires the mapper set up by loadProperties; a null mapping is returned unchanged and
     * callers treat it as an unknown stream.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session)
    {
        VerimatrixResourceToStream streamToResource = null;
        streamToResource = streamToResourceMapper.streamToResource(streamName, session);
        if (streamToResource != null)
        	fillInResource(streamToResource);
        return streamToResource;
    }
    
    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer streamPacketizer)
    {
        VerimatrixResourceToStream streamToResource = null;
        streamToResource = streamToResourceMapper.streamToResource(streamName, streamPacketizer);
        if (streamToResource != null)
        	fillInResource(streamToResource);
        return streamToResource;
    }

    /**
     * Negative positionCount and rotateInterval mean unset and take the module defaults. Rotation
     * chunk counts are the rotation period divided by chunk duration, at least 1. Example:
     * 30000/10000 gives 3, and 5000/10000 gives 0 and is raised to 1. With rotateInterval 0 both
     * counts stay 0, and callers guard every use with rotateInterval > 0.
     */
    public void fillInResource(VerimatrixResourceToStream streamToResource)
    {
        if (streamToResource.positionCount < 0)
        	streamToResource.positionCount = defaultPositionCount;
        
        if (streamToResource.rotateInterval < 0)
        	streamToResource.rotateInterval = keyRotateInterval;
        
        streamToResource.liveRotateChunks = 0;
        streamToResource.vodRotateChunks = 0; 
        
        if (streamToResource.rotateInterval > 0)
        {
        	streamToResource.liveRotateChunks = (streamToResource.rotateInterval/liveChunkDurationTarget); 
        	if (streamToResource.liveRotateChunks <= 0)
        		streamToResource.liveRotateChunks = 1;

        	streamToResource.vodRotateChunks = (streamToResource.rotateInterval/vodChunkDurationTarget); 
        	if (streamToResource.vodRotateChunks <= 0)
        		streamToResource.vodRotateChunks = 1;
        }
    }
}
