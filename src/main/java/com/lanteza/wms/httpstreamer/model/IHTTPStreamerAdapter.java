/*
 * Contract of an HTTP streamer adapter. It is given an id, a vhost, a streamer item and
 * properties, and is then initialized. canHandle tells whether it serves a URI, and service then
 * handles the request and response messages on an I/O session. It also reports its idle frequency
 * and session protocol, and can end one session of an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public boolean canHandle(String uri);
	public String getID();
	public void setID(String id);
	public String getAdapterName();
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public int getIdleFrequency();
	public int getSessionProtocol();
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
}
