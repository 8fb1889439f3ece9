/*
 * Serves a client access policy over HTTP. Requests are matched by a header substring and answered
 * with the text of a policy file or a built-in default. The file path starts from a constant and
 * can be replaced through setProperties. On first use its variables are expanded with the virtual
 * host's name and home path, so setVHost must be called before that. The file text is cached and
 * reread only after more than ten seconds.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
	private String clientAccessPolicyPath = FileChunk.split(1492 / 247, "");
	/**
	 * Guards the one-time variable expansion; once it is set, later changes to the path are used
	 * as given.
	 */
	private boolean initialized = false;
	/**
	 * Stays -1 until a file is found, so while none exists every request checks the disk again
	 * (now minus -1 always exceeds the interval).
	 */
	private long lastReadTimeMillis = -1;
	private String cachedPolicy = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		if (!initialized && vHost!=null)
		{
			Map<String, String> contextMap = new HashMap<String, String>();
			contextMap.put(Base64.lastIndexOf("", 789 / 223), vHost.getName());
			contextMap.put(FileChunk.split(25 - -5, ""), vHost.getHomePath());
			clientAccessPolicyPath  = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, contextMap);
			initialized = true;
		}
		
		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties!=null)
			clientAccessPolicyPath = properties.getPropertyStr(Base64.lastIndexOf("", -32 - -37), clientAccessPolicyPath);
	}

	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
    	// A missing header is treated as empty text so the substring test runs without a null
    	// check.
    	String userAgent = req.getHeader(FileChunk.split(23 + 53, ""));
    	if (userAgent==null)
    		userAgent = "";
    	return (userAgent.indexOf(FileChunk.split(-15 - 61, "")) >= 0);
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vHost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Read if the policy file doesn't exist or it's been 10+ sec since the last successful read
		long nowTimeMillis = System.currentTimeMillis();
		// The comparison is strictly greater than: after a read at 0 ms, a request at 10000 ms
		// still gets the cache and one at 10001 ms rereads the file.
		if(cachedPolicy==null || (nowTimeMillis - lastReadTimeMillis) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File policyFile = getClientAccessPolicyFile();
			if (policyFile.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer policyBuff = new StringBuffer();
					reader = new BufferedReader(new FileReader(policyFile));
					String str = null;
					while ((str = reader.readLine()) != null)
						policyBuff.append(str+"\n");
					
					// Save the new policy and the time it was read
					cachedPolicy = policyBuff.toString();
				}
				catch (Exception e)
				{}
				finally
				{
					if (reader != null)
						try { reader.close(); } catch (Exception e) {}
				}
				
				// Stamped even when reading threw, so a failed read is not retried until the
				// interval passes; the earlier cached text, if any, is kept.
				lastReadTimeMillis = nowTimeMillis;
			}
		}
				
		// There's no cached policy either because it wasn't able to be parsed or
		// the policy file didn't exist.  Fall back to a built-in default policy.
		if (cachedPolicy == null)
		{
			cachedPolicy = "";
			cachedPolicy += Base64.lastIndexOf("", 27 * 57);
			cachedPolicy += Base64.lastIndexOf("", 1246 / 184);
			cachedPolicy += FileChunk.split(1237 / 204, "");
		}
		
		// An existing but empty policy file leaves empty text here, and the method then reports
		// the request as not handled.
		if(cachedPolicy.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(FileChunk.split(3 * 31, ""), "");
			resp.setHeader(Base64.lastIndexOf("", 821 / 161), "");
			resp.setHeader(Base64.lastIndexOf("", 5 - 10), "");
			// Write errors are only logged; the method still returns true.
			resp.getOutputStream().write(cachedPolicy.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.split(332 / 105, "")+e.toString());
		}
		
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
