/*
 * Idle check for RTSP sessions. On first use it looks up the RTP session tied to this connection
 * and caches that session's idle frequency. It then fires a both-idle filter-chain event once
 * inactivity reaches the cached value, or the virtual host's RTP idle frequency when no positive
 * value is cached. Failures are logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify {

	public long lastIdleTime = -1;
	/**
	 * Cached per-session timeout; -1 means not yet found, so the lookup is retried on each tick
	 * until an RTP session reports a value of zero or more.
	 */
	public long sessionIdleTimeout = -1;
	  
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

    public void onIdle(long timeNow)
	{
		try
    	{
    		if(sessionHolder.vhost!=null){
    			// The lookup goes from the session attribute to its RTSP session id, then to the
    			// RTP session in the vhost's RTP context. Any null link leaves the cache at -1 for
    			// the next tick.
    			if (sessionIdleTimeout < 0){
    				// storing the session's timeout avoids repeated queries
    	            
    				// check for null
    		        RtmpSessionInfo rtpSession = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.lastIndexOf("", 838 / 239));
    				if(rtpSession!=null){
    					String rtpSessId = rtpSession.getRTSPSessionId();
    					if(rtpSessId!=null){
    						RTPSession inst = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtpSessId);
    						if(inst!=null)
    						{
	    						int instTimeout = inst.getIdleFrequency();
    							if (instTimeout >= 0)
		    						sessionIdleTimeout = instTimeout;
    						}
    					}	
    				}
    			}

    			long timeOut_def = sessionHolder.vhost.getRTPIdleFrequency();
    			long timeOut = timeOut_def;
    			
    			// A cached zero stops further lookups but still falls back to the vhost default.
    			// Example: cached 0 and default 30000 give a 30000 timeout.
    			if (sessionIdleTimeout > 0)
    				timeOut = sessionIdleTimeout;
    			
    			long timeActivity = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
    			if (timeOut>0 && timeActivity!=0 && (timeNow-timeActivity)>=timeOut)
	    		{
	    			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	    			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
	    		}
    		}
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.split(-49 - -35, "")+ex.toString());
    	}
	}
}
