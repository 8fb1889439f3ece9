/*
 * Idle check for media caster sessions. It reads the media caster stored on the session and uses
 * that caster's idle timeout. It fires a both-idle event through the session's filter chain once
 * the time since the later of the last I/O and last idle times reaches that timeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

    public void onIdle(long timeNow)
	{
		try
    	{
    		// If the attribute is absent, the cast yields null and the next call throws; the catch
    		// below logs it, so no event fires on that tick.
    		IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(FileChunk.split(1669 / 240, ""));
			long timeOut = mediaCaster.getIdleTimeout();
			long timeActivity = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less disables the check, and an activity time of zero also
			// skips it.
			if (timeOut>0 && timeActivity!=0 && (timeNow-timeActivity)>=timeOut)
    		{
    			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
    			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
    		}
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.split(16 - 52, "")+ex.toString());
    	}
	}
}
