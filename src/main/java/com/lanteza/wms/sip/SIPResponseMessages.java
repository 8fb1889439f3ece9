/*
 * Collects response messages in insertion order and writes them one after another to the output
 * stream of a wrapped RtmpResponseMessage. The constructor prepares that response's headers, and
 * the close flag is passed on to it.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	
	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
		// The response must be non-null, since it is used right away to set up its headers.
		response.initHeadersHTTP();
	}

	public void addMessage(SIPResponseMessage m)
	{
		messages.add(m);
	}
	
	public int getMessageCount()
	{
		return(messages.size());
	}
	
	public List<SIPResponseMessage> getMessages()
	{
		// Returns a new list, so adding or removing entries does not change the stored messages,
		// though the message objects are shared.
		List<SIPResponseMessage> l = new ArrayList<SIPResponseMessage>();
		l.addAll(messages);
		return(l);
	}
	
	public void serialize()
	{
		serialize(response.getOutputStream());
	}
	
	public void serialize(OutputStream out)
	{
		// Each message's serialize swallows its own errors, so later messages are still written
		// after one fails.
		Iterator<SIPResponseMessage> it = messages.iterator();
		while(it.hasNext())
		{
			SIPResponseMessage message = it.next();
			message.serialize(out);
		}
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		Iterator<SIPResponseMessage> it = messages.iterator();
		while(it.hasNext())
		{
			SIPResponseMessage message = it.next();
			// Each message's toString also prints its body to standard output.
			ret += message.toString();
		}
		return(ret);
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}
}
