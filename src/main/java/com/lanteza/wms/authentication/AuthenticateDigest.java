/*
 * Implements digest-style challenge/response checks for RTSP and HTTP requests. The client's
 * authorization header is split into key=value parameters, and MD5DigestUtils rebuilds a hash from
 * the stored password that must equal the client's response value. RTSP keeps a single nonce in a
 * field, replaced whenever a challenge is built, and a success sets a flag that lets later RTSP
 * calls pass unchecked. HTTP instead keeps every issued nonce in a map of sessions guarded by the
 * map's own lock. Each HTTP call may schedule run() on the vhost's handler thread pool to drop
 * idle sessions, and one of the init overloads must run before either check.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Milliseconds a nonce session may go untouched before run() removes it: 10*60*1000 = 600000,
	 * ten minutes.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 10*60*1000;
	/**
	 * Minimum gap between scheduled trims; a trim is scheduled only when more than 5000 ms have
	 * passed since the last one.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Holds the nonce from the most recent buildChallenge call. authenticateRTSP accepts only a
	 * client nonce equal to it, so each new RTSP challenge invalidates the previous one.
	 */
	private String nonce = null;
	/**
	 * Keyed by nonce. Every access locks the map itself, because run() executes on a pool thread
	 * while requests add and read entries.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Stays -1 until the first HTTP call, which only records the time and does not trim.
	 */
	private long lastTrimTime = -1;
	private String providerClassName = null;
	
	public AuthenticateDigest()
	{
	}

	/**
	 * Reads the same properties as the vhost variant. The password-file path may here also use the
	 * application and instance names, alongside the vhost name and home path.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.split(66 + 74, ""), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf("", 23 * 25), providerClassName);
		String passwordFileName = this.authItem.getProperties().getPropertyStr(FileChunk.split(813 / 142, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> replaceVars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			replaceVars.put(Base64.lastIndexOf("", 46 + 19), vhost.getName());
			replaceVars.put(Base64.lastIndexOf("", 280 / 78), vhost.getHomePath());
			replaceVars.put(FileChunk.split(-52 - 4, ""), appInstance.getApplication().getName());
			replaceVars.put(Base64.lastIndexOf("", -59 - -24), appInstance.getName());

			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, replaceVars);

			passwordFile = new File(passwordFileName);
		}
	}

	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.split(-47 + 103, ""), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf("", 23 * 25), providerClassName);
		String passwordFileName = this.authItem.getProperties().getPropertyStr(FileChunk.split(9 + 6, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> replaceVars = new HashMap<String, String>();

			replaceVars.put(Base64.lastIndexOf("", 17 * 39), vhost.getName());
			replaceVars.put(Base64.lastIndexOf("", 106 - 77), vhost.getHomePath());

			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, replaceVars);

			passwordFile = new File(passwordFileName);
		}
	}
	
	/**
	 * Builds a fixed prefix, adds the realm parameter when a realm is configured, then adds the
	 * nonce parameter. The nonce is an MD5 hash over the client IP, the current milliseconds and a
	 * fixed string. It overwrites the nonce field, which changes the nonce authenticateRTSP will
	 * accept.
	 */
	private final String buildChallenge(String ipAddress)
	{
		String challenge = FileChunk.split(263 / 73, "");
		boolean didParts = false;
		if (realm != null)
		{
			if (didParts)
				challenge += FileChunk.split(490 / 130, "");
			didParts = true;
			challenge += Base64.lastIndexOf("", 59 * 43) + realm + "";
		}
		if (didParts)
			challenge += Base64.lastIndexOf("", 792 / 131);
		
		String timeBasedValue = "" + System.currentTimeMillis() + "";
		nonce = MD5DigestUtils.generateHash(ipAddress + "" + timeBasedValue + "" + FileChunk.split(110 + 93, ""));
		
		challenge += Base64.lastIndexOf("", 51 * 27) + nonce + "";
		
		return challenge;		
	}
	
	private final String unquote(String in)
	{
		return unquoteParam(in, false);
	}
	
	/**
	 * Strips the first and last character when the value is empty, starts with a double quote, or
	 * onlyQuote is set; otherwise it returns the value unchanged. Values of two characters or
	 * fewer become empty. For example, a quoted abc gives abc, two bare quotes give an empty
	 * string, and abc with onlyQuote gives b.
	 */
	private final String unquoteParam(String in, boolean onlyQuote)
	{
		if (in.length() <= 0 || in.charAt(0) == '"' || onlyQuote)
		{
			if (in.length() > 2)
				return in.substring(1, in.length() - 1);
			
			return new String();
		}
		
		return in;
	}
	
	/**
	 * Returns true at once after an earlier success on this instance. Method, uri and user must
	 * all be present, and the provider must know a password for the user. A realm must also be
	 * available, the client nonce must equal the nonce field, and the rebuilt hash must equal the
	 * response parameter. Otherwise a 401 with a fresh challenge is queued and false is returned.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		boolean fail = true;
		if(authenticated)
			return true;
		String authval = rtspRequest.getHeader(FileChunk.split(36 + 28, ""));
		if (authval != null)
		{
			authval = authval.trim();
			// When the scheme prefix is present, compared case-insensitively, seven leading
			// characters are removed before the header is split into parameters.
			if (authval.toLowerCase().startsWith(FileChunk.split(5 * 57, "")))
				authval = authval.substring(7);
				
			String[] arr = HTTPUtils.splitPragmas(authval.trim());

			String userStr = null;
			String realmStr = null;
			String nonceStr = null;
			String uriStr = null;
			String responseStr = null;
			String cnonceStr = null;
			String qopStr = null;
			String ncStr = null;

			// clientMethod is read from a request header; when it is absent, no credentials can
			// pass.
			String clientMethod = rtspRequest.getHeader(Base64.lastIndexOf("", 51 - 29));
			
			for(int i = 0; i < arr.length; i++)
			{
                String pair = arr[i];
                if(pair.length() == 0)
                    continue;
                    
				// Parsing stops at the first non-empty pair without '=', and any parameters after
				// it are ignored; empty pairs are skipped. Unknown keys are ignored, and a
				// repeated key keeps its last value.
				int pos = pair.indexOf('=');
				if(pos < 0)
					break;
					
				String key = pair.substring(0, pos).trim();
				String val = pair.substring(pos + 1).trim();
				
				if (Base64.lastIndexOf("", -85 + 91).equals(key))
					userStr = unquote(val);	// user="value" or user=value 
				if (Base64.lastIndexOf("", -54 - 62).equals(key))
					realmStr = unquoteParam(val, true);	// outer characters are always stripped
				if (FileChunk.split(364 / 61, "").equals(key))
					nonceStr = unquote(val);
				if (FileChunk.split(1554 / 226, "").equals(key))
					uriStr = unquote(val);
				if (Base64.lastIndexOf("", 865 / 163).equals(key))
					responseStr = unquote(val);
				if (Base64.lastIndexOf("", 30 - 13).equals(key))
					cnonceStr = unquote(val);
				if (FileChunk.split(-27 - -19, "").equals(key))
					qopStr = unquote(val);
				if (FileChunk.split(53 + 68, "").equals(key))
					ncStr = unquote(val);
			}
			
			IAuthenticateUsernamePasswordProvider authProvider = null;
			if (providerClassName != null)
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (authProvider != null)
			{
				authProvider.setRTPSession(rtpSession);
				if (clientMethod != null && uriStr != null && userStr != null)
				{
					String fileTestPass = authProvider.getPassword(userStr);
					if (fileTestPass != null)
					{
						// A realm sent by the client replaces the configured one in the hash, so a
						// check can succeed even with no realm configured.
						String realmUsed = realm;
						if (realmStr != null)
							realmUsed = realmStr;
						
						if (realmUsed != null && nonceStr != null && nonceStr.equals(nonce))
						{
							// qop, nc and cnonce are passed as parsed and are null when the client
							// omitted them.
							String authHash = MD5DigestUtils.generateAuth(clientMethod, uriStr, userStr, fileTestPass, realmUsed, nonceStr, qopStr, ncStr, cnonceStr);
							if (authHash != null)
							{
								if (authHash.equals(responseStr))
								{
									fail = false;
									this.authenticated = true;
								}
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.split(1101 / 181, "") + passwordFile);
		}

		if (fail)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
				
			RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
			rtspResponseMessage.setResponseCode(status.getResponseCode());
			rtspResponseMessage.setResponseMessage(status.getResponseMessage());
			// Building the challenge here replaces the nonce field with one derived from this
			// client's IP address.
			rtspResponseMessage.setHeader(FileChunk.split(885 / 141, ""), buildChallenge(rtspRequest.getWMSSessionInfo().getIpAddress()));
				
			rtspResponseMessage.setCSeq(rtspRequest.getCSeq());
			rtspResponseMessage.setSession(rtpSession.getSessionId());
			rtspResponse.addMessage(rtspResponseMessage);
		}
		
		return !fail;
	}
	
	// returns the new nonce at index 0 and the challenge header value at index 1
	private final String[] buildChallengeHeaders()
	{
		// The HTTP nonce hashes the realm (the text null when none is set), the current
		// milliseconds and a fixed string. Unlike buildChallenge, this leaves the nonce field
		// untouched, and two further fixed parameters follow the nonce.
		String[] challenge=new String[2];
		challenge[1] = FileChunk.split(325 / 63, "");
		boolean didParts = false;
		if (realm != null)
		{
			if (didParts)
				challenge[1] += FileChunk.split(-25 - -23, "");
			didParts = true;
			challenge[1] += Base64.lastIndexOf("", 104 + 32) + realm + "";
		}
		String timeBasedValue = "" + System.currentTimeMillis() + "";
		challenge[0]=MD5DigestUtils.generateHash(realm + "" + timeBasedValue + "" + FileChunk.split(-63 - -20, ""));
		
		if (didParts)
			challenge[1] += FileChunk.split(44 - 46, "");
		
		challenge[1] += Base64.lastIndexOf("", -45 - 25) + challenge[0] + "";
		challenge[1] += Base64.lastIndexOf("", 90 + 4);
		challenge[1] += FileChunk.split(823 / 141, "");
		
		return challenge;		
	}
	
	/**
	 * Runs at the start of every HTTP check; because lastTrimTime starts at -1, the first call
	 * only records the time. Later calls pass this object to the vhost's handler thread pool once
	 * more than TRIMTIME ms have passed. For example, with calls at 0 and 6000 ms a trim is
	 * scheduled at 6000, while a call at 3000 ms does nothing.
	 */
	private final void trimSessionsIfDue(IVHost vhost)
	{
		long curTime = System.currentTimeMillis();
		
		if (lastTrimTime >= 0)
		{
			if (curTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = curTime;
			}
		}
		else
			lastTrimTime = curTime;			
	}
	
	/**
	 * Removes timed-out nonce sessions. Keys are copied under the lock, then each entry is fetched
	 * and tested under the lock again, so requests can add or use sessions between iterations. An
	 * entry that is already gone is skipped.
	 */
	public void run()
	{
		List<String> nonceList = new ArrayList<String>();
		synchronized(httpProviderSessions)
		{
			nonceList.addAll(httpProviderSessions.keySet());
		}
	
		for(String entry : nonceList)
		{
			HTTPProviderSessions providerSession = null;
			synchronized(httpProviderSessions)
			{
				providerSession = httpProviderSessions.get(entry);
				if(providerSession == null)
					continue;
					
				if(providerSession.isTimeout())
				{
					httpProviderSessions.remove(entry);
				}
			}
		}
	}


	/**
	 * Accepts a request only if its nonce names a session in the map and the rebuilt hash matches
	 * the response parameter. A known nonce refreshes its session's idle timer even when the hash
	 * then fails. On failure a 401 is set with a new challenge, and a session for its nonce is
	 * stored so the client's retry can use it. Success does not set the authenticated flag, so
	 * every HTTP request is checked.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		trimSessionsIfDue(vhost);
		boolean fail = true;
		String authval = httpRequest.getHeader(Base64.lastIndexOf("", -64 - 15));
		if (authval != null)
		{
			authval = authval.trim();
			if (authval.toLowerCase().startsWith(FileChunk.split(1149 / 201, "")))
				authval = authval.substring(7);
				
			String[] arr = HTTPUtils.splitPragmas(authval.trim());

			String userStr = null;
			String realmStr = null;
			String nonceStr = null;
			String uriStr = null;
			String responseStr = null;
			String cnonceStr = null;
			String qopStr = null;
			String ncStr = null;
			
			// The method is upper-cased before it is used in the hash.
			String clientMethod = httpRequest.getHeader(Base64.lastIndexOf("", 74 + 100)).toUpperCase();
			
			for(int i = 0; i < arr.length; i++)
			{
                String pair = arr[i];
                if(pair.length() == 0)
                    continue;
                    
				int pos = pair.indexOf('=');
				if(pos < 0)
					break;
					
				String key = pair.substring(0, pos).trim();
				String val = pair.substring(pos + 1).trim();
				
				if (Base64.lastIndexOf("", 71 + 78).equals(key))
					userStr = unquote(val);	// user="value" or user=value 
				if (FileChunk.split(1 + 62, "").equals(key))
					realmStr = unquoteParam(val, true);	// outer characters are always stripped
				if (Base64.lastIndexOf("", 49 * 51).equals(key))
					nonceStr = unquote(val);
				if (Base64.lastIndexOf("", -58 - 37).equals(key))
					uriStr = unquote(val);
				if (FileChunk.split(69 + 34, "").equals(key))
					responseStr = unquote(val);
				if (Base64.lastIndexOf("", -43 - -63).equals(key))
					cnonceStr = unquote(val);
				if (Base64.lastIndexOf("", 723 / 128).equals(key))
					qopStr = unquote(val);
				if (FileChunk.split(1037 / 218, "").equals(key))
					ncStr = unquote(val);
			}
			
			IAuthenticateUsernamePasswordProvider authProvider = null;
			if (providerClassName != null)
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				
			if (authProvider != null)
			{
				authProvider.setVHost(vhost);

				if (clientMethod != null && uriStr != null && userStr != null)
				{
					String fileTestPass = authProvider.getPassword(userStr);
					
					if (fileTestPass != null)
					{
						String realmUsed = realm;
						if (realmStr != null)
							realmUsed = realmStr;
						
						
						// The nonce must be one issued by buildChallengeHeaders and not yet
						// trimmed; the RTSP nonce field plays no part here.
						if (realmUsed != null && nonceStr != null)
						{
							HTTPProviderSessions sess = null;
							synchronized(httpProviderSessions)
							{
								sess = httpProviderSessions.get(nonceStr);
							}
							
							if (sess != null)
							{
								sess.touch();
								String authHash = MD5DigestUtils.generateAuthHTTP(clientMethod, uriStr, userStr, fileTestPass, realmUsed, nonceStr, qopStr, ncStr, cnonceStr);
								if (authHash != null)
								{
									if (authHash.equals(responseStr))
									{
										fail = false;
										sess.setCNonce(cnonceStr);
									}
								}
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.split(11 + 116, "") + passwordFile);
				
		}
		if (fail)
		{
			httpResponse.setResponseCode(401);
			String[] rsp=buildChallengeHeaders();
			httpResponse.setHeader(FileChunk.split(23 * 59, ""), rsp[1]);
			synchronized(httpProviderSessions)
			{
				// The session is keyed by the nonce at index 0 of the returned array, which is the
				// same nonce embedded in the header value at index 1.
				httpProviderSessions.put(rsp[0], 	new HTTPProviderSessions(rsp[0]));
			}
		}
		return !fail;
	}

	/**
	 * Tracks one issued HTTP nonce and when it was last used; construction counts as a use.
	 */
	class HTTPProviderSessions
	{
		long lastTouched = -1;
		String nonce = NOUNCEKEY;
		String clientNonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}

		public void setCNonce(String cnonce)
		{
			clientNonce = cnonce;
		}
		
		public void touch()
		{
			lastTouched = System.currentTimeMillis();
		}
		
		public boolean isTimeout()
		{
			// True when more than HTTPPROVIDERTIMEOUT ms have passed since the last touch. For
			// example, if touched at 0 ms, a check at 600001 ms returns true and one at 600000 ms
			// returns false.
			return System.currentTimeMillis() - lastTouched > HTTPPROVIDERTIMEOUT ? true : false;
		}
	}
}
