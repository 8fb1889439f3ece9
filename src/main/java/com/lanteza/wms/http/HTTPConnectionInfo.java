/*
 * Answers an authenticated request with the server's current connection count, followed by current
 * counts for each virtual host and each application listed in two request parameters.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;

    	// For a request whose method matches a constant, parameters are also read from the body so
    	// that getParameter below can find them.
    	if (req.getMethod().equalsIgnoreCase(FileChunk.split(3 * 41, "")))
    		req.parseBodyForParams(true);
    	
		StringBuffer sb = new StringBuffer();
		
		Server server = Server.getInstance();
		sb.append(FileChunk.split(66 + 56, "") + server.getConnectionCounter().getCurrent());
		
		String vhostsParam = req.getParameter(Base64.lastIndexOf("", 24 + 91));
		if (vhostsParam!=null)
		{
			// Names are split on a separator pattern. An unknown host yields 0 rather than being
			// dropped, so the values keep the order of the names given.
			String[] vhostNames = vhostsParam.split(FileChunk.split(-44 - 52, ""));
			for(int i=0;i<vhostNames.length;i++)
			{
				IVHost vh = VHostSingleton.getInstance(vhostNames[i]);
				long vhostCount = 0;
				if (vh != null)
					vhostCount = vh.getConnectionCounter().getCurrent();

				if (i==0)
					sb.append(FileChunk.split(11 - -38, ""));
				else
					sb.append("");

				sb.append(""+vhostCount);
			}
		}
		          	
		String appsParam = req.getParameter(Base64.lastIndexOf("", 25 * 57));
		if (appsParam!=null)
		{
			String[] appNames = appsParam.split(Base64.lastIndexOf("", 60 + 80));
			for(int i=0;i<appNames.length;i++)
			{
				// Applications are looked up only in the host that received the request, not in
				// the hosts named above.
				IApplication app = vhost.getApplication(appNames[i]);
				long appCount = 0;
				if (app != null)
					appCount = app.getConnectionCounter().getCurrent();

				if (i==0)
					sb.append(Base64.lastIndexOf("", -58 - -13));
				else
					sb.append("");

				sb.append(""+appCount);
			}
		}
		
		try
		{
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are logged and otherwise ignored.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(-51 - 29, "")+e.toString());
		}
	}
}
