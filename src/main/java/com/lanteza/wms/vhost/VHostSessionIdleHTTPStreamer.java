/*
 * Idle check for HTTP streaming sessions. It finds the session's RTMP session info in a session
 * attribute, takes the idle frequency from that info's HTTP streamer adapter, and fires a
 * both-idle event on the filter chain once enough time has passed. A missing vhost, session, info
 * or adapter skips the check, and any exception is logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify {
	
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

   @Override
   public void onIdle(long timeNow){
    try{
       if(sessionHolder.vhost!=null && sessionHolder.session!=null){
    	   // check for null
         RtmpSessionInfo rtmpSession = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.split(-15 - -36, ""));
         if(rtmpSession!=null){
	         IHTTPStreamerAdapter httpSession = rtmpSession.getHTTPStreamerAdapter();
	         if(httpSession!=null){
	            long timeOut = httpSession.getIdleFrequency();
	            long timeActivity = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	            long timeIdleElapsed = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
	            // Here the elapsed time is measured from the last both-idle time alone, so I/O
	            // does not postpone the event; timeActivity only gates it by being nonzero.
	            // Example: frequency 5000, last idle 10000 and now 15000 give 5000 >= 5000, so it
	            // fires.
	            if (timeOut>0 && timeActivity != 0 && (timeNow-timeIdleElapsed)>=timeOut)
	            {
	              sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	              sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
	            }
	         }
         }
       }
    }catch(Exception e){
       WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.split(458 / 135, "")+e.toString());
    }
   }
}
