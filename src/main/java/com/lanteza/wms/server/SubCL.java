/*
 * Runs a remote verification handshake against a list of hosts and acts on its outcome inside the
 * running process. cs does the first check on the caller's thread: it compares a supplied byte
 * chunk with a masked key, gathers host identity (version text, sorted hardware addresses, serial,
 * GUIDs), then runHostChecks tries hosts one by one through checkHost. checkHost chains
 * registerSession, negotiateKey, validateLicense and sendUsageReport over sendRequest and stops at
 * the first step that fails. Reports that cannot be sent are RC4-encrypted under a key hashed from
 * the admin GUID and written to a state file; loadDelayedLines reads that file back, deletes it,
 * and the lines are replayed on the next successful handshake. Once cs succeeds it sets
 * lastCheckTime, and pg then starts an MR daemon thread each time checkIntervalMs has passed, with
 * checkInProgress and checkThread guarded by this object's monitor. Several outcomes end the
 * process through System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, read through gct and handed to
	 * HttpURLConnection.setConnectTimeout for every request; 8000 lets each connect attempt wait
	 * up to 8 s, and it does not bound the time spent reading the response.
	 */
	private int connectTimeout = 8000;

	/**
	 * Host identity fields filled by collectHostInfo and copied into every new SubSes that
	 * checkHost and runHostChecks create, so collectHostInfo has to run before any handshake.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	/**
	 * Session GUID taken from the server in collectHostInfo and written into each report by
	 * buildReport.
	 */
	private String sessionGuid = null;
	/**
	 * -1 means cs has never finished with a zero status, and pg does nothing while it holds that
	 * value; otherwise it is the millisecond time at which the last check started or succeeded.
	 */
	private long lastCheckTime = -1L;
	/**
	 * True from the moment pg starts an MR thread until that thread's run clears it under the same
	 * monitor, so pg cannot start a second thread while one is still running.
	 */
	private boolean checkInProgress = false;
	/**
	 * Written into each report and then incremented only when buildReport gets to its end, so the
	 * first complete report carries 0 and a report cut short by an exception leaves the count
	 * unchanged.
	 */
	private int reportCount = 0;
	/**
	 * Default interval of 60 × 60 × 1000 = 3,600,000 ms; cs may replace it with an hour count read
	 * from the decoded data.
	 */
	private int checkIntervalMs = 60 * 60 * 1000;
	/**
	 * Stays null unless the constructor finds a host property, and in that case sendRequest opens
	 * direct connections.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	/**
	 * Points to the running MR thread and is set back to null by that thread when it finishes.
	 */
	private MR checkThread = null;

	/**
	 * Mutable holder that checkHost fills in so it can return a second value: the handshake step
	 * that failed (1 to 4), or 0 when no step set a failure.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}

	/**
	 * Reads proxy host, port and credentials from the server properties; any exception, including
	 * a missing server instance, is swallowed and leaves the proxy fields null.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHostStr = server.getProperties().getPropertyStr(FileChunk.split(956 / 226, ""), null);
				if (proxyHostStr != null)
				{
					// The port falls back to 8080 when only the host property is set.
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.split(61 * 21, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHostStr, proxyPort));
				}

				// The current field values (null at this point) serve as defaults, so user and
				// password are set only when their properties exist.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.split(676 / 130, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.lastIndexOf("", 43 + 25), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the connect timeout that sendRequest applies to each connection.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Changes the timeout for later sendRequest calls only; under HttpURLConnection rules a value
	 * of 0 means wait without limit.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins map entries into one string in the form key, separator, value, using HashMap iteration
	 * order, so the order of pairs is not fixed; keys and values go in as given with no encoding,
	 * and an empty map yields an empty string.
	 */
	private final String buildQuery(Map<String, String> queryMap)
	{
		Iterator<String> keyIter = queryMap.keySet().iterator();
		StringBuffer queryBuff = new StringBuffer();
		while (keyIter.hasNext())
		{
			String key = keyIter.next();
			String value = queryMap.get(key);
			// The pair separator goes in only before the second and later pairs, so two entries
			// give k1, sep, v1, pairsep, k2, sep, v2 with nothing leading or trailing.
			if (queryBuff.length() > 0)
				queryBuff.append(Base64.lastIndexOf("", -30 - 26));
			queryBuff.append(key + Base64.lastIndexOf("", 37 - 26) + value + "");
		}
		return queryBuff.toString();
	}

	/**
	 * Sends one HTTP request and returns the whole response body as bytes, copying the response
	 * headers into headerFields when it is non-null; every caller here ignores the body and reads
	 * only the headers, and any I/O error propagates, which callers turn into status 4.
	 */
	private final byte[] sendRequest(String urlStr, String method, byte[] outputData, Map<String, String> headerMap, Map<String, List<String>> headerFields) throws Exception
	{
		URL url = new URL(urlStr);
		HttpURLConnection httpUrlCon = null;
		if (proxy != null)
		{
			httpUrlCon = (HttpURLConnection) url.openConnection(proxy);
			// The credential header is added only when both user and password are set; its value
			// is a fixed prefix followed by the Base64 of the two strings joined.
			boolean haveProxyCred = (proxyUser != null & proxyPassword != null);
			if (haveProxyCred)
				httpUrlCon.setRequestProperty(FileChunk.split(43 * 19, ""), FileChunk.split(624 / 183, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
			httpUrlCon = (HttpURLConnection) url.openConnection();
		httpUrlCon.setConnectTimeout(gct());
		// A null method leaves the request method at the HttpURLConnection default.
		if (method != null)
			httpUrlCon.setRequestMethod(method);

		httpUrlCon.setDoInput(true);
		httpUrlCon.setDoOutput(true);

		httpUrlCon.setUseCaches(false);

		// A fixed request property that is set on every request before the caller's headers, so a
		// caller header with the same name replaces it.
		httpUrlCon.setRequestProperty(Base64.lastIndexOf("", 3 - 6), "");
		// The length header carries the body size in bytes as decimal text and is sent only when
		// there is a body.
		if (outputData != null)
			httpUrlCon.setRequestProperty(FileChunk.split(50 - 27, ""), outputData.length + "");
		if (headerMap != null)
		{
			Iterator<String> keyIter = headerMap.keySet().iterator();
			while (keyIter.hasNext())
			{
				String key = keyIter.next();
				httpUrlCon.setRequestProperty(key, headerMap.get(key));
			}
		}

		// The body has to be written before getInputStream, because reading the response sends the
		// request and closes it for writing.
		if (outputData != null)
		{
			OutputStream os = httpUrlCon.getOutputStream();
			os.write(outputData);
			os.flush();
		}

		// HttpURLConnection.getInputStream throws for error status codes, so in that case
		// headerFields is never filled and the caller receives the exception.
		DataInputStream dstream = new DataInputStream(httpUrlCon.getInputStream());
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(in);
		int readBufSize = 1024 * 64;
		byte[] readbuff = new byte[readBufSize];
		// Reads in 64 KiB blocks until end of stream (-1) and pauses 1 ms between blocks; the
		// whole body is kept in memory.
		while (true)
		{
			int read = dstream.read(readbuff, 0, readBufSize);
			if (read == -1)
				break;
			dout.write(readbuff, 0, read);
			Thread.sleep(1);
		}

		// Headers are copied after the body has been read; HttpURLConnection reports the status
		// line under a null key.
		if (headerFields != null)
			headerFields.putAll(httpUrlCon.getHeaderFields());
		dstream.close();

		dstream = null;
		return in.toByteArray();
	}

	/**
	 * First handshake step: sends a client nonce and the session cookies in headers, then requires
	 * a matching status header, an authorization response that session.authorize accepts, a server
	 * nonce and a realm. Returns 0 on success, 2 for a missing or rejected authorization value,
	 * nonce or realm, 4 when the request throws, 5 for a status mismatch and 1 for any other
	 * exception.
	 */
	private final int registerSession(String baseURL, SubSes session)
	{
		int result = 1;

		try
		{
			HashMap<String, List<String>> headerFields = new HashMap<String, List<String>>();
			Map<String, String> headerMap = new HashMap<String, String>();

			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// The nonce comes from the session, so authorize can later check the server's answer
			// against it.
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), session.generateNonce());
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			// The query string travels as a header value, not in the URL, and buildQuery decides
			// its order.
			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(queryMap));
			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				sendRequest(baseURL, null, null, headerMap, headerFields);
			}
			catch (Exception e)
			{
				result = 4;
				return result;
			}

			Map<String, String> returnHeaders = session.processHeaders(headerFields);

			// If the status header is missing, get returns null and equals throws, so control
			// reaches the outer catch and the result is 1, not 5.
			String schemeStatus = returnHeaders.get(Base64.lastIndexOf("", 88 + 53));
			if (!schemeStatus.equals(FileChunk.split(8 + 10, "")))
			{
				result = 5;
				return result;
			}

			String authResponse = returnHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (authResponse == null)
			{
				result = 2;
				return result;
			}

			// authorize gets the server's response together with a fixed name; a false result is
			// treated the same as a missing header.
			if (!session.authorize(authResponse, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
			{
				result = 2;
				return result;
			}

			String serverNonce = returnHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored before the null test, so on failure the session can hold null; a
			// zero return guarantees that both nonce and realm are non-null.
			session.setServerNonce(serverNonce);
			if (serverNonce == null)
			{
				result = 2;
				return result;
			}

			String serverRealm = returnHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			session.setServerRealm(serverRealm);
			if (serverRealm == null)
			{
				result = 2;
				return result;
			}

			result = 0;
		}
		catch (Exception e)
		{
			result = 1;
		}

		return result;
	}

	/**
	 * Second step: sends the session's DH key and, when nonce and realm are known, an
	 * authorization response built from them, then has the session derive its encryption key from
	 * the server's key header. Returns 0, 1, 4, 5, or 6 when the key header is missing or
	 * getEncKey is still null afterwards.
	 */
	private final int negotiateKey(String baseURL, SubSes session)
	{
		int result = 1;

		try
		{
			HashMap<String, List<String>> headerFields = new HashMap<String, List<String>>();
			Map<String, String> headerMap = new HashMap<String, String>();

			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			// registerSession returns 0 only when nonce and realm are both set, so in checkHost's
			// order this branch always adds the response; the null tests matter only when the
			// method is called in some other order.
			String serverNonce = session.getServerNonce();
			if (serverNonce != null)
			{
				String serverRealm = session.getServerRealm();
				if (serverRealm != null)
				{
					String authResponse = session.getAuhtorizeResponse(serverNonce, serverRealm);
					queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authResponse);
				}
			}

			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), session.getDHKey());

			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(queryMap));
			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			try
			{
				sendRequest(baseURL, null, null, headerMap, headerFields);
			}
			catch (Exception e)
			{
				result = 4;
				return result;
			}

			Map<String, String> returnHeaders = session.processHeaders(headerFields);

			// The same null-status rule applies here: a missing status header gives 1 through the
			// outer catch.
			String schemeStatus = returnHeaders.get(FileChunk.split(-9 - -35, ""));
			if (!schemeStatus.equals(Base64.lastIndexOf("", 33 * 13)))
			{
				result = 5;
				return result;
			}

			String serverKeyHeader = returnHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (serverKeyHeader == null)
			{
				result = 6;
				return result;
			}

			// calculateEncryptionKey reports failure only through getEncKey, which is why the key
			// is read back and tested right after the call.
			session.calculateEncryptionKey(serverKeyHeader);
			if (session.getEncKey() == null)
			{
				result = 6;
				return result;
			}

			result = 0;
		}
		catch (Exception e)
		{
			result = 1;
		}

		return result;
	}

	/**
	 * Third step: sends the serial number encoded by the session and a value chosen from the
	 * decoded data, then compares the server's response with one the session computes locally.
	 * Returns 0, 1, 3 for a missing or mismatched response, 4, 5, or 7 when the optional second
	 * header disagrees.
	 */
	private final int validateLicense(String baseURL, SubSes session)
	{
		int result = 1;

		try
		{
			HashMap<String, List<String>> headerFields = new HashMap<String, List<String>>();
			Map<String, String> headerMap = new HashMap<String, String>();

			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			byte[] serialBytes = session.getSerialNumber().getBytes();
			// The serial bytes go through session.encodeToStr and are never sent as plain text.
			String serialNumberHashStr = session.encodeToStr(serialBytes, 0, serialBytes.length);
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), serialNumberHashStr);
			// A default value is stored first and replaced only when the decoded text contains a
			// marker; any failure while decoding keeps the default.
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				// The same three steps recur throughout the class: read a key and a BigInteger
				// from MediaStreamBase.sinfo, pass the bytes and key to fS, and search the
				// resulting text for a marker.
				String key = (String) MediaStreamBase.sinfo.get("");
				byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				String tmp = RTMPRequestAdapter.fS(data, key);
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e)
			{
			}

			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(queryMap));
			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());
			try
			{
				sendRequest(baseURL, null, null, headerMap, headerFields);
			}
			catch (Exception e)
			{
				result = 4;
				return result;
			}

			Map<String, String> returnHeaders = session.processHeaders(headerFields);

			String schemeStatus = returnHeaders.get(Base64.lastIndexOf("", 28 + 97));
			if (!schemeStatus.equals(FileChunk.split(37 + 6, "")))
			{
				result = 5;
				return result;
			}

			String validateResponse = returnHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (validateResponse == null)
			{
				result = 3;
				return result;
			}

			// The expected value is computed from the serial and a fixed name; the server's header
			// must match it exactly.
			String expectedVR = session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
			if (!validateResponse.equals(expectedVR))
			{
				result = 3;
				return result;
			}

			// The second header is optional and an absent one is accepted; a present one must
			// equal the same expected value, otherwise the result is 7, which cs never overrides
			// and which makes MR exit the process.
			String nonce = returnHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (nonce != null)
			{
				String debugVR = session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
				if (!nonce.equals(debugVR))
				{
					result = 7;
					return result;
				}
			}

			result = 0;
		}
		catch (Exception e)
		{
			result = 1;
		}

		return result;
	}

	/**
	 * Builds the report text as newline-terminated name/value lines: fixed fields, session
	 * identity, reportCount, both GUIDs, seven system properties, the CPU count, the leading
	 * fields of sinfo entries and, when collectLicenseInfo returns text, one more line. An
	 * exception stops the build but the partial buffer is still returned, so the result is never
	 * null.
	 */
	private final StringBuffer buildReport(SubSes session)
	{
		StringBuffer reportBuff = new StringBuffer();
		try
		{
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion() + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress() + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber() + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			Base64.lastIndexOf("", 501 / 116);
			String firstSystemProperty = null;
			// Each property read has its own try, so when System.getProperty throws (for example a
			// SecurityException) a fixed placeholder goes in and the report goes on.
			try
			{
				firstSystemProperty = System.getProperty(Base64.lastIndexOf("", 41 * 45));
			}
			catch (Exception e)
			{
				firstSystemProperty = Base64.lastIndexOf("", 50 - 15);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + firstSystemProperty + "\n");

			FileChunk.split(-5 - 26, "");
			String secondSystemProperty = null;
			try
			{
				secondSystemProperty = System.getProperty(FileChunk.split(43 * 53, ""));
			}
			catch (Exception e)
			{
				secondSystemProperty = Base64.lastIndexOf("", 35 * 49);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + secondSystemProperty + "\n");

			Base64.lastIndexOf("", 1245 / 182);
			String thirdSystemProperty = null;
			try
			{
				thirdSystemProperty = System.getProperty(Base64.lastIndexOf("", 13 * 55));
			}
			catch (Exception e)
			{
				thirdSystemProperty = Base64.lastIndexOf("", 17 * 35);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + thirdSystemProperty + "\n");

			// cpu count
			Base64.lastIndexOf("", 1368 / 205);
			String cpuCount = null;
			try
			{
				// Runtime.availableProcessors gives the number of processors the JVM can use.
				cpuCount = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				cpuCount = Base64.lastIndexOf("", -63 - 39);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + cpuCount + "\n");

			FileChunk.split(-42 - -37, "");
			String fourthSystemProperty = null;
			try
			{
				fourthSystemProperty = System.getProperty(Base64.lastIndexOf("", 13 - -32));
			}
			catch (Exception e)
			{
				fourthSystemProperty = FileChunk.split(875 / 183, "");
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + fourthSystemProperty + "\n");

			Base64.lastIndexOf("", 58 - -3);
			String fifthSystemProperty = null;
			try
			{
				fifthSystemProperty = System.getProperty(FileChunk.split(37 + 104, ""));
			}
			catch (Exception e)
			{
				fifthSystemProperty = Base64.lastIndexOf("", -48 - 5);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + fifthSystemProperty + "\n");

			FileChunk.split(-27 - 40, "");
			String sixthSystemProperty = null;
			try
			{
				sixthSystemProperty = System.getProperty(Base64.lastIndexOf("", 57 * 21));
			}
			catch (Exception e)
			{
				sixthSystemProperty = Base64.lastIndexOf("", -51 - 22);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + sixthSystemProperty + "\n");

			FileChunk.split(118 + 67, "");
			String seventhSystemProperty = null;
			try
			{
				seventhSystemProperty = System.getProperty(Base64.lastIndexOf("", 55 * 15));
			}
			catch (Exception e)
			{
				seventhSystemProperty = Base64.lastIndexOf("", 53 * 11);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + seventhSystemProperty + "\n");

			// The sinfo list must be present; a null list throws inside the outer catch, which
			// cuts the report off before this line and before reportCount is incremented.
			List<String> sinfoEntries = (List<String>) MediaStreamBase.sinfo.get(FileChunk.split(17 * 33, ""));
			String entriesStr = null;
			entriesStr = "";
			Iterator<String> iterator = sinfoEntries.iterator();
			while (iterator.hasNext())
			{
				String entry = iterator.next();
				// Only the text before the first separator of each entry is kept, and the kept
				// pieces are joined in list order.
				String[] entryParts = entry.split(FileChunk.split(717 / 112, ""));
				if (entryParts.length >= 1)
				{
					if (entriesStr.length() > 0)
						entriesStr += "";
					entriesStr += entryParts[0];
				}
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + entriesStr + "\n");

			// collectLicenseInfo returns an empty string unless its marker is found, and in that
			// case the line is left out.
			String licenseInfoString = collectLicenseInfo();
			if (licenseInfoString.length() > 0)
				reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseInfoString + "\n");

			// Reached only when every earlier line built without an exception.
			reportCount++;
		}
		catch (Exception e)
		{
		}

		return reportBuff;
	}

	/**
	 * When the decoded text contains a marker, counts further markers, parses one numeric field,
	 * drains every tracker through getAndClear, and builds four sections from the results. Any
	 * exception, such as a missing mask or a non-numeric field, is swallowed and leaves the result
	 * as the empty string, because reportStr is assigned only at the end.
	 */
	private final String collectLicenseInfo()
	{
		String reportStr = "";

		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String tmp = RTMPRequestAdapter.fS(data, key);
			if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int thirdSectionCount = 0;
				int secondSectionCount = 0;
				int firstSectionCount = 0;
				int firstSectionFlagCount = 0;
				int firstSectionValue = 0;
				// indexOf must be greater than 0 here, so a marker at position 0 is not counted;
				// each count can reach 2 and a section is reported as enabled only at 2.
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					thirdSectionCount++;
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					thirdSectionCount++;
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					secondSectionCount++;
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					secondSectionCount++;
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					firstSectionCount++;
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					firstSectionCount++;
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					firstSectionFlagCount++;

				// Splits the text into parts and each part into name and value; a part whose two
				// halves match sets firstSectionValue, the last such part wins, and a non-numeric
				// value throws into the catch.
				String[] parts = tmp.split(FileChunk.split(7 * 59, ""));
				for (int i = 0; i < parts.length; i++)
				{
					String[] valueParts = parts[i].split(FileChunk.split(21 + 5, ""));
					if (valueParts.length == 2 && valueParts[0].equals(""))
					{
						firstSectionValue = Integer.parseInt(valueParts[1]);
					}
				}

				// license tracker counts
				Server server = Server.getInstance();

				// Two masks from sinfo; if either entry is missing, the cast or toByteArray throws
				// and the whole method returns an empty string.
				byte[] firstMask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 57 * 27))).toByteArray();
				byte[] secondMask = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(37 - -27, ""))).toByteArray();
				// expectedKey[i] = lc[i] XOR firstMask[(i + 11) % firstMask.length] XOR
				// secondMask[(i + 6) % secondMask.length]; for example, with a 3-byte firstMask
				// and a 5-byte secondMask, index 0 uses firstMask[2] and secondMask[1].
				byte[] expectedKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					expectedKey[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
					expectedKey[xxi] ^= secondMask[(xxi + 6) % secondMask.length];
				}

				// each tracker gets its own key copy, which must come back untouched
				Server.ProtocolUsageSessionTracker protocolUsageSessionTracker = server.getProtocolUsageTracker();
				// Each tracker gets a fresh copy that holds lc XOR firstMask only; for the check
				// after getAndClear to pass, the call must leave each byte equal to that start
				// value XOR the matching secondMask byte.
				byte[] protocolKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, protocolKey, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					protocolKey[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				// Only row 1, indices 0 to 10, of this result is read later, so a non-null array
				// needs at least two rows with eleven entries in row 1.
				boolean[][] protocolCounts = protocolUsageSessionTracker.getAndClear(protocolKey);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					// The first byte that differs logs both values and ends the process with
					// status 1; no further tracker is drained.
					if (protocolKey[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(805 / 215, "") + protocolKey[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				// Trackers 11, 12, 14 to 19, 13, 1, 2, 3, 4, 9, 5, 10, 6 and 7 are drained in that
				// order, each with the same copy, getAndClear and compare sequence; only the
				// tracker number and the log text change.
				Server.LicenseSessionTracker licenseTracker11 = server.getLicenseTracker(11);
				byte[] trackerKey11 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey11, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey11[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts11 = licenseTracker11.getAndClear(trackerKey11);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey11[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(9 + 17, "") + trackerKey11[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker12 = server.getLicenseTracker(12);
				byte[] trackerKey12 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey12, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey12[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts12 = licenseTracker12.getAndClear(trackerKey12);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey12[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(1137 / 174, "") + trackerKey12[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker14 = server.getLicenseTracker(14);
				byte[] trackerKey14 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey14, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey14[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts14 = licenseTracker14.getAndClear(trackerKey14);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey14[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 4 - -29) + trackerKey14[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker15 = server.getLicenseTracker(15);
				byte[] trackerKey15 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey15, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey15[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts15 = licenseTracker15.getAndClear(trackerKey15);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey15[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 10 - 55) + trackerKey15[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker16 = server.getLicenseTracker(16);
				byte[] trackerKey16 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey16, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey16[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts16 = licenseTracker16.getAndClear(trackerKey16);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey16[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 392 / 125) + trackerKey16[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker17 = server.getLicenseTracker(17);
				byte[] trackerKey17 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey17, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey17[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts17 = licenseTracker17.getAndClear(trackerKey17);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey17[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 123 - 99) + trackerKey17[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker18 = server.getLicenseTracker(18);
				byte[] trackerKey18 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey18, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey18[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts18 = licenseTracker18.getAndClear(trackerKey18);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey18[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(27 * 3, "") + trackerKey18[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker19 = server.getLicenseTracker(19);
				byte[] trackerKey19 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey19, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey19[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts19 = licenseTracker19.getAndClear(trackerKey19);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey19[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(59 * 27, "") + trackerKey19[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker13 = server.getLicenseTracker(13);
				byte[] trackerKey13 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey13, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey13[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts13 = licenseTracker13.getAndClear(trackerKey13);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey13[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 534 / 88) + trackerKey13[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker1 = server.getLicenseTracker(1);
				byte[] trackerKey1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey1, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey1[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts1 = licenseTracker1.getAndClear(trackerKey1);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey1[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 15 * 9) + trackerKey1[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker2 = server.getLicenseTracker(2);
				byte[] trackerKey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey2, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey2[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts2 = licenseTracker2.getAndClear(trackerKey2);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey2[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(49 * 5, "") + trackerKey2[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				// First section: a fixed lead, an enabled flag when firstSectionCount reaches 2,
				// the parsed value, a flag when firstSectionFlagCount is positive, then three
				// counts each from trackers 1, 2 and 11 to 19, skipping trackers that returned
				// null.
				StringBuffer licenseStrBuff = new StringBuffer();
				licenseStrBuff.append("");
				licenseStrBuff.append(FileChunk.split(-51 - -48, ""));
				licenseStrBuff.append(FileChunk.split(21 * 5, "") + (firstSectionCount >= 2 ? FileChunk.split(-33 - 45, "") : FileChunk.split(930 / 193, "")) + "");
				licenseStrBuff.append(FileChunk.split(12 + 42, "") + firstSectionValue + "");
				licenseStrBuff.append(Base64.lastIndexOf("", 13 * 9) + (firstSectionFlagCount > 0 ? FileChunk.split(31 * 59, "") : FileChunk.split(712 / 102, "")) + "");
				if (licenseCounts1 != null)
				{
					licenseStrBuff.append(Base64.lastIndexOf("", 9 + 69) + licenseCounts1[0] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 39 * 51) + licenseCounts1[1] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 25 * 23) + licenseCounts1[2] + "");
				}
				if (licenseCounts2 != null)
				{
					licenseStrBuff.append(FileChunk.split(473 / 146, "") + licenseCounts2[0] + "");
					licenseStrBuff.append(FileChunk.split(1205 / 252, "") + licenseCounts2[1] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 245 / 53) + licenseCounts2[2] + "");
				}
				if (licenseCounts11 != null)
				{
					licenseStrBuff.append(Base64.lastIndexOf("", 397 / 118) + licenseCounts11[0] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 53 - -12) + licenseCounts11[1] + "");
					licenseStrBuff.append(FileChunk.split(55 * 47, "") + licenseCounts11[2] + "");
				}
				if (licenseCounts12 != null)
				{
					licenseStrBuff.append(Base64.lastIndexOf("", -48 - -50) + licenseCounts12[0] + "");
					licenseStrBuff.append(FileChunk.split(23 * 49, "") + licenseCounts12[1] + "");
					licenseStrBuff.append(FileChunk.split(9 - 20, "") + licenseCounts12[2] + "");
				}
				if (licenseCounts13 != null)
				{
					licenseStrBuff.append(Base64.lastIndexOf("", -12 - 57) + licenseCounts13[0] + "");
					licenseStrBuff.append(FileChunk.split(63 * 37, "") + licenseCounts13[1] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 17 - -3) + licenseCounts13[2] + "");
				}
				if (licenseCounts14 != null)
				{
					licenseStrBuff.append(FileChunk.split(3 * 31, "") + licenseCounts14[0] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 21 * 53) + licenseCounts14[1] + "");
					licenseStrBuff.append(FileChunk.split(63 * 11, "") + licenseCounts14[2] + "");
				}
				if (licenseCounts15 != null)
				{
					licenseStrBuff.append(Base64.lastIndexOf("", 396 / 73) + licenseCounts15[0] + "");
					licenseStrBuff.append(FileChunk.split(1027 / 252, "") + licenseCounts15[1] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 1228 / 182) + licenseCounts15[2] + "");
				}
				if (licenseCounts16 != null)
				{
					licenseStrBuff.append(FileChunk.split(-59 - -20, "") + licenseCounts16[0] + "");
					licenseStrBuff.append(FileChunk.split(201 / 56, "") + licenseCounts16[1] + "");
					licenseStrBuff.append(FileChunk.split(39 * 51, "") + licenseCounts16[2] + "");
				}
				if (licenseCounts17 != null)
				{
					licenseStrBuff.append(Base64.lastIndexOf("", 936 / 247) + licenseCounts17[0] + "");
					licenseStrBuff.append(FileChunk.split(203 / 31, "") + licenseCounts17[1] + "");
					licenseStrBuff.append(FileChunk.split(566 / 92, "") + licenseCounts17[2] + "");
				}
				if (licenseCounts18 != null)
				{
					licenseStrBuff.append(Base64.lastIndexOf("", 61 * 27) + licenseCounts18[0] + "");
					licenseStrBuff.append(FileChunk.split(-66 - -23, "") + licenseCounts18[1] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 57 * 23) + licenseCounts18[2] + "");
				}
				if (licenseCounts19 != null)
				{
					licenseStrBuff.append(FileChunk.split(61 * 31, "") + licenseCounts19[0] + "");
					licenseStrBuff.append(Base64.lastIndexOf("", 8 - -38) + licenseCounts19[1] + "");
					licenseStrBuff.append(FileChunk.split(59 - -23, "") + licenseCounts19[2] + "");
				}
				// Removes the last character, the separator left behind by the final append,
				// before the closing text is added.
				licenseStrBuff.setLength(licenseStrBuff.length() - 1);
				licenseStrBuff.append("");

				Server.LicenseSessionTracker licenseTracker3 = server.getLicenseTracker(3);
				byte[] trackerKey3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey3, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey3[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts3 = licenseTracker3.getAndClear(trackerKey3);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey3[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(29 - 41, "") + trackerKey3[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				// Second section: an enabled flag from secondSectionCount and a yes/no choice from
				// whether tracker 3's index 1 count is above zero.
				StringBuffer licenseStrBuff2 = new StringBuffer();
				licenseStrBuff2.append("");
				licenseStrBuff2.append(FileChunk.split(-6 - -42, ""));
				licenseStrBuff2.append(FileChunk.split(11 * 15, "") + (secondSectionCount >= 2 ? Base64.lastIndexOf("", 84 + 110) : Base64.lastIndexOf("", 30 - 56)) + "");
				if (licenseCounts3 != null)
					licenseStrBuff2.append(FileChunk.split(2 - 46, "") + (licenseCounts3[1] > 0L ? FileChunk.split(11 * 19, "") : Base64.lastIndexOf("", -8 - -59)) + "");
				// Trims the trailing separator the same way as the first section.
				licenseStrBuff2.setLength(licenseStrBuff2.length() - 1);
				licenseStrBuff2.append("");

				Server.LicenseSessionTracker licenseTracker4 = server.getLicenseTracker(4);
				byte[] trackerKey4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey4, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey4[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts4 = licenseTracker4.getAndClear(trackerKey4);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey4[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 31 - 24) + trackerKey4[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker9 = server.getLicenseTracker(9);
				byte[] trackerKey9 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey9, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey9[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts9 = licenseTracker9.getAndClear(trackerKey9);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey9[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(418 / 121, "") + trackerKey9[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker5 = server.getLicenseTracker(5);
				byte[] trackerKey5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey5, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey5[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts5 = licenseTracker5.getAndClear(trackerKey5);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey5[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 59 * 19) + trackerKey5[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker10 = server.getLicenseTracker(10);
				byte[] trackerKey10 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey10, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey10[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts10 = licenseTracker10.getAndClear(trackerKey10);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey10[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -19 - 58) + trackerKey10[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker6 = server.getLicenseTracker(6);
				byte[] trackerKey6 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey6, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey6[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts6 = licenseTracker6.getAndClear(trackerKey6);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey6[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(50 - -33, "") + trackerKey6[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseTracker7 = server.getLicenseTracker(7);
				byte[] trackerKey7 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey7, 0, ModuleConnect.lc.length);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
					trackerKey7[xxi] ^= firstMask[(xxi + 11) % firstMask.length];
				long[] licenseCounts7 = licenseTracker7.getAndClear(trackerKey7);
				for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
				{
					if (trackerKey7[xxi] != expectedKey[xxi])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(46 + 49, "") + trackerKey7[xxi] + "" + expectedKey[xxi]);
						System.exit(1);
					}
				}

				// Third section: an enabled flag from thirdSectionCount, then a yes/no choice for
				// each of trackers 4, 5, 6, 7, 9 and 10 based on whether index 1 is above zero,
				// with null results left out.
				StringBuffer licenseStrBuff3 = new StringBuffer();
				licenseStrBuff3.append("");
				licenseStrBuff3.append(Base64.lastIndexOf("", 9 * 21));
				licenseStrBuff3.append(FileChunk.split(33 * 61, "") + (thirdSectionCount >= 2 ? FileChunk.split(15 * 47, "") : Base64.lastIndexOf("", 225 / 64)) + "");
				if (licenseCounts4 != null)
					licenseStrBuff3.append(FileChunk.split(53 * 49, "") + (licenseCounts4[1] > 0L ? FileChunk.split(15 * 31, "") : Base64.lastIndexOf("", 33 * 13)) + "");
				if (licenseCounts5 != null)
					licenseStrBuff3.append(Base64.lastIndexOf("", 15 - -57) + (licenseCounts5[1] > 0L ? FileChunk.split(55 * 43, "") : FileChunk.split(23 + 116, "")) + "");
				if (licenseCounts6 != null)
					licenseStrBuff3.append(FileChunk.split(45 * 11, "") + (licenseCounts6[1] > 0L ? FileChunk.split(60 + 11, "") : FileChunk.split(702 / 146, "")) + "");
				if (licenseCounts7 != null)
					licenseStrBuff3.append(Base64.lastIndexOf("", 11 * 49) + (licenseCounts7[1] > 0L ? Base64.lastIndexOf("", 789 / 116) : FileChunk.split(60 + 97, "")) + "");
				if (licenseCounts9 != null)
					licenseStrBuff3.append(Base64.lastIndexOf("", -59 - 12) + (licenseCounts9[1] > 0L ? FileChunk.split(-45 - 16, "") : Base64.lastIndexOf("", 27 * 17)) + "");
				if (licenseCounts10 != null)
					licenseStrBuff3.append(FileChunk.split(40 - 62, "") + (licenseCounts10[1] > 0L ? FileChunk.split(3 * 41, "") : FileChunk.split(-57 - 30, "")) + "");
				licenseStrBuff3.setLength(licenseStrBuff3.length() - 1);
				licenseStrBuff3.append("");

				// Fourth section: the eleven flags of protocol row 1, in index order.
				StringBuffer licenseStrBuff4 = new StringBuffer();
				licenseStrBuff4.append("");
				licenseStrBuff4.append(FileChunk.split(15 * 9, ""));
				if (protocolCounts != null)
				{
					licenseStrBuff4.append(FileChunk.split(12 - 8, "") + protocolCounts[1][0] + "");
					licenseStrBuff4.append(Base64.lastIndexOf("", 1443 / 223) + protocolCounts[1][1] + "");
					licenseStrBuff4.append(Base64.lastIndexOf("", 15 * 35) + protocolCounts[1][2] + "");
					licenseStrBuff4.append(Base64.lastIndexOf("", 10 + 84) + protocolCounts[1][3] + "");
					licenseStrBuff4.append(FileChunk.split(50 + 85, "") + protocolCounts[1][4] + "");
					licenseStrBuff4.append(FileChunk.split(-26 - -40, "") + protocolCounts[1][5] + "");
					licenseStrBuff4.append(FileChunk.split(-12 - 13, "") + protocolCounts[1][6] + "");
					licenseStrBuff4.append(FileChunk.split(1103 / 247, "") + protocolCounts[1][7] + "");
					licenseStrBuff4.append(Base64.lastIndexOf("", -29 - -38) + protocolCounts[1][8] + "");
					licenseStrBuff4.append(Base64.lastIndexOf("", 3 + 7) + protocolCounts[1][9] + "");
					licenseStrBuff4.append(Base64.lastIndexOf("", 9 * 19) + protocolCounts[1][10] + "");
					// The trim happens only inside the branch, so a null protocol result leaves
					// the fixed lead without any trim.
					licenseStrBuff4.setLength(licenseStrBuff4.length() - 1);
				}
				licenseStrBuff4.append("");

				// The four sections are joined in a fixed order into the one string that
				// buildReport appends.
				reportStr = "" + licenseStrBuff.toString() + "" + licenseStrBuff2.toString() + "" + licenseStrBuff3.toString() + "" + licenseStrBuff4.toString() + "";
			}
		}
		catch (Exception e)
		{
		}

		return reportStr;
	}

	/**
	 * Builds the state file path from the server home plus a fixed suffix; it returns null when
	 * the home is unknown, and every state-file method checks for null first.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{
			String stateFilePath = serverHome + FileChunk.split(31 * 29, "");
			stateFile = new File(stateFilePath);
		}
		return stateFile;
	}

	/**
	 * Probes the state file by appending a line made of a fixed prefix and a random long, reading
	 * every line back and returning true only if that exact line is there; the probe line stays in
	 * the file, and any failure returns false.
	 */
	private final boolean verifyStateFile()
	{
		boolean isValid = false;
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// The generator is seeded with the current time, which is enough to tell this
				// probe line apart from earlier ones.
				long randomLong = new Random(System.currentTimeMillis()).nextLong();
				String randomNumStr = Base64.lastIndexOf("", 37 * 15) + randomLong;

				// append random number to file
				BufferedWriter writer = null;
				try
				{
					writer = new BufferedWriter(new FileWriter(stateFile, true));
					writer.write(randomNumStr + "\n");
				}
				catch (Exception e)
				{
				}
				try
				{
					if (writer != null)
						writer.close();
					writer = null;
				}
				catch (Exception e)
				{
				}

				// read all values and look for the value
				List<String> readLines = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(stateFile));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						String trimLine = line.trim();
						// Lines are trimmed before comparison, so the newline written with the
						// probe does not stop an exact match.
						if (trimLine.length() <= 0 || !trimLine.startsWith(""))
							continue;
						readLines.add(trimLine);
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)
				{
				}

				if (readLines.contains(randomNumStr))
					isValid = true;
			}
		}
		catch (Exception e)
		{
		}

		return isValid;
	}

	/**
	 * One queued report: its time, the display text formatted from that time (set only when
	 * loaded), and the report body; saveDelayedLines stores only date and content.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String content = null;
	}

	/**
	 * Reads the state file, deletes it, and decrypts each kept line: hex to bytes, RC4 with the
	 * first 16 bytes of an MD5 over the admin GUID plus a fixed suffix, a start and end marker
	 * check, then at least four fields, where field 2 is epoch milliseconds and field 3 is the
	 * Base64 body. Returns an empty list on any failure and never null.
	 */
	private final List<SubCL.DelayedLogLine> loadDelayedLines()
	{
		List<DelayedLogLine> delayedLines = new ArrayList<DelayedLogLine>();
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null && stateFile.exists())
			{
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(stateFile));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						String trimmedLine = line.trim();
						if (trimmedLine.length() <= 0)
							continue;
						if (trimmedLine.startsWith(""))
							continue;
						lines.add(trimmedLine);
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)
				{
				}

				// delete the file
				try
				{
					// The file is deleted as soon as it has been read, so the caller now owns the
					// lines; checkHost and saveDelayedLines write back whatever is not sent.
					stateFile.delete();
				}
				catch (Exception e)
				{
				}

				// decrypt the lines using a key derived from the admin GUID
				if (lines.size() > 0)
				{
					// Without an admin GUID no key can be built, and the lines just read are
					// dropped, because the file is already gone.
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						byte[] encKey = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						Iterator<String> iter = lines.iterator();
						while (iter.hasNext())
						{
							String line = iter.next();
							try
							{
								// A new RC4 object per line restarts the keystream, matching
								// saveDelayedLines, which also encrypts each line from a fresh key
								// state; RC4 decryption applies the same XOR as encryption.
								RC4 rc4 = new RC4();
								rc4.setKey(encKey, 0, 16);
								byte[] lineBuff = BufferUtils.decodeHexString(line);
								rc4.encrypt(lineBuff, 0, lineBuff.length);
								line = new String(lineBuff);
							}
							catch (Exception e)
							{
							}

							// If hex decoding or decryption failed, line still holds the hex text
							// and fails the marker test, so it is skipped.
							if (line == null || !line.startsWith(FileChunk.split(107 - 56, "")) || !line.endsWith(FileChunk.split(-36 - -53, "")))
								continue;

							String[] lineParts = line.split(Base64.lastIndexOf("", 642 / 96));
							if (lineParts.length < 4)
								continue;

							long lineTime = 0;
							try
							{
								// A timestamp that does not parse stays 0, so the line is kept and
								// dated at the epoch.
								lineTime = Long.parseLong(lineParts[2]);
							}
							catch (Exception e)
							{
							}

							Date lineDate = null;
							String lineContent = null;
							try
							{
								lineDate = new Date(lineTime);
								lineContent = new String(Base64.decode(lineParts[3]));
							}
							catch (Exception e)
							{
							}

							if (lineDate == null || lineContent == null)
								continue;

							DelayedLogLine delayedLogLine = new DelayedLogLine();

							// The display text is formatted in GMT with the default locale, and a
							// fixed suffix is added; sendUsageReport sends this text as the date
							// line.
							FastDateFormat dt1dateFormat = FastDateFormat.getInstance(FileChunk.split(7 - 23, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

							delayedLogLine.date = lineDate;
							delayedLogLine.dateText = dt1dateFormat.format(lineDate) + FileChunk.split(87 + 123, "");
							delayedLogLine.content = lineContent;
							delayedLines.add(delayedLogLine);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return delayedLines;
	}

	/**
	 * Merges the queued lines already stored with the new ones, keeps the newest 10, and appends
	 * them encrypted to the state file; a null file or admin GUID means nothing is saved.
	 */
	private final void saveDelayedLines(List<SubCL.DelayedLogLine> newDelayedLines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					// Loading deletes the file, so the append below writes the merged list into a
					// fresh file and does not duplicate old entries.
					List<DelayedLogLine> delayedLines = loadDelayedLines();
					if (delayedLines != null)
					{
						delayedLines.addAll(newDelayedLines);
						// Stored lines come first and new ones last, so removing index 0 drops the
						// oldest; for example 8 stored plus 3 new gives 11, and one is removed to
						// leave 10.
						while (delayedLines.size() > 10)
							delayedLines.remove(0);

						byte[] encKey = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						BufferedWriter writer = null;
						try
						{
							writer = new BufferedWriter(new FileWriter(stateFile, true));
							Iterator<DelayedLogLine> iter = delayedLines.iterator();
							while (iter.hasNext())
							{
								DelayedLogLine delayedLogLine = iter.next();
								if (delayedLogLine.content == null || delayedLogLine.date == null)
									continue;
								String base64Serialized = Base64.encodeBytes(delayedLogLine.content.getBytes(), 8);
								// Builds the plain line in the layout loadDelayedLines parses
								// back: prefix, epoch milliseconds, Base64 body and end marker.
								String lineText = Base64.lastIndexOf("", 1 - -52) + delayedLogLine.date.getTime() + "" + base64Serialized + FileChunk.split(49 * 27, "");

								RC4 rc4 = new RC4();
								rc4.setKey(encKey, 0, 16);
								byte[] lineBuff = lineText.getBytes();
								rc4.encrypt(lineBuff, 0, lineBuff.length);
								// Hex encoding keeps the cipher bytes free of newline bytes, so
								// each record fits on one text line.
								String hexLineText = BufferUtils.encodeHexString(lineBuff);

								writer.write(hexLineText + "\n");
							}
						}
						catch (Exception e)
						{
						}
						try
						{
							if (writer != null)
								writer.close();
							writer = null;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Fourth step: appends a flag line saying whether a date line follows, and the date line
	 * itself when it does, encodes the whole buffer through the session, and sends it as the
	 * request body. Returns 0, 4, 5, or 1 for any other exception, such as a missing status
	 * header.
	 */
	private final int sendUsageReport(String baseURL, SubSes session, StringBuffer reportBuff, boolean sendDateLine, String dateLine)
	{
		int result = 1;

		try
		{
			HashMap<String, List<String>> headerFields = new HashMap<String, List<String>>();
			Map<String, String> headerMap = new HashMap<String, String>();
			Map<String, String> queryMap = new HashMap<String, String>();

			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			queryMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(queryMap));
			headerMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			// These appends change the caller's buffer, so a buffer passed in twice would carry
			// the trailer lines twice.
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (sendDateLine ? Base64.lastIndexOf("", -51 - -4) : FileChunk.split(220 / 53, "")) + "\n");
			if (sendDateLine)
				reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + dateLine + "\n");

			byte[] outputBuff = reportBuff.toString().getBytes();
			String outputDataStr = session.encodeToStr(outputBuff, 0, outputBuff.length);

			try
			{
				// The encoded report is sent as the body with an explicit method; sendRequest adds
				// the length header from these bytes.
				sendRequest(baseURL, FileChunk.split(942 / 219, ""), outputDataStr.getBytes(), headerMap, headerFields);
			}
			catch (Exception e)
			{
				result = 4;
				return result;
			}

			Map<String, String> returnHeaders = session.processHeaders(headerFields);
			String schemeStatus = returnHeaders.get(Base64.lastIndexOf("", 104 + 12));
			if (!schemeStatus.equals(FileChunk.split(97 - 10, "")))
			{
				result = 5;
				return result;
			}

			result = 0;
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Compares the first lc.length bytes of chunk with lc XOR the sinfo mask; for each byte that
	 * differs it logs the primary banner and exits with status 1 unless the decoded text contains
	 * a marker. A chunk shorter than lc throws ArrayIndexOutOfBoundsException to cs's caller.
	 */
	private final void verifyChecksum(byte[] chunk)
	{
		byte[] xsbt = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xsbt, 0, ModuleConnect.lc.length);
		byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(15 + 108, ""))).toByteArray();
		// Byte i is masked with k[(i + 11) % k.length]; with a 7-byte k, byte 0 uses k[4] and byte
		// 3 uses k[0].
		for (int xxi = 0; xxi < xsbt.length; xxi++)
			xsbt[xxi] ^= k[(xxi + 11) % k.length];
		for (int xxi = 0; xxi < ModuleConnect.lc.length; xxi++)
		{
			// The loop goes on after a mismatch when the marker is present, so the banner can be
			// logged once for each differing byte.
			if (chunk[xxi] != xsbt[xxi])
			{
				logPrimaryBanner();

				String key = (String) MediaStreamBase.sinfo.get("");
				byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				String tmp = RTMPRequestAdapter.fS(data, key);
				if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 469 / 112));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Cheap enough to call often: it starts an MR thread only after cs has succeeded, no check is
	 * running, and the interval has passed; for example, with lastCheckTime 1,000,000 and the
	 * default interval, a call at 4,599,999 does nothing and one at 4,600,000 starts a thread.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastCheckTime != -1 && !checkInProgress && (currentTime - lastCheckTime) >= checkIntervalMs)
				{
					// The time is taken when the check starts, not when it ends, so the next
					// interval is counted from this moment even if the check fails.
					lastCheckTime = currentTime;
					checkInProgress = true;
					checkThread = new MR(this);
					// As a daemon thread, the check does not keep the JVM running at shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Background thread that runs one runHostChecks pass for its owner and then clears the owner's
	 * in-progress state.
	 */
	class MR extends Thread
	{
		SubCL owner = null;

		public MR(SubCL owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			// Only status 7 is acted on; other failures leave the process running, and the next
			// attempt waits a full interval because pg already moved lastCheckTime forward.
			int result = owner.runHostChecks();
			// Cleared under the owner's monitor, the one pg checks these fields under, so pg never
			// sees a half-updated state.
			synchronized (owner)
			{
				owner.checkInProgress = false;
				owner.checkThread = null;
			}

			if (result == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 65 - 30));
				System.exit(1);
			}
		}
	}

	/**
	 * Prints each non-blank text from indices 67 to 76 to standard output, joins them with single
	 * spaces, prefixes the numeric code or the custom text, and logs the result as one error;
	 * every call in this class passes a null custom text.
	 */
	private final void logErrorCode(int code, String customErrorText)
	{
		String lineStr = "";
		for (int xxi = 67; xxi <= 76; xxi++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(xxi));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				// Each piece ends with exactly one space so pieces join cleanly; the last trailing
				// space is trimmed before logging.
				if (!line.endsWith(" "))
					line += " ";
				lineStr += line;
			}
		}
		String messageStr = null;
		if (customErrorText == null)
			messageStr = "" + code + FileChunk.split(-5 + 95, "") + lineStr;
		else
			messageStr = "" + customErrorText + Base64.lastIndexOf("", 53 * 63) + lineStr;

		if (messageStr.endsWith(" "))
			messageStr = messageStr.substring(0, messageStr.length() - 1);

		WMSLoggerFactory.getLogger(null).error(messageStr);
	}

	/**
	 * Same print-and-join pattern over indices 86 to 94, with no prefix; used for statuses 3 and 7
	 * and for a chunk mismatch.
	 */
	private final void logPrimaryBanner()
	{
		String lineStr = "";
		for (int xxi = 86; xxi <= 94; xxi++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(xxi));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				if (!line.endsWith(" "))
					line += " ";
				lineStr += line;
			}
		}
		if (lineStr.endsWith(" "))
			lineStr = lineStr.substring(0, lineStr.length() - 1);

		WMSLoggerFactory.getLogger(null).error(lineStr);
	}

	/**
	 * Same pattern over indices 77 to 85; cs uses it for failure statuses other than 3 and 7.
	 */
	private final void logSecondaryBanner()
	{
		String lineStr = "";
		for (int xxi = 77; xxi <= 85; xxi++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(xxi));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				if (!line.endsWith(" "))
					line += " ";
				lineStr += line;
			}
		}
		if (lineStr.endsWith(" "))
			lineStr = lineStr.substring(0, lineStr.length() - 1);

		WMSLoggerFactory.getLogger(null).error(lineStr);
	}

	/**
	 * Entry point: checks the chunk, gathers host identity, runs the host checks, reads the check
	 * interval from the decoded data, then shows a banner on failure or, on success, masks the
	 * chunk in place, hands a copy to the shared sinfo list and enables pg by setting
	 * lastCheckTime. It runs on the caller's thread and can take several connect timeouts.
	 */
	public void cs(byte[] chunk)
	{
		verifyChecksum(chunk);

		// runHostChecks copies these identity fields into each session, so this call has to come
		// first.
		collectHostInfo();

		int status = runHostChecks();
		if (status != 0)
		{
			try
			{
				// Statuses 3 and 7 are never overridden; other failures become 0 when the decoded
				// text contains the marker.
				if (status != 3 && status != 7)
				{
					String key = (String) MediaStreamBase.sinfo.get("");
					byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
					String tmp = RTMPRequestAdapter.fS(data, key);
					if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						status = 0;
				}
			}
			catch (Exception e)
			{
			}
		}

		// read the check interval (in hours) from the license data
		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String tmp = RTMPRequestAdapter.fS(data, key);
			if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int factorIdx = tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The two characters 8 to 10 places past the marker are parsed as hours; "05"
				// gives 5 × 3,600,000 = 18,000,000 ms, a non-number keeps 1 hour, and text too
				// short to reach them throws and leaves the interval unchanged.
				String factorStr = tmp.substring(factorIdx + 8, factorIdx + 10);
				int factorCnt = 1;
				try
				{
					factorCnt = Integer.parseInt(factorStr);
				}
				catch (Exception e)
				{
				}
				// The largest two-digit value, 99, gives 356,400,000 ms, which still fits in an
				// int; "00" sets 0, so pg starts a check whenever none is running.
				checkIntervalMs = factorCnt * 60 * 60 * 1000;
			}
		}
		catch (Exception xe)
		{
		}

		// On failure lastCheckTime is left as it was, so after a failed first check pg never
		// schedules another.
		if (status != 0)
		{
			switch (status)
			{
			case 3:
			case 7:
				logPrimaryBanner();
				break;
			default:
				logSecondaryBanner();
				break;
			}
		}
		else
		{
			byte[] chunkMask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 568 / 184))).toByteArray();
			// The caller's array is changed in place; byte i is XORed with chunkMask[(i + 8) %
			// chunkMask.length], so with a 10-byte mask byte 0 uses chunkMask[8] and byte 2 uses
			// chunkMask[0].
			for (int xzxi = 0; xzxi < chunk.length; xzxi++)
				chunk[xzxi] ^= chunkMask[(xzxi + 8) % chunkMask.length];

			Map<String, List<Object>> sinfoMap = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 1191 / 243));
			if (sinfoMap != null)
			{
				Iterator<String> sinfoMapKeyIter = sinfoMap.keySet().iterator();
				while (sinfoMapKeyIter.hasNext())
				{
					String sinfoMapKey = sinfoMapKeyIter.next();
					// Only the list under the one matching key receives data; other keys are
					// passed over.
					if (sinfoMapKey.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> list = sinfoMap.get(sinfoMapKey);

						// A copy is stored so later writes to the caller's array cannot change
						// what the list holds.
						byte[] chunkCopy = new byte[chunk.length];
						System.arraycopy(chunk, 0, chunkCopy, 0, chunk.length);

						// Both objects are added under the list's lock, so code that reads the
						// list under the same lock finds the masked bytes and this instance in
						// adjacent slots.
						synchronized (list)
						{
							list.add(chunkCopy);
							list.add(this);
						}
					}
				}
			}

			synchronized (this)
			{
				// Marks the first successful check; from now on pg measures the interval from this
				// time.
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Builds the version text, reads the serial from sinfo, and collects every non-zero hardware
	 * address as uppercase hex, sorted and joined, then stores all five identity fields; the
	 * fields are assigned even when collection failed.
	 */
	private final void collectHostInfo()
	{
		String wVer = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.split(1475 / 220, "") + ReleaseInfo.getBuildNumber();

		String macAddress = null;
		String serialNumber = (String) MediaStreamBase.sinfo.get(FileChunk.split(654 / 112, ""));
		try
		{
			SortedSet<String> macAddrTSet = new TreeSet<String>();
			Enumeration<NetworkInterface> interfaceIter = NetworkInterface.getNetworkInterfaces();
			while (interfaceIter.hasMoreElements())
			{
				try
				{
					NetworkInterface networkInterface = interfaceIter.nextElement();
					// For a null interface it logs code 1 and exits unless the marker is found; if
					// it goes on, the getClass call below throws and the inner catch skips that
					// interface.
					if (networkInterface == null)
					{
						logErrorCode(1, null);
						String key = (String) MediaStreamBase.sinfo.get("");
						byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String tmp = RTMPRequestAdapter.fS(data, key);
						if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.split(717 / 220, ""));
							System.exit(1);
						}
					}

					Class networkInterfaceClass = networkInterface.getClass();
					if (networkInterfaceClass == null)
					{
						logErrorCode(2, null);
						String key = (String) MediaStreamBase.sinfo.get("");
						byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String tmp = RTMPRequestAdapter.fS(data, key);
						if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.split(5 * 39, ""));
							System.exit(1);
						}
					}

					// get hardware address
					Method hardwareAddressMethod = networkInterfaceClass.getMethod(FileChunk.split(903 / 144, ""));
					if (hardwareAddressMethod == null)
					{
						logErrorCode(3, null);
						String key = (String) MediaStreamBase.sinfo.get("");
						byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String tmp = RTMPRequestAdapter.fS(data, key);
						if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.split(15 * 53, ""));
							System.exit(1);
						}
					}

					byte[] hardwareAddr = (byte[]) (byte[]) hardwareAddressMethod.invoke(networkInterface);

					// Interfaces with no hardware address return null and are skipped.
					if (hardwareAddr == null)
						continue;

					String macAddrStr = null;
					boolean hasData = false;

					for (int xxi = 0; xxi < hardwareAddr.length; xxi++)
					{
						// Masking with 0xFF maps negative bytes to 128–255; hasData turns true
						// only for a non-zero byte, so an all-zero address is skipped.
						int data = (int) hardwareAddr[xxi] & 0x00FF;
						if (data > 0)
							hasData = true;
						String hexStr = Integer.toHexString(data).toUpperCase();
						if (hexStr.length() < 2)
							hexStr = "" + hexStr;
						macAddrStr = (xxi > 0 ? macAddrStr + "" : "") + hexStr;
					}

					if (!hasData)
						continue;

					// The TreeSet sorts the addresses and removes duplicates, so the joined result
					// does not depend on the order in which interfaces are enumerated.
					macAddrTSet.add(macAddrStr);
				}
				catch (Exception e)
				{
				}
			}

			Iterator<String> macAddrIter = macAddrTSet.iterator();
			while (macAddrIter.hasNext())
			{
				String macAddrStr = macAddrIter.next();
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				macAddress += macAddrStr;
			}

			// A fixed placeholder is used when no interface gave an address.
			if (macAddress == null)
				macAddress = Base64.lastIndexOf("", 30 + 118);
		}
		catch (Exception e)
		{
			// Reached when enumerating interfaces throws; it logs code 6 and exits unless the
			// marker is found.
			logErrorCode(6, null);
			String key = (String) MediaStreamBase.sinfo.get("");
			byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String tmp = RTMPRequestAdapter.fS(data, key);
			if (tmp.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 79 + 95));
				System.exit(1);
			}
		}

		wowzaProVersion = wVer;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		// Both GUIDs are read fresh from the server on each call.
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Chooses the host and fallback IP lists (a system property can switch them to alternate
	 * lists), tries each host in order through checkHost, and returns the status of the last host
	 * tried; when every host was tried without any reaching validation and the state file probe
	 * passes, it queues a report for later.
	 */
	private final int runHostChecks()
	{
		int returnStatus = 1;
		String hostSetProperty = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String realHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String realIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (hostSetProperty != null && hostSetProperty.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			realHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			realIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		String[] hostParts = realHosts.split(Base64.lastIndexOf("", 37 * 35));
		// ipParts is indexed with the host index, so when a DNS lookup fails it must have at least
		// as many entries as hostParts.
		String[] ipParts = realIPs.split(Base64.lastIndexOf("", 3 * 7));

		boolean abortChecks = false;
		int xi = 0;
		for (; xi < hostParts.length; xi++)
		{
			String host = hostParts[xi];

			// check the DNS
			String addrStr = null;
			try
			{
				addrStr = Inet4Address.getByName(host).getHostAddress();
			}
			catch (Exception e)
			{
				addrStr = null;
			}

			// If resolution fails, the IP at the same index is used, so the check can still reach
			// the host without DNS.
			if (addrStr == null)
				addrStr = ipParts[xi];

			CSIResults results = new CSIResults();
			returnStatus = checkHost(addrStr, results);
			// abortChecks turns true when a host reached validation or beyond (resultCode 3 or 4)
			// or ended with 0, meaning the host answered past the key exchange.
			if (results.resultCode <= 0 || results.resultCode > 2)
				abortChecks = true;

			// Statuses 0, 3 and 7 end the loop, so xi equals the host count only when every host
			// returned some other status; for example, two hosts that both fail with 4 at
			// registration leave xi at 2 and abortChecks false.
			if (returnStatus == 0 || returnStatus == 3 || returnStatus == 7)
				break;
		}

		// queue a usage report for later delivery
		if (xi == hostParts.length && !abortChecks && verifyStateFile())
		{
			// A new session is used only to supply identity fields to buildReport; it takes no
			// part in any handshake.
			SubSes session = new SubSes();
			session.setSerialNumber(serialNumber);
			session.setMacAddress(macAddress);
			session.setWowzaProVersion(wowzaProVersion);
			StringBuffer reportBuff = buildReport(session);
			if (reportBuff != null)
			{
				List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
				DelayedLogLine delayedLogLine = new DelayedLogLine();
				delayedLogLine.content = reportBuff.toString();
				delayedLogLine.date = new Date();
				delayedLogLines.add(delayedLogLine);
				saveDelayedLines(delayedLogLines);
			}
		}
		return returnStatus;
	}

	/**
	 * Runs the four steps against one address with a new session, stops at the first non-zero
	 * step, records which step failed in results, and then runs a date range check that does not
	 * depend on the handshake result. The URL is a fixed prefix, the address and a fixed path.
	 */
	private final int checkHost(String hostAddrStr, CSIResults results)
	{
		int result = 1;

		SubSes session = new SubSes();
		session.setSerialNumber(serialNumber);
		session.setMacAddress(macAddress);
		session.setWowzaProVersion(wowzaProVersion);

		String baseURL = FileChunk.split(9 * 13, "") + hostAddrStr + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		int resultCode = 0;
		try
		{
			result = registerSession(baseURL, session);
			if (result != 0)
				resultCode = 1;
			else
			{
				result = negotiateKey(baseURL, session);
				if (result != 0)
					resultCode = 2;
				else
				{
					result = validateLicense(baseURL, session);
					if (result != 0)
						resultCode = 3;
					else
					{
						// Stored reports are loaded, which deletes the file, and replayed before
						// the current one; once a send fails, every later line is kept for
						// re-queueing.
						List<DelayedLogLine> delayedLogLines = loadDelayedLines();
						List<DelayedLogLine> delayedLinesCopy = new ArrayList<DelayedLogLine>();
						Iterator<DelayedLogLine> dli = delayedLogLines.iterator();
						while (dli.hasNext())
						{
							DelayedLogLine delayedLogLine = dli.next();
							StringBuffer reportBuff = new StringBuffer(delayedLogLine.content);
							// result is 0 when this loop begins, so the first failure switches all
							// remaining lines into the copy list.
							if (result == 0)
								result = sendUsageReport(baseURL, session, reportBuff, true, delayedLogLine.dateText);
							else
								delayedLinesCopy.add(delayedLogLine);
						}

						// The current report is built even when sending has already failed, so
						// reportCount still advances and the report is queued.
						StringBuffer reportBuff = buildReport(session);
						if (result == 0)
							result = sendUsageReport(baseURL, session, reportBuff, false, null);
						else
						{
							DelayedLogLine delayedLogLine = new DelayedLogLine();
							delayedLogLine.content = reportBuff.toString();
							delayedLogLine.date = new Date();
							delayedLinesCopy.add(delayedLogLine);
						}

						// Nothing is written back when every send succeeded, so a fully successful
						// pass leaves no state file.
						if (delayedLinesCopy.size() > 0)
							saveDelayedLines(delayedLinesCopy);

						if (result != 0)
							resultCode = 4;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		results.resultCode = resultCode;

		// check period
		String key = (String) MediaStreamBase.sinfo.get("");
		byte[] data = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
		String tmp = RTMPRequestAdapter.fS(data, key);
		if (tmp.indexOf(FileChunk.split(-51 + 94, "")) >= 0)
		{
			int startDate = 0;
			int endDate = 0;
			String[] parts = tmp.split(FileChunk.split(94 - 57, ""));
			for (int i = 0; i < parts.length; i++)
			{
				String[] partParts = parts[i].split(FileChunk.split(110 - 9, ""));
				// Only a part whose value holds exactly two pieces sets the range; a non-numeric
				// piece throws out of checkHost to its caller.
				if (partParts.length == 2 && partParts[0].equals(""))
				{
					String[] datesParts = partParts[1].split(FileChunk.split(43 * 25, ""));
					if (datesParts.length == 2)
					{
						startDate = Integer.parseInt(FileChunk.split(59 - -54, "") + datesParts[0]);
						endDate = Integer.parseInt(Base64.lastIndexOf("", 57 * 13) + datesParts[1]);
					}
				}
			}

			// With no header date the range check is skipped.
			Date dateHeader = session.getLastHeaderDate();
			if (dateHeader != null)
			{
				FastDateFormat testDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 1016 / 226), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int todayDate = Integer.parseInt(testDateFormat.format(dateHeader));

				// A value outside the range logs an error and ends the process with status 0.
				if (todayDate < startDate || todayDate > endDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}

		return result;
	}
}
