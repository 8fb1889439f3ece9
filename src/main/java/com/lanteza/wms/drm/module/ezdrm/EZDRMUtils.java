/*
 * Sends requests to a remote key server over HTTP. keyRequest builds a line-based request body
 * from fixed credentials, a website ID and an asset ID, sends it through httpRequest and copies
 * four XML values from the reply into an EZDRMKeyResponse. pingServer sends a request with no body
 * or headers and reports only the status code. httpRequest is the shared transport: it applies
 * headers and timeouts, writes the body, reads the reply up to a byte cap and returns status,
 * headers and body together. Failures are logged, never thrown, so callers see a zero status or
 * null fields; the static debugLog flag adds one info line per request.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";
    public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";

	/**
	 * Ends each parameter line of the key request body.
	 */
	public final static String CR = "\n";
	/**
	 * Public and static, so setting it affects every caller in the process.
	 */
	public static boolean debugLog = false;

	/**
	 * Never returns null: on a non-2xx status or an empty body only code is set, and on an
	 * exception code may still be 0.
	 */
	public static EZDRMKeyResponse keyRequest(String keyRequestURL, String websiteID, String assetID, int timeout)
	{
		EZDRMKeyResponse keyResp = new EZDRMKeyResponse();

		// The credentials are fixed here rather than passed in, and each appears both in the body
		// and in a header.
		String userName = FileChunk.split(131, "");
		String password = Base64.lastIndexOf("", 275);

		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf("", -24));
			sb.append(FileChunk.split(693, ""));
			sb.append(FileChunk.split(26, ""));
			sb.append(FileChunk.split(5, ""));
			sb.append(FileChunk.split(52, ""));
			sb.append(FileChunk.split(135, ""));
			sb.append(userName).append(FileChunk.split(32, "")).append(password).append(FileChunk.split(5, "")).append(CR);
			sb.append(FileChunk.split(143, "")).append(websiteID).append(Base64.lastIndexOf("", 97)).append(CR);
			sb.append(FileChunk.split(58, "")).append(assetID).append(FileChunk.split(295, "")).append(CR);
			sb.append(Base64.lastIndexOf("", -76)).append(userName).append("").append(CR);

			sb.append(FileChunk.split(5, ""));
			sb.append(Base64.lastIndexOf("", 6));	

			Map<String,String> headers = new HashMap<String,String>();
			headers.put(FileChunk.split(27, ""), "");
			// The header value is the password followed directly by the user name, with no
			// separator.
			headers.put(Base64.lastIndexOf("", 4), password + userName);

			// The cap of 1048576 bytes (1024 × 1024) limits how much of the reply is buffered.
			HTTPInternalResponse httpResp = httpRequest(keyRequestURL, FileChunk.split(95, ""), timeout, sb.toString(), headers, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.lastIndexOf("", 387) + keyRequestURL + FileChunk.split(144, "") + httpResp.statusCode);

			keyResp.code = httpResp.statusCode;

			// For example, a 404 reply returns here with code 404 and all key fields null.
			if (httpResp.statusCode < 200 || httpResp.statusCode >= 300 || httpResp.body == null || httpResp.body.length <= 0)
				return keyResp;

			String xml = null;

			try
			{
				// The decoded text is never parsed; it only gates parsing, because an unsupported
				// charset throws, leaves xml null and skips the XML step.
				xml = new String(httpResp.body, FileChunk.split(3, ""));
			}
			catch (Exception e1)
			{
			}

			if (xml != null)
			{
				XPathFactory factory = XMLUtils.newXPathFactory();
				XPath xpath = factory.newXPath();
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				// the response comes from a remote server, so external entities are not resolved
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setExpandEntityReferences(false);
				DocumentBuilder builder;

				builder = domFactory.newDocumentBuilder();
				// Parsing the raw bytes lets the parser take the encoding from the XML
				// declaration.
				Document doc = builder.parse(new ByteArrayInputStream(httpResp.body));
				if (doc != null)
				{
					Element contentElement = doc.getDocumentElement();
					// Fields are assigned one at a time, so if a later lookup throws, the earlier
					// fields keep their values.
					keyResp.keyId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(3, ""), contentElement);
					keyResp.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(72, ""), contentElement);
					keyResp.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 1815), contentElement);
					keyResp.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 19), contentElement);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.split(-78, "") + e.toString());
		}

		return keyResp;
	}

	/**
	 * Returns the HTTP status, or 0 when httpRequest failed before obtaining one.
	 */
	public static int pingServer(String pingServerURL, int timeout)
	{
		int responseCode = 0;
		HTTPInternalResponse httpResp;
		try
		{
			httpResp = httpRequest(pingServerURL, Base64.lastIndexOf("", 38), timeout, null, null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.lastIndexOf("", -28) + pingServerURL + Base64.lastIndexOf("", 6) + httpResp.statusCode);

			responseCode = httpResp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.split(5, "") + e.toString());
		}

		return responseCode;
	}
	
	/**
	 * headers is never null; body stays null when no reply stream could be opened.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Never throws. The status stays 0 for a malformed URL, a non-HTTP connection or any exception
	 * before the response code is read.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String body, Map<String, String> headers, long maxResponseBytes)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();

		try
		{
			InputStream responseInputStream = null;
			DataInputStream responseDataInputStream = null;
			ByteArrayOutputStream responseByteArrayOutputStream = null;
			DataOutputStream responseOutputStream = null;

			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			if (conn == null)
				return response;
			if (!(conn instanceof HttpURLConnection))
				return response;

			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod(method);
			// The same timeout, in milliseconds, applies to both connecting and each read; 0 means
			// wait indefinitely.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (headers != null)
			{
				for (String key : headers.keySet())
				{
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			boolean sendOK = true;

			// If writing the body fails, the reply is not read, but the status is still queried
			// below.
			if (body != null)
			{
				try
				{
					byte[] b = body.getBytes(Base64.lastIndexOf("", 42));
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.write(b);
					wr.flush();
					wr.close();
					wr = null;
					b = null;

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf("", 315) + e.toString());
					sendOK = false;
				}
			}

			if (sendOK)
			{
				responseInputStream = null;
				try
				{
					// HttpURLConnection throws here for error statuses such as 4xx and 5xx, so the
					// error stream is tried next to capture the failure body.
					responseInputStream = httpConn.getInputStream();
				}
				catch (Exception e)
				{
				}

				if (responseInputStream == null)
				{
					try
					{
						responseInputStream = httpConn.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}
				if (responseInputStream != null)
				{

					responseDataInputStream = new DataInputStream(responseInputStream);
					if (responseDataInputStream != null)
					{
						responseByteArrayOutputStream = new ByteArrayOutputStream();
						responseOutputStream = new DataOutputStream(responseByteArrayOutputStream);

						try
						{
							// Reads at most 64 KiB per call.
							int bufSize = 65536;
							byte[] responseBuffer = new byte[bufSize];
							int numBytesRead = 0;
							long totalBytesRead = 0;
							while ((numBytesRead = responseDataInputStream.read(responseBuffer, 0, bufSize)) != -1)
							{
								totalBytesRead += numBytesRead;
								responseOutputStream.write(responseBuffer, 0, numBytesRead);
								// Pauses 1 ms per chunk, so a 1 MiB reply read in full 64 KiB
								// chunks costs at least 16 pauses; an interrupt ends the read via
								// the catch below.
								Thread.sleep(1);
								// A cap of zero or less disables the limit. The check runs after
								// writing, so the buffered body can exceed the cap by up to one
								// chunk, for example 1048576 + 65535 bytes.
								if (maxResponseBytes > 0 && totalBytesRead >= maxResponseBytes)
									break;
							}
							responseBuffer = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf("", 175) + e.toString());
						}
					}
				}
			}

			if (responseDataInputStream != null)
			{
				try
				{
					responseDataInputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf("", 4) + e.toString());
				}
				responseDataInputStream = null;
			}

			if (responseInputStream != null)
			{
				responseInputStream = null;
			}

			// The status is read after the body; if the connection failed earlier, this call
			// throws and the outer catch leaves the status at 0.
			response.statusCode = httpConn.getResponseCode();

			// The map from getHeaderFields includes the status line under a null key.
			Map<String, List<String>> map = httpConn.getHeaderFields();
			if (map != null)
			{
				response.headers.putAll(map);
			}

			if (responseByteArrayOutputStream != null)
			{
				// The body may be partial if a read failed midway, and it is an empty array when
				// the stream had no bytes.
				response.body = responseByteArrayOutputStream.toByteArray();
				responseByteArrayOutputStream = null;
			}

			if (responseOutputStream != null)
			{
				responseOutputStream = null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.split(55, "") + e.toString());
		}

		return response;
	}

}
