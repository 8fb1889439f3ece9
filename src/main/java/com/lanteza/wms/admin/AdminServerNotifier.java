/*
 * Broadcasts JMX notifications about connection license limits through one shared instance.
 * sendConnectionLicenseLimit collects the client's vhost, application, instance, IP address and
 * referrer into a ConnectionLicenseLimit. It uses that object's toString as the message and sends
 * it with the caller's type and the next sequence number. getNotificationInfo describes the
 * available notification types to JMX listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * Created lazily by getInstance. Every send goes through this one object, so all notifications
	 * share one sequence counter.
	 */
	public static AdminServerNotifier instance = null;
	/**
	 * Post-incremented on each send, so the first notification carries 0, the next 1, and so on.
	 */
	private int notificationSequence = 0;
	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] types = new String[] 
	    {
			FileChunk.split(-57 - -56, ""),
			Base64.lastIndexOf("", 47 * 5),
			FileChunk.split(111 + 24, ""),
			Base64.lastIndexOf("", 53 * 35)
	    };
		
		String name = Base64.lastIndexOf("", 104 - 35);
		String description = "Contoso License Limit Notifier";
		// A single descriptor covers all four notification types.
		MBeanNotificationInfo notifications[] = new MBeanNotificationInfo[1];
		notifications[0] = new MBeanNotificationInfo(types, name, description);
		return notifications;
	}
	
	public static AdminServerNotifier getInstance()
	{
		if(instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client,String notificationType)
	{
		ConnectionLicenseLimit limitObj = new ConnectionLicenseLimit();
		limitObj.setVhostName(client.getVHost().getName());
        // When the client has no application instance, both the instance name and the application
        // name are set to null.
        limitObj.setApplicationInstanceName((client.getAppInstance() != null) ? client.getAppInstance().getName() : null);
        limitObj.setApplicationName((client.getAppInstance() != null) ? client.getApplication().getName() : null);
        limitObj.setIpAddress(client.getIp());
        limitObj.setReferrer(client.getReferrer());

		String msg = limitObj.toString();
		AdminServerNotifier notifier = getInstance();
		// The notification type is passed through unchanged from the caller.
		notifier.sendNotification(new Notification(notificationType, msg, notifier.notificationSequence++));
	}
}
