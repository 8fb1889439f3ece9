/*
 * Checks Basic-style credentials on RTSP and HTTP requests against a username/password provider,
 * and answers each failure with a 401 that carries a challenge header. One of the two init
 * overloads must run first. Init reads the realm, an optional provider class name and an optional
 * password-file path from the authentication item's properties. Each authenticate method
 * base64-decodes the credential header, splits it into user and password, asks the provider for
 * the stored password and compares the two. A success sets the shared authenticated flag, and the
 * RTSP path checks that flag to skip all later checks on this instance.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authItem = null;
	/**
	 * Set by either authenticate method on success and never cleared here; while it is set,
	 * authenticateRTSP returns true without looking at the request.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Null unless a password-file property was configured; it is used only when no provider class
	 * name is set.
	 */
	private File passwordFile = null;
	private String providerClassName = null;
	
	public AuthenticateBasic()
	{
		
	}
	
	/**
	 * Before the File is built, the password-file path has four variables substituted: vhost name,
	 * vhost home path, application name and instance name. The current field values are the
	 * defaults, so a missing realm or provider property keeps the previous value, which is null on
	 * a fresh instance.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf("", 190 / 46), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.split(100 - 66, ""), providerClassName);
		String passwordFileName = this.authItem.getProperties().getPropertyStr(FileChunk.split(116 + 9, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> replaceVars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			replaceVars.put(Base64.lastIndexOf("", 65 - 23), vhost.getName());
			replaceVars.put(FileChunk.split(11 - -39, ""), vhost.getHomePath());
			replaceVars.put(FileChunk.split(-5 - -7, ""), appInstance.getApplication().getName());
			replaceVars.put(Base64.lastIndexOf("", 47 - 25), appInstance.getName());

			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, replaceVars);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * In this vhost-level variant, only the vhost name and home path are available for
	 * substitution in the password-file path.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.split(99 + 14, ""), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.split(100 - 66, ""), providerClassName);
		String passwordFileName = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf("", 35 * 51), null);
		if (passwordFileName != null)
		{
			Map<String, String> replaceVars = new HashMap<String, String>();

			replaceVars.put(Base64.lastIndexOf("", 36 - 32), vhost.getName());
			replaceVars.put(Base64.lastIndexOf("", 57 * 57), vhost.getHomePath());

			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, replaceVars);

			passwordFile = new File(passwordFileName);
		}
	}
	
	/**
	 * Starts from a fixed scheme string and appends the realm parameter only when a realm was
	 * configured, so with no realm the challenge names no realm.
	 */
	private final String buildChallenge()
	{
		String challenge = Base64.lastIndexOf("", 61 * 33);
		if (realm != null)
			challenge += FileChunk.split(63 - 13, "") + realm + "";

		return challenge;		
	}
	
	/**
	 * Returns true at once if an earlier call on this instance succeeded. Any failure returns
	 * false and adds a 401 response to rtspResponse with the challenge, the request's CSeq and the
	 * session id. Failures include a missing header, an unknown user, a wrong password or no
	 * provider.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		if (authenticated)
			return true;

		boolean fail = true;
		
		String authval = rtspRequest.getHeader(Base64.lastIndexOf("", 41 - 11));
		if (authval != null)
		{
			authval = authval.trim();
			// When the header starts with the scheme prefix, compared case-insensitively, six
			// leading characters are removed before decoding.
			if (authval.toLowerCase().startsWith(FileChunk.split(-39 - 16, "")))
				authval = authval.substring(6);
				
			byte[] decodedBytes = Base64.decode(authval.trim());
			// The decoded bytes become text using the platform default charset.
			String decodedVal = new String(decodedBytes);
			String userStr = null;
			String passStr = null;
			
			int pos = decodedVal.indexOf("");
			// Text before the separator becomes the user and text after it the password. With no
			// separator the whole value is the user and the password stays null, which selects the
			// no-password branch below.
			if (pos >= 0)
			{
				userStr = decodedVal.substring(0, pos);
				passStr = decodedVal.substring(pos + 1);
			}
			else
			{
				userStr = decodedVal;
			}

			// A configured provider class name takes precedence over the password file. If neither
			// yields a provider, a warning naming the password file is logged and the request
			// fails.
			IAuthenticateUsernamePasswordProvider authProvider = null;
			if (providerClassName != null)
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (authProvider != null)
			{
				authProvider.setRTPSession(rtpSession);
				
				boolean authenticated = false;
				// A null stored password never matches a supplied password, so users without a
				// stored password can pass only through the no-password branch.
				if (userStr != null && passStr != null)
				{
					String fileTestPass = authProvider.getPassword(userStr);
					if (fileTestPass != null)
						authenticated = fileTestPass.equals(passStr);
						
					if (authenticated)
					{
						fail = false;
						this.authenticated = true;	// authentication is not expired
					}
				}
				else
				{
					// without a password only an existing user that has no password is accepted
					if (authProvider.userExists(userStr))
					{
						authenticated = authProvider.getPassword(userStr) == null;
						if (authenticated)
						{
							fail = false;
							this.authenticated = true;	// authentication is not expired
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.lastIndexOf("", 1270 / 254) + passwordFile);
		}
		
		if (fail)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
				
			RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
			rtspResponseMessage.setResponseCode(status.getResponseCode());
			rtspResponseMessage.setResponseMessage(status.getResponseMessage());
			rtspResponseMessage.setHeader(FileChunk.split(960 / 158, ""), buildChallenge());
				
			rtspResponseMessage.setCSeq(rtspRequest.getCSeq());
			rtspResponseMessage.setSession(rtpSession.getSessionId());

			rtspResponse.addMessage(rtspResponseMessage);
		}
		
		return !fail;
	}

	/**
	 * Unlike authenticateRTSP, this does not consult the authenticated flag, so every HTTP request
	 * is checked afresh, though success still sets the flag. The vhost is handed to the provider
	 * in place of an RTP session. On failure, httpResponse gets a 401 code and the challenge
	 * header.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean fail = true;
		
		String authval = httpRequest.getHeader(FileChunk.split(23 * 37, ""));
		if (authval != null)
		{
			authval = authval.trim();
			if (authval.toLowerCase().startsWith(FileChunk.split(92 + 111, "")))
				authval = authval.substring(6);
				
			byte[] decodedBytes = Base64.decode(authval.trim());
			String decodedVal = new String(decodedBytes);
			String userStr = null;
			String passStr = null;
			
			int pos = decodedVal.indexOf("");
			if (pos >= 0)
			{
				userStr = decodedVal.substring(0, pos);
				passStr = decodedVal.substring(pos + 1);
			}
			else
			{
				userStr = decodedVal;
			}
			
			IAuthenticateUsernamePasswordProvider authProvider = null;
			if (providerClassName != null)
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (authProvider != null)
			{
				authProvider.setVHost(vhost);
				
				boolean authenticated = false;
				if (userStr != null && passStr != null)
				{
					String fileTestPass = authProvider.getPassword(userStr);
					if (fileTestPass != null)
						authenticated = fileTestPass.equals(passStr);
					
					if (authenticated)
					{
						fail = false;
						this.authenticated = true;	// authentication is not expired
					}
				}
				else
				{
					// The user must exist first, and then passes only if the provider reports no
					// stored password for it.
					authenticated = authProvider.userExists(userStr);
					if (authenticated)
					{
						authenticated = authProvider.getPassword(userStr) == null;
						if (authenticated)
						{
							fail = false;
							this.authenticated = true;	// authentication is not expired
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.split(7 * 39, "") + passwordFile);
		}
		
		if (fail)
		{
			httpResponse.setResponseCode(401);
			httpResponse.setHeader(Base64.lastIndexOf("", -64 - -49), buildChallenge());
		}
		return !fail;
	}

}
