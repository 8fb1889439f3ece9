/*
 * Static helpers for the HTTP streamers. They pick the adapter that handles a request path and
 * turn session protocol and type numbers into names. They also make random strings, URL-encode and
 * decode with a fallback to the input on failure, and read key files whose values are hex or
 * Base64. The only state is the shared SecureRandom.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	/**
	 * Indexed by session protocol number, so a name's position is its number.
	 */
	public static final String[] SESSIONPROTOCOLNAMES = {"smoothstreaming", "cupertinostreaming", "sanjosestreaming", "mpegdashstreaming", "webmstreaming", "dvrchunkstreaming"};
	/**
	 * Index 0 doubles as the fallback for out-of-range session types.
	 */
	public static final String[] SESSIONTYPENAMES = {"unknown", "live", "vod", "dvr"};
	private static final String RANDOMCHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static SecureRandom random = new SecureRandom();

	/**
	 * The first of the host port's HTTP streamer adapters that handles the request path, or null.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path)
	{
		List<String> adapterIds = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIds == null || path == null)
			return null;
		for(String adapterId : adapterIds)
		{
			// Adapters are tried in the host port's listed order, and the first one whose
			// canHandle accepts the path wins.
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterId);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
		return null;
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		// Out-of-range numbers give "unknown", a name that is not in this array.
		if (sessionProtocol >= 0 && sessionProtocol < SESSIONPROTOCOLNAMES.length)
			return SESSIONPROTOCOLNAMES[sessionProtocol];
		return "unknown";
	}

	public static String httpSessionTypeToName(int sessionType)
	{
		if (sessionType >= 0 && sessionType < SESSIONTYPENAMES.length)
			return SESSIONTYPENAMES[sessionType];
		// For example, -1 or 4 both give "unknown".
		return SESSIONTYPENAMES[0];
	}

	public static String getRandomString(int len)
	{
		StringBuffer ret = new StringBuffer();
		for(int i=0;i<len;i++)
			ret.append(RANDOMCHARS.charAt(random.nextInt(RANDOMCHARS.length())));
		return ret.toString();
	}

	public static String urlEncode(String str)
	{
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			// On failure the input comes back unchanged; a null input makes encode throw and so
			// comes back as null.
			return str;
		}
	}

	public static String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			// Malformed input, such as a lone % sign, throws and is returned as is.
			return str;
		}
	}

	/**
	 * Reads a key file: one "name: value" (or "name=value") a line; blank lines and lines starting with # are skipped.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> ret = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(keyFile), "UTF-8"));
			String line;
			while((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int pos = line.indexOf(':');
				int pos2 = line.indexOf('=');
				// Splits at whichever separator comes first: for "a=b:c" the key is "a" and the
				// value is "b:c".
				if (pos < 0 || (pos2 >= 0 && pos2 < pos))
					pos = pos2;
				// Lines with neither separator, or starting with one (an empty key), are skipped.
				if (pos <= 0)
					continue;
				// A name that appears again replaces the earlier value.
				ret.put(line.substring(0, pos).trim(), line.substring(pos+1).trim());
			}
		}
		catch (Exception e)
		{
			// An error stops the reading but keeps the pairs read so far; a missing file gives an
			// empty map.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.parseEncryptionKeyFile["+keyFile+"]: "+e.toString());
		}
		finally
		{
			try { if (reader != null) reader.close(); } catch (Exception e) {}
		}
		return ret;
	}

	/**
	 * A key value of a key file: hex when it starts with 0x, else Base64; null if it does not decode.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		if (keyStr == null)
			return null;
		keyStr = keyStr.trim();
		try
		{
			if (keyStr.startsWith("0x") || keyStr.startsWith("0X"))
				return BufferUtils.decodeHexString(keyStr.substring(2));
			return Base64.decode(keyStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).warn("HTTPStreamerUtils.keyFileStrToBytes: "+e.toString());
		}
		return null;
	}
}
