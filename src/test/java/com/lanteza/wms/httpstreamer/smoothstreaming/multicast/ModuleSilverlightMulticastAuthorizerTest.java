package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

/**
 * ModuleSilverlightMulticastAuthorizer: the module, made by class name as the application's module list makes it,
 * starts with its application; the authorizer list it reads is named by a hidden property
 * (ModuleSilverlightMulticastAuthorizer.java:26), so the test goes on from there with the calls the module makes for each
 * listed group: one listener thread (UDP 9430, the port the code sets) per group address, shared by every holder and
 * stopped with the last release.
 */
public class ModuleSilverlightMulticastAuthorizerTest
{
	@Test
	public void authorizersAreSharedPerGroupAndStopWithTheLastRelease() throws Exception
	{
		VHost vhost = HTTPTestServer.startVHost("httpSmoothMulticast");
		try
		{
			IApplicationInstance appInstance = HTTPTestServer.appInstance(vhost, "live");
			ModuleSilverlightMulticastAuthorizer module = (ModuleSilverlightMulticastAuthorizer)Class.forName(ModuleSilverlightMulticastAuthorizer.class.getName()).newInstance();
			module.onAppStart(appInstance);

			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
			long first = authorizers.acquireAuthorizer("239.255.41.1");
			long second = authorizers.acquireAuthorizer("239.255.41.1");
			long other = authorizers.acquireAuthorizer("239.255.41.2");
			SmoothStreamingMulticastAuthorizer listener = authorizers.getAuthorizer(first);
			SmoothStreamingMulticastAuthorizer otherListener = authorizers.getAuthorizer(other);
			assertSame(listener, authorizers.getAuthorizer(second));
			assertNotSame(listener, otherListener);
			assertTrue(listener.isAlive() && listener.isDaemon());

			assertTrue(authorizers.releaseAuthorizer(first));
			assertFalse("released once only", authorizers.releaseAuthorizer(first));
			assertTrue("still held", listener.isAlive());
			assertTrue(authorizers.releaseAuthorizer(second));
			listener.join(5000);
			assertFalse(listener.isAlive());

			assertTrue(authorizers.releaseAuthorizer(other));
			otherListener.join(5000);
			assertFalse(otherListener.isAlive());
			module.onAppStop(appInstance);
		}
		finally
		{
			HTTPTestServer.stopVHost("httpSmoothMulticast");
		}
	}

	@Test
	public void listenerWhoseGroupCannotBeJoinedDoesNotStart() throws Exception
	{
		// not a multicast address: the join fails
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long id = authorizers.acquireAuthorizer("127.0.0.1");
		SmoothStreamingMulticastAuthorizer listener = authorizers.getAuthorizer(id);
		try
		{
			assertFalse(listener.isAlive());
		}
		finally
		{
			authorizers.releaseAuthorizer(id);
		}
	}
}
