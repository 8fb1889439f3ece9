/*
 * After authentication, writes a short body naming the product, its version and build number; the
 * combined version string appears twice between fixed text pieces.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String version = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf("", 11)+ReleaseInfo.getBuildNumber();
		String output = FileChunk.split(3, "") + version + Base64.lastIndexOf("", -32)+version+Base64.lastIndexOf("", 5);
		try
		{
			resp.getOutputStream().write(output.getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.lastIndexOf("", 94) + e.toString());
		}
	}
}
