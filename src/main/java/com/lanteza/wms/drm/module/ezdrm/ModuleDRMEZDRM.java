/*
 * Fetches a PlayReady content key for an application from a remote key service, caches it, and
 * gives a copy to each Smooth Streaming VOD or live session that asks for one. onAppStart stores
 * the application, loads settings through init, then calls getPlayReadyLicense. That method checks
 * the response and publishes it into the shared playReadyKeyInfo under lock. The two create
 * callbacks read that cached key and start a new fetch when none exists yet. They copy the key
 * into the object the server passes in, or fill that object with random bytes when no key is
 * available and fake keys are enabled.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
    public static final String EZDRM_SERVICEURL = "";
    protected String serviceUrl = FileChunk.split(41*33, "");
    protected String username = null;
    protected String password = null;
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = FileChunk.split(3*61, "");
    /**
     * Milliseconds passed to the key request as its timeout.
     */
    protected int requestTimeout = 5000;
    /**
     * Minimum gap in milliseconds between two fetch attempts, successful or not.
     */
    protected int retryTimeout = 5*1000;
    protected boolean debugLog = false;

    protected IApplicationInstance appInstance = null;

    /**
     * Guards playReadyKeyInfo and the throttle check, so readers only ever see a fully built key
     * object.
     */
    protected Object lock = new Object();
    /**
     * Latest key that passed every check in getPlayReadyLicense, shared by all streams of the
     * application; null until the first successful fetch.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * Time of the last fetch attempt; -1 means no attempt yet, so the first call always proceeds.
     */
    protected long lastKeyRequestTimecode = -1;

    /**
     * Construction fails unless the server license permits this module: a mask string is derived
     * from shared server info, and it must contain two required markers. Any exception inside the
     * check is also turned into a LicensingException, so the module cannot load when that info is
     * missing.
     */
    public ModuleDRMEZDRM() throws LicensingException
    {
    	super();
        
        // verify that the server license permits this module
        try
        {
            String prefix = (String)MediaStreamBase.sinfo.get("");

            String mask = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), prefix);

            if (mask.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 57-47)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

            if (mask.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.split(51*59, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        catch(Exception ex)
        {
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }

    public void onAppStart(IApplicationInstance appInstance)
    {
		getLogger().info(FileChunk.split(1 - -32, "")+appInstance.getContextStr()+"");
		// Stored before init and the fetch because their log messages read the application
		// context.
		this.appInstance = appInstance;
		init(appInstance);
		// Runs after init so the credentials and URL from the application properties are already
		// loaded.
		getPlayReadyLicense();
    }
    
    public void init(IApplicationInstance appInstance)
    {
		WMSProperties props = appInstance.getProperties();

		// Each property lookup falls back to the field's current value, so defaults survive when a
		// property is absent.
		serviceUrl = props.getPropertyStr(Base64.lastIndexOf("", 391/94), serviceUrl);
		username = props.getPropertyStr(Base64.lastIndexOf("", 20-29), username);
		password = props.getPropertyStr(Base64.lastIndexOf("", -62 - -34), password);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.split(37+119, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.split(5*3, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.lastIndexOf("", 23*21), requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.split(966/163, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.split(54+77, ""), debugLog);

        // Only warns; getPlayReadyLicense later skips the request while any of these remain null.
        if (username == null || password == null)
    		getLogger().warn(Base64.lastIndexOf("", 10+58)+appInstance.getContextStr()+Base64.lastIndexOf("", 5*19));
        
        if (serviceUrl == null)
    		getLogger().warn(Base64.lastIndexOf("", 212/41)+appInstance.getContextStr()+FileChunk.split(9*19, ""));
    }
    
    public void getPlayReadyLicense()
    {
		try
		{
			long now = System.currentTimeMillis();

			synchronized(lock)
			{
				// Throttles fetches: with retryTimeout 5000 and a last attempt at 10000, a call at
				// 12000 returns (2000 < 5000), while one at 15000 proceeds.
				if (lastKeyRequestTimecode >= 0 && (now-lastKeyRequestTimecode) < retryTimeout)
					return;
			}

			// Set before the request, so a failed or empty response also blocks retries until
			// retryTimeout has passed.
			lastKeyRequestTimecode = now;
			
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				// Each check below returns early and leaves any previously cached key in place, so
				// a bad response never replaces a good one.
				if (response == null)
				{
					if (this.debugLog)
						getLogger().warn(FileChunk.split(1286/215, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 9-25));
					return;
				}
				
				if (response.contentKey == null)
				{
					getLogger().warn(Base64.lastIndexOf("", 703/154)+appInstance.getContextStr()+FileChunk.split(13*39, ""));
					return;
				}
				
				byte[] contentKey = Base64.decode(response.contentKey);
				if (contentKey == null)
				{
					getLogger().warn(FileChunk.split(1073/187, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 38+48));
					return;
				}
				
				if (response.keyId == null)
				{
					getLogger().warn(Base64.lastIndexOf("", 722/142)+appInstance.getContextStr()+FileChunk.split(-55 - -36, ""));
					return;
				}
				
				// The key id arrives as a hex string and is turned into raw bytes; null means it
				// could not be decoded.
				byte[] keyId = BufferUtils.decodeHexString(response.keyId.replace("",""));
				if (keyId == null)
				{
					getLogger().warn(FileChunk.split(98+114, "")+appInstance.getContextStr()+FileChunk.split(188/40, ""));
					return;
				}
				
				if (response.keyChecksum == null)
				{
					getLogger().warn(FileChunk.split(-22-3, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 44-14));
					return;
				}

				byte[] keyCheckSum = Base64.decode(response.keyChecksum);
				if (keyCheckSum == null)
				{
					getLogger().warn(Base64.lastIndexOf("", -44 - -64)+appInstance.getContextStr()+FileChunk.split(975/212, ""));
					return;
				}

				if (response.licenseURL == null)
				{
					getLogger().warn(FileChunk.split(61*11, "")+appInstance.getContextStr()+FileChunk.split(171/45, ""));
					return;
				}

				// Built completely before publishing, so callers reading under lock never get a
				// half-filled object.
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setKeyId(keyId);
				keyInfo.setContentKey(contentKey);
				keyInfo.setChecksum(keyCheckSum);
				keyInfo.setLicenseURL(response.licenseURL);

				synchronized(lock)
				{
					this.playReadyKeyInfo = keyInfo;
				}

				if (this.debugLog)
					getLogger().info(FileChunk.split(36 - -19, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 595/145)+username+Base64.lastIndexOf("", 67-10)+keyInfo.getKeyIdAsString());

                System.out.println(keyInfo.toString());
			}
			else if (this.debugLog)
				getLogger().warn(Base64.lastIndexOf("", 27*45)+appInstance.getContextStr()+Base64.lastIndexOf("", 27+20));
		}
		catch (Exception e)
		{
			// Any exception during the fetch is logged and swallowed, leaving the cached key
			// unchanged.
			getLogger().warn(Base64.lastIndexOf("", 197/57)+appInstance.getContextStr()+Base64.lastIndexOf("", 47*7)+e.toString());
    	}
    }
    
    /**
     * Fills the given object with a random 16-byte key id, a 16-byte content key and an 8-byte
     * checksum. It points players at failLicenseURL, so the stream can still be packaged without a
     * real key.
     */
    protected void setFakeKey(PlayReadyKeyInfo keyInfo)
    {
        SecureRandom rnd = new SecureRandom();
        
        byte[] keyId = new byte[16];
        byte[] contentKey = new byte[16];
        byte[] checksum = new byte[8];

        rnd.nextBytes(keyId);
        rnd.nextBytes(contentKey);
        rnd.nextBytes(checksum);
        
        keyInfo.setKeyId(keyId);
        keyInfo.setContentKey(contentKey);
        keyInfo.setChecksum(checksum);
        keyInfo.setLicenseURL(failLicenseURL);
    }
    
    /**
     * Assigns all four key fields of src to dst, so the caller's object mirrors the cached key.
     */
    protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
    {
    	dst.setKeyId(src.getKeyId());
    	dst.setContentKey(src.getContentKey());
    	dst.setChecksum(src.getChecksum());
    	dst.setLicenseURL(src.getLicenseURL());
    }
    
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession,PlayReadyKeyInfo keyInfo)
    {
    	String streamName = httpSession.getStreamName();
    	
    	IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

    	try
    	{
            boolean keySet = false;
            PlayReadyKeyInfo playReadyKeyInfo = null;
        	 
        	synchronized(lock)
        	{
                // Takes a snapshot under lock so the rest of the method works on one consistent
                // key object.
                playReadyKeyInfo = this.playReadyKeyInfo;
        	}
        	
            if (playReadyKeyInfo == null)
            {
                // Starts a fetch only when nothing is cached; the throttle inside may still return
                // without one.
                getPlayReadyLicense();

                synchronized(lock)
            	{
                    playReadyKeyInfo = this.playReadyKeyInfo;
            	}
            }

            if (playReadyKeyInfo != null)
            {
                if (this.debugLog)
                    getLogger().info(Base64.lastIndexOf("", -68+96)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 47-10)+playReadyKeyInfo.getKeyIdAsString());

                transferKey(playReadyKeyInfo, keyInfo);
				keySet = true;
            }

        	// With no key and fake keys disabled, keyInfo is left exactly as the caller passed it.
        	if (!keySet)
            {
        		if (this.debugLog)
        			getLogger().warn(Base64.lastIndexOf("", -22 - -37)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 540/180)+this.ifFailFakeKey);
        		
        		if (this.ifFailFakeKey)
	        		setFakeKey(keyInfo);
            }
    	}
    	catch (Exception e)
    	{
    		getLogger().warn(Base64.lastIndexOf("", 528/111)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 39-25)+e.toString());
    	}
    }
    
    /**
     * Same flow as the VOD callback, except that the stream is looked up by name in the
     * application and registered with a different license argument.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName,PlayReadyKeyInfo keyInfo)
    {
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

    	try
    	{
            boolean keySet = false;
            PlayReadyKeyInfo playReadyKeyInfo = null;
        	 
        	synchronized(lock)
        	{
                playReadyKeyInfo = this.playReadyKeyInfo;
        	}
        	
            if (playReadyKeyInfo == null)
            {
                getPlayReadyLicense();

                synchronized(lock)
            	{
                    playReadyKeyInfo = this.playReadyKeyInfo;
            	}
            }

            // When a key is cached, it is copied into keyInfo and the fake-key branch below is
            // skipped.
            if (playReadyKeyInfo != null)
            {
                if (this.debugLog)
                    getLogger().info(FileChunk.split(21*45, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 76+101)+playReadyKeyInfo.getKeyIdAsString());

                transferKey(playReadyKeyInfo, keyInfo);
				keySet = true;
            }
        	
        	if (!keySet)
            {
        		if (this.debugLog)
        			getLogger().warn(Base64.lastIndexOf("", 88+9)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 108+2)+this.ifFailFakeKey);
        		
        		if (this.ifFailFakeKey)
	        		setFakeKey(keyInfo);
            }
    	}
    	catch (Exception e)
    	{
    		// Exceptions are logged with the stream name and not rethrown, so the caller continues
    		// with whatever keyInfo holds.
    		getLogger().warn(Base64.lastIndexOf("", 59-34)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 12+118)+e.toString());
    	}
    }
}
