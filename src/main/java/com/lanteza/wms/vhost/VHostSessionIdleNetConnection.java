/*
 * Idle tick for net connection sessions. It calls the connection's idle routine when an idle
 * handler is set and the idle frequency has elapsed since the last both-idle time. It then runs
 * the connection's ping-timeout and idle-ping checks, and any exception is logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

    @Override
    public void onIdle(long timeNow)
	{
    	try
    	{
        INetConnection nc = (INetConnection)sessionHolder.session.getAttribute(FileChunk.split(47 * 51, ""));

        if (nc.getIdleHandler() != null) {
          // The elapsed time counts only from the last both-idle time, so I/O on the session does
          // not reset it.
          if(timeNow - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= nc.getIdleFrequency())
            nc.doIdle();
        }
        
        // These two checks run whether or not an idle handler exists, so ping handling goes on for
        // connections without one.
        nc.checkPingTimeout();
        nc.checkLastIdlePing();
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.lastIndexOf("", 18 - -52)+ex.toString());
    	}
	}
}
