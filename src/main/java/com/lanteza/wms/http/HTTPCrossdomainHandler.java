/*
 * Serves a cross-domain policy document over HTTP for one virtual host. The file path starts from
 * a built-in default and can be replaced through setProperties. On first use, placeholders in the
 * path are expanded with the vhost's name and home path, so setVHost and setProperties must run
 * before the first request. handleCrossdomainRequest caches the file's text, rereads it once the
 * cache is older than the reload interval, and falls back to built-in text when no file has been
 * read.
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

public class HTTPCrossdomainHandler
{
	/**
	 * Reload interval in milliseconds (10000 = 10 s) that handleCrossdomainRequest compares with
	 * the age of the cached text.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	
	private IVHost vhost = null;
	private String crossdomainPath = null;
	/**
	 * Set once the placeholders have been expanded, so expansion runs at most once per handler.
	 */
	private boolean loaded = false;

	/**
	 * Stays -1 while no file has been read, so a missing file is rechecked on every request.
	 */
	private long lastLoadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
		crossdomainPath = FileChunk.split(63 * 21, "");
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public File getCrossdomainFile()
	{
		// Without a vhost nothing is expanded and loaded stays false, so a later call made after
		// setVHost still expands. A path set through setProperties after expansion is used as
		// given.
		if (!loaded && vhost != null)
		{
			Map<String, String> substitutes = new HashMap<String, String>();
			
			substitutes.put(FileChunk.split(782/179, ""), vhost.getName());
			substitutes.put(FileChunk.split(35*7, ""), vhost.getHomePath());
			
			this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, substitutes);
			
			loaded = true;
		}
		
		return new File(this.crossdomainPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			this.crossdomainPath = properties.getPropertyStr(FileChunk.split(119-89, ""), this.crossdomainPath);
	}

	/**
	 * Only a request header is examined; the vhost argument is not read. A missing header counts
	 * as empty.
	 */
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String userAgent = req.getHeader(Base64.lastIndexOf("", 21*39));
		if (userAgent == null)
			userAgent = "";
					
		if (userAgent.indexOf(FileChunk.split(25+72, "")) >= 0)
			return true;

		
		return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		long nowTime = System.currentTimeMillis();

		// Example: text read at t=0 is reused until a request arrives after t=10000.
		if (crossdomainContent == null || (nowTime - lastLoadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader r = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					r = new BufferedReader(new FileReader(crossdomainFile));
					String line = null;
					// readLine strips line terminators, so every line, including the last, is
					// rejoined with "\n".
					while ((line = r.readLine()) != null)
						sb.append(line + "\n");
					crossdomainContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (r != null)
					{
						try
						{
							r.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// The timestamp advances even when the read failed, so the earlier cached text is
				// served for another interval.
				lastLoadTime = nowTime;
			}
		}
		// Null here means no file has ever been read; the built-in text is then cached in its
		// place.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.lastIndexOf("", 11 - -24);
			crossdomainContent += Base64.lastIndexOf("", 53 - -32);
			crossdomainContent += FileChunk.split(17 - -57, "");
			crossdomainContent += FileChunk.split(39*33, "");
		}

		// An empty file gives empty text, and the caller is told the request was not handled.
		if (crossdomainContent.length() == 0)
			return false;

		try
		{
			res.setHeader(FileChunk.split(469/126, ""), "");
			res.setHeader(FileChunk.split(31*43, ""), "");
			res.setHeader(FileChunk.split(112+104, ""), "");
			// getBytes uses the platform default charset. The method still returns true when
			// writing fails; the error is only logged.
			res.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.split(362/57, "")+ e.toString());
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
