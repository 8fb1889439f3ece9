/*
 * Idle check for RTMP sessions, driven by the client's idle frequency. Once the time since the
 * later of the last I/O and last both-idle times reaches that frequency, it calls the client's own
 * idle routine instead of firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

    public void onIdle(long timeNow)
	{
    	try
    	{
    		long timeOut = sessionHolder.client.getIdleFrequency();
			long timeActivity = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// Example: frequency 2000, last I/O 9000, last idle 8000 and now 11000 give 2000
			// elapsed, so doIdle runs. A frequency of zero or less disables the check.
			if (timeOut>0 && timeActivity!=0 && (timeNow-timeActivity)>=timeOut)
    		{
    			sessionHolder.client.doIdle();
    		}
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.lastIndexOf("", 45 * 7)+ex.toString());
    	}
	}
}
