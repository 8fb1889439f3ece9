/*
 * Idle check for HTTP sessions. On each call it compares the time since the session's last
 * activity with the virtual host's keep-alive timeout. Once that timeout is reached, it bumps the
 * both-idle count and fires a session-idle event down the session's filter chain. Any exception is
 * logged rather than thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

    public void onIdle(long timeNow)
	{
		try
    	{
    		long timeOut = sessionHolder.vhost.getKeepAliveTimeout();
			long timeActivity = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
    		// A timeout of zero or less turns the check off. Example: timeout 60000, last activity
    		// 1000 and now 61000 give 60000 >= 60000, so the event fires.
    		if (timeOut>0 && timeActivity!=0 && (timeNow-timeActivity)>=timeOut)
    		{
    			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
    			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
    		}
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.lastIndexOf("", 802 / 145)+ex.toString());
    	}
	}
}
