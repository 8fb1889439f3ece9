/*
 * Two authentication checks. Three HTTPServerVersion providers on one loopback host port, set to
 * basic, digest and none, each receive the same request through doHTTPAuthentication, and only the
 * open one lets it pass. Separately, a password file is parsed through the
 * AuthenticationPasswordFiles cache and read again after it changes on disk.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateDigest;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.vhost.HostPort;

import java.io.File;
import java.io.FileWriter;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// Basic and digest authentication of HTTP providers. The vhost's authentication methods (as
// AuthenticationUtils.loadAuthenticationItems would put them) are made by AuthenticationFactory when the server binds
// the host port (HTTProvider2Base.onBind); a request then meets the authenticator. The credentials header's name is
// hidden, so no request carries credentials it can read: each is answered 401 with a challenge. Password files are read
// through AuthenticationPasswordFiles.
public class AuthenticationTest
{
	/**
	 * Returns 200 when the provider lets the request pass, and otherwise the response code the
	 * provider set. The message is header-only: the header length is the whole byte array and the
	 * content length is 0, so the full buffer is parsed as the head.
	 */
	static int authenticate(ServerTestSupport support, HTTPServerVersion provider) throws Exception
	{
		byte[] head = "GET /version HTTP/1.1\r\nAuthorization: Basic dXNlcjpwYXNz\r\n\r\n".getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "test"), support.vhostName, 32, false);
		message.setBody(ByteBuffer.wrap(head));
		message.setHeaderLength(head.length);
		message.setContentLength(0);
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(support.vhostName);
		// The running support vhost is passed, the one whose authentication list the onCreate hook
		// filled.
		boolean passed = provider.doHTTPAuthentication(support.vhost, new HTTPRequest(message), new HTTPResponse(responseMessage));
		return passed ? 200 : responseMessage.getResponseCode();
	}

	@Test
	public void httpProviderAuthentication() throws Exception
	{
		HTTPServerVersion basic = new HTTPServerVersion();
		basic.setAuthenticationMethod("basic");
		HTTPServerVersion digest = new HTTPServerVersion();
		digest.setAuthenticationMethod("digest");
		HTTPServerVersion open = new HTTPServerVersion();
		open.setAuthenticationMethod("none");
		HostPort hostPort = ServerTestSupport.loopbackHostPort();
		hostPort.addHttpProvider(basic);
		hostPort.addHttpProvider(digest);
		hostPort.addHttpProvider(open);
		final ServerTestSupport support = new ServerTestSupport("_auth_", hostPort);
		// The items go in through the hook rather than after start, because the vhost's methods
		// are made when the host port is bound during start.
		support.onCreate = new Runnable()
		{
			public void run()
			{
				support.vhost.getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
				support.vhost.getAuthenticationList().put("digest", new AuthenticationItem("digest", AuthenticateDigest.class.getName()));
			}
		};
		support.start();
		try
		{
			// Both challenging methods answer 401; "none" passes without reading any header.
			assertEquals(401, authenticate(support, basic));
			assertEquals(401, authenticate(support, digest));
			assertEquals(200, authenticate(support, open));
		}
		finally
		{
			support.stop();
		}
	}

	@Test
	public void passwordFile() throws Exception
	{
		File file = File.createTempFile("passwords", ".txt");
		try
		{
			FileWriter writer = new FileWriter(file);
			// The content is a comment line, a user with two spaces before the password, a user
			// with a tab and a trailing comment, a blank line, and a name with no password.
			writer.write("# user password\nalice  secret1\nbob\tsecret2 # comment\n\nbroken\n");
			writer.close();
			AuthenticationPasswordFile passwords = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
			// The same File must return the same cached object, compared by identity.
			assertTrue(passwords == AuthenticationPasswordFiles.getInstance().getPasswordFile(file));
			assertEquals("secret1", passwords.getPassword("alice"));
			assertEquals("secret2", passwords.getPassword("bob"));
			// A name without a password is not a user, and neither is the '#' of a comment line.
			assertFalse(passwords.userExists("broken"));
			assertFalse(passwords.userExists("#"));

			writer = new FileWriter(file);
			writer.write("alice changed\n");
			writer.close();
			// Moving the modification time 2 s forward gives the cached object a new time stamp
			// even if the rewrite fell within the same clock tick; the next lookup then reads the
			// file again.
			file.setLastModified(file.lastModified() + 2000);
			assertEquals("changed", passwords.getPassword("alice"));
			// The new read replaces the whole user list, so bob, who is absent from the new
			// content, is gone.
			assertFalse(passwords.userExists("bob"));
		}
		finally
		{
			file.delete();
		}
	}
}
