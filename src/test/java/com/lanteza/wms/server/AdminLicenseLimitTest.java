/*
 * Checks that a connection refused for the server licence raises exactly one licence-limit
 * notification through the JMX notifier. A collecting listener is registered before the server
 * starts. A vhost client is pushed first through the vhost's validator, which must throw and send
 * nothing. It is then pushed through the server's validator, which must refuse it and send one
 * notice naming the vhost and the client address.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionHolder;

import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.Test;

// The licence-limit notice of the JMX admin. A vhost client's connection goes through the vhost's validator, which
// stops at the licence data (VHost.ConnectionValidator); past it, the server's validator refuses (no licence) and
// AdminServerNotifier sends the server licence-limit notification.
public class AdminLicenseLimitTest
{
	@Test
	public void licenseLimitNotice() throws Exception
	{
		// Declared final so the anonymous listener can append to it; notices arrive in the order
		// they are sent.
		final List<Notification> notices = new ArrayList<Notification>();
		NotificationListener listener = new NotificationListener()
		{
			public void handleNotification(Notification notification, Object handback)
			{
				notices.add(notification);
			}
		};
		// Registered before the server starts, so a notice sent during start would also be caught;
		// the zero count below shows none is.
		AdminServerNotifier.getInstance().addNotificationListener(listener, null, null);
		ServerTestSupport support = new ServerTestSupport("_jmx_");
		Server server = support.start();
		try
		{
			Client client = (Client)support.vhost.getClient(-1, true);
			// This address is the one the notice's source must carry.
			client.setIp("127.0.0.1");
			ConnectionHolder holder = new ConnectionHolder(client);
			try
			{
				support.vhost.getConnectionValidator().validateConnection(new ConnectionCounter(), holder, new byte[4]);
				// Reaching this line fails the test: the vhost validator must throw before it
				// returns.
				assertTrue("vhost validator passed the licence data check", false);
			}
			catch (NullPointerException e)
			{
			}
			// The vhost path fails before any notice is sent.
			assertEquals(0, notices.size());

			// The same holder is reused, so the notice reports this client's vhost and address.
			assertFalse(server.getConnectionValidator().validateConnection(new ConnectionCounter(), holder, new byte[4]));
			assertEquals(1, notices.size());
			assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT, notices.get(0).getType());
			// the limit's details (ConnectionLicenseLimit) travel as the notification's source
			assertTrue(notices.get(0).getSource().toString().contains("_jmx_"));
			assertTrue(notices.get(0).getSource().toString().contains("127.0.0.1"));
		}
		finally
		{
			// Done in finally so that a failed assertion does not leave the listener attached to
			// the singleton notifier for later tests.
			AdminServerNotifier.getInstance().removeNotificationListener(listener);
			support.stop();
		}
	}
}
