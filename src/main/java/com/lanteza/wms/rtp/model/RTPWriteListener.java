/*
 * Follows the bytes and packets of one response through the MINA write pipeline. getPendingTracker
 * creates the current tracker on demand. Each queued write request adds its size and one packet to
 * that tracker and is mapped by write id. Write progress lowers the tracker's remaining size and
 * makes it the last tracker. When a request completes, its mapping is removed, and when the
 * tracker's packet count reaches zero its remainder is cleared and a completion time is stamped.
 * onResponseWriteStop detaches the pending tracker, so the next response gets a new one.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean hooked = false;

	public RTPWriteListener(RTPSession session)
	{
		super();
		this.session = session;
	}
	
	synchronized public void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	synchronized public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Write requests queued while no tracker is pending are not tracked.
		if(pendingTracker == null)
			return;
		
		boolean isPacketComplete = true;
		int totalSize = 0;
		Object message = writeRequest.getMessage();

		// A message that is not a ByteBuffer counts as zero bytes but still adds a packet.
		if(message instanceof ByteBuffer)
			totalSize = ((ByteBuffer)message).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 7 * 17));
		
		if(isPacketComplete)
		{
			long startingSize = pendingTracker.incTotalSize(totalSize);
			pendingTracker.incPacketCount();
			// The send time is set only when incTotalSize returns this request's own size.
			if(startingSize == totalSize)
				pendingTracker.setSendTime(System.currentTimeMillis());
			trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long total)
	{
		long writeId = writeRequest.getWriteId();
		// Requests with a negative write id are ignored here and in onCompleteWriteRequest.
		if(writeId < 0)
			return;
		RTPResponseTracker responseTracker = trackersByWriteId.get(new Long(writeId));
		if(responseTracker != null)
		{
			responseTracker.decRemaingSize(total);
			lastTracker = responseTracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if(writeId < 0)
			return;
		// Removing the entry means each write id ends its tracker's packet at most once.
		RTPResponseTracker responseTracker = trackersByWriteId.remove(new Long(writeId));
		if(responseTracker != null)
		{
			responseTracker.decPacketCount();
			if(responseTracker.getPacketCount() == 0)
			{
				long remaining = responseTracker.getRemaining();
				// Any bytes still counted as remaining are cleared, so a finished tracker reports
				// zero.
				if(remaining != 0)
					responseTracker.decRemaingSize(remaining);
				responseTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	synchronized public void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	synchronized public void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	synchronized public RTPResponseTracker getPendingTracker()
	{
		// Created on first use after a stop or unhook, so each response gets its own tracker.
		if(pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
