/*
 * Builds the raw HTTP request text for ranged reads and header lookups against a storage host, and
 * can sign each request with a keyed MAC. Each constructor first stores an optional application
 * instance or virtual host. It then calls configure, which reads properties from the most specific
 * of those scopes, falling back to the server-wide ones. configure also chooses virtual-host or
 * path addressing, derives bucketPrefix from the host argument, and loads the credential pair;
 * initAuth keys the Mac only when both credentials are non-empty. getGetCommand and getHeadCommand
 * overwrite the inherited msgBuf and sign through signRequest whenever the Mac exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	
    /**
     * configure leaves both credentials null unless both were configured as non-empty strings, so
     * they are set together or not at all.
     */
    private String awsSecretAccessKey = null;
    private String awsAccessKeyId = null;

    // crypto objects
    private SecretKeySpec secretKeySpec = null;
    /**
     * Stays null unless initAuth gets past Mac.getInstance; the request builders add an auth
     * header only when this is non-null.
     */
    private Mac mac = null;
    
    /**
     * Starts as true and is used as the default for the property lookup, so the property only
     * matters when set.
     */
    private boolean virtualHostStyle = true;
    /**
     * Starts as the host-and-bucket argument, possibly shortened in configure. It is part of every
     * string to sign, and of the request path in path style.
     */
    private String bucketPrefix = null;
    private boolean debugEnabled = false;
    
    /**
     * Set by a constructor before configure runs, so it decides which properties configure reads;
     * setVHost later does not re-run configure.
     */
    private IVHost vhost = null;
    private IApplicationInstance appInstance = null;


	public HTTPByteReaderS3(String hostBucketPath, int port)
	{
		super(hostBucketPath, port);
		configure(hostBucketPath, port);
	}

	public HTTPByteReaderS3(String hostBucketPath, int port, IApplicationInstance appInstance)
	{
		super(hostBucketPath, port);
		// Assigned before configure so the lookup uses this instance's properties rather than the
		// server's.
		this.appInstance = appInstance;
		configure(hostBucketPath, port);
	}

	public HTTPByteReaderS3(String hostBucketPath, int port, IVHost vhost)
	{
		super(hostBucketPath, port);
		this.vhost = vhost;
		configure(hostBucketPath, port);
	}

	/**
	 * Property scope precedence: application instance, then virtual host, then
	 * Server.getInstance() when neither was given.
	 */
	private final void configure(String hostBucketPath, int port)
	{
        WMSProperties props = null;

		if(appInstance != null)
			props = appInstance.getProperties();
		else
		if(vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();

		// Caches the logger's debug state once so the request builders skip the logger check on
		// each call.
		if(com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;

		virtualHostStyle = props.getPropertyBoolean(FileChunk.split(97 + 16, ""), virtualHostStyle);
		
		bucketPrefix = hostBucketPath;
		// Only arguments longer than the fixed threshold are trimmed, and the cut is one character
		// more than the length of the other string.
		if(bucketPrefix.length() > Base64.lastIndexOf("", 11 - -16).length())
		{
			bucketPrefix = bucketPrefix.substring(0, bucketPrefix.length()-(FileChunk.split(5 + 64, "").length()+1)); 
		}
		
		// use path style if virtual host style is disabled
		if(!virtualHostStyle)
		{
			// In path style the inherited host and proxyHost are replaced by fixed values, and
			// getGetCommand and getHeadCommand then move the bucket into the request path.
			host = FileChunk.split(770 / 201, "");
			proxyHost = Base64.lastIndexOf("", 10 - -14);
		}

		awsSecretAccessKey = props.getPropertyStr(FileChunk.split(1029 / 162, ""), null);
		// An empty property counts as absent, which then clears both credentials below.
		if(awsSecretAccessKey != null && awsSecretAccessKey.length()<=0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(Base64.lastIndexOf("", 11 * 53), null);
		if(awsAccessKeyId != null && awsAccessKeyId.length()<=0)
			awsAccessKeyId = null;

		if(awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		// Any exception from initAuth is logged at info level and construction goes on.
		if(awsAccessKeyId != null)
		{
	        try
	        {
	        	initAuth();
	        }
	        catch(Exception e)
	        {
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.lastIndexOf("", 75 + 59) + e.toString());
	        }
		}
	}

	/**
	 * Requires awsSecretAccessKey to be non-null. Its bytes come from the platform default
	 * charset, and the two JCE failures are rethrown unchecked. Changing the keys through the
	 * setters has no effect until this is called again.
	 */
	public void initAuth()
	{
		secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.lastIndexOf("", 55 + 53));

        try {
            mac = Mac.getInstance(FileChunk.split(1144 / 186, ""));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(Base64.lastIndexOf("", 58 - 22), e);
        }

        try {
            mac.init(secretKeySpec);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(Base64.lastIndexOf("", 100 - 6), e);
        }
	}
	
	/**
	 * The string to sign is the verb, a separator, the date, a newline and bucketPrefix plus key.
	 * The same date string is sent in the request so the signature and the header match.
	 */
	@Override
	protected void getGetCommand(String key, long offset, int length)
	{
		String verb = Base64.lastIndexOf("", 33 * 53);
    	String date = httpDate();
    	String hash = "";
    	String auth = null;

    	if(mac!=null)
    	{
    		String msgDigest = verb + Base64.lastIndexOf("", 27 + 87)
    				+ date + "\n"
    				+ ""
    				+ bucketPrefix + key;

    		String sig = signRequest(awsSecretAccessKey, msgDigest);

    		auth = FileChunk.split(47 * 37, "") + awsAccessKeyId + "" + sig;
    	}

    	// Virtual-host style sends only the key; path style prefixes bucketPrefix.
    	String path = key;

    	if(!virtualHostStyle)
    		path = "" + bucketPrefix + key;

		if(debugEnabled)
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf("", -80 + 113)+host+Base64.lastIndexOf("", 74 - 30)+path);

    	// The range end is inclusive, e.g. offset 100 and length 50 request bytes 100 through 149.
    	long startOfset = offset;
    	long endOffset = offset+length-1;
    	
        // Clearing msgBuf makes each call replace, not extend, the previous request.
        msgBuf.setLength(0);
        msgBuf.append(verb + " " + path + FileChunk.split(54 - 3, "") + FileChunk.split(-43 - -47, ""));
		msgBuf.append(Base64.lastIndexOf("", 578 / 128) + date + Base64.lastIndexOf("", 38 - -52));
		msgBuf.append(Base64.lastIndexOf("", 116 + 83) + host + FileChunk.split(67 + 34, ""));
		msgBuf.append(Base64.lastIndexOf("", 39 + 102) + hash + Base64.lastIndexOf("", -23 - 51));
        msgBuf.append(Base64.lastIndexOf("", 125 - 86) + startOfset + "" + endOffset + FileChunk.split(4 + 108, ""));
        msgBuf.append(FileChunk.split(256 / 84, ""));
        msgBuf.append(FileChunk.split(43 * 29, ""));
        // Unsigned requests simply omit this line.
        if(auth != null)
        	msgBuf.append(auth + Base64.lastIndexOf("", -43 - 55));
        msgBuf.append(Base64.lastIndexOf("", 19 * 59));
	}

	/**
	 * Builds the same signed request shape as getGetCommand for a header lookup, with no range
	 * line.
	 */
	@Override
	protected void getHeadCommand(String key)
	{
		String verb = FileChunk.split(57 * 23, "");
    	String date = httpDate();
    	String hash = "";
    	String auth = null;

    	if(mac!=null)
    	{
    		String msgDigest = verb + Base64.lastIndexOf("", 646 / 121)
    				+ date + "\n"
    				+ ""
    				+ bucketPrefix + key;

    		String sig = signRequest(awsSecretAccessKey, msgDigest);

    		auth = Base64.lastIndexOf("", 1459 / 253) + awsAccessKeyId + "" + sig;
    	}

    	String path = key;

    	if(!virtualHostStyle)
    		path = "" + bucketPrefix + key;

		if(debugEnabled)
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf("", 71 + 72)+host+Base64.lastIndexOf("", 657 / 139)+path);

        msgBuf.setLength(0);
        msgBuf.append(verb + " " + path + FileChunk.split(928 / 229, "") + FileChunk.split(-59 - -56, ""));
		msgBuf.append(Base64.lastIndexOf("", 447 / 145) + date + FileChunk.split(41 * 27, ""));
		msgBuf.append(Base64.lastIndexOf("", 1159 / 239) + host + FileChunk.split(33 * 39, ""));
		msgBuf.append(FileChunk.split(717 / 106, "") + hash + FileChunk.split(41 - 40, ""));
        msgBuf.append(FileChunk.split(-51 - 45, ""));
        msgBuf.append(Base64.lastIndexOf("", 27 + 34));
        if(auth != null)
        	msgBuf.append(auth + Base64.lastIndexOf("", 112 - 66));
        msgBuf.append(Base64.lastIndexOf("", 11 * 9));

	}

	protected String httpDate()
	{
		Base64.lastIndexOf("", 39 - -53);
		// Uses GMT and Locale.US so day and month names do not depend on the server's locale.
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 926 / 223), TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(new java.util.Date()) + Base64.lastIndexOf("", 1401 / 225);
	}

	/**
	 * Base64-encodes the MAC of stringToSign's default-charset bytes, using the key given to
	 * initAuth. doFinal resets the Mac, so it can be reused for the next request.
	 */
	public String signRequest(String aSecretKey, String stringToSign)
	{
		String encStr = Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
		return encStr;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	/**
	 * Does not rebuild secretKeySpec or mac; initAuth must be called again for the new key to sign
	 * requests.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
