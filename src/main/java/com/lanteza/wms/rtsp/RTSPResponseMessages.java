/*
 * Wraps one RtmpResponseMessage and a list of RTSP response messages, all written into its output
 * stream. The constructor clears the wrapped response's headers, so the response must be non-null.
 * serialize writes the messages in the order they were added, and toString joins their text in the
 * same order.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
		response.initHeadersHTTP();
	}

	public void addMessage(RTSPResponseMessage m)
	{
		messages.add(m);
	}
	
	public int getMessageCount()
	{
		return(messages.size());
	}
	
	public void serialize()
	{
		serialize(response.getOutputStream());
	}
	
	public void serialize(OutputStream out)
	{
		Iterator<RTSPResponseMessage> it = messages.iterator();
		while(it.hasNext())
		{
			it.next().serialize(out);
		}
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		Iterator<RTSPResponseMessage> it = messages.iterator();
		while(it.hasNext())
		{
			ret += it.next().toString();
		}
		return(ret);
	}

	/**
	 * Forwards the close flag to the wrapped response.
	 */
	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}
}
