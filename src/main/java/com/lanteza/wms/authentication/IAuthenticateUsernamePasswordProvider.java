/*
 * Answers password lookups and user existence checks, and may be handed the RTP session or vhost
 * of the current request.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

// Source of user names and passwords for AuthenticateBasic and AuthenticateDigest
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
