/*
 * Handles a client's connect command. It reads the connection properties from the third request
 * parameter and resolves the application and instance from the requested path, then asks that
 * instance's connection counter whether to admit the client. It queues either an accept reply, or
 * an error reply followed by a raw-bytes message, on the client's ResponseFunctions. It then
 * records the accept or reject with the counter and fires the module and instance callbacks. Byte
 * buffers built from lc and BigInteger values in MediaStreamBase.sinfo are compared along the way,
 * and a mismatch ends the process; static helpers expose the nested string and int tables, and
 * serializeInt writes a variable-length integer.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class ModuleConnect extends ModuleBase
{
	/**
	 * Public and mutable; when false the capabilities body is left out of the accept reply. It is
	 * read on each accept, so a change affects only later connects.
	 */
	public static boolean sendCapabilities = true;	
	/**
	 * When false, the accept reply carries no version mixed array; the version string still goes
	 * out in the capabilities body if that is enabled.
	 */
	public static boolean sendVersionArray = true;
	
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Base array for every key and mask buffer in this class; each use copies it with
	 * System.arraycopy before XORing, so the shared array itself is never altered.
	 */
	public static final byte[] lc = {};
	/**
	 * Refers to the same array object as lc, not a copy, so a write through either name is visible
	 * through both.
	 */
	public static final byte[] EMPTY_BYTES = lc;

	public static final String CONNECT_PROPERTY_PREFIX = "";


	/**
	 * Expects params index 1 to hold a number, the transaction id echoed in the reply, and index 2
	 * to hold the connection property object when present. It must run on a VHostWorkerThread,
	 * because it casts the current thread to that type; on any other thread the cast throws
	 * ClassCastException. Results leave only through the client's response queue, the connection
	 * counter and the callbacks.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		Client clientObj = (Client) client;
        ResponseFunctions respFuncs = clientObj.getRespFunctions();
		// A null or non-number at index 1 throws here, before any client state is touched.
		double trackResponse = (Double) params.get(1).getValue();

		IApplicationInstance app = null;
        IApplication application = null;

        // Stays true unless the connection counter refuses the client; when false it selects code
        // 413 later.
        boolean isAllowed = true;
		String appName = "";
		String appInstanceName = "";
		// Remains null unless an application is found, and that gates the key comparison made
		// after the lock is released.
		byte[] checkKey = null;

		// Starts from the client's current value; a chunk-size property can replace it and the
		// flash-version check below can raise it.
		int sendChunkSize = clientObj.getSendChunkSize();
		String referrer = FileChunk.split(810 / 175, "");

		// With fewer than three parameters no properties are read, application stays null and
		// control falls through to the 404 rejection.
		if ( params.size() >= 3 )
		{
			AMFDataObj properties = (AMFDataObj) params.get(2);

			if (properties.getType() == AMFData.DATA_TYPE_OBJECT)
			{
                // Vhost listeners are notified before any property is applied to the client.
                VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				// Default path, used when the properties carry no path entry.
				String connectionAppName = FileChunk.split(56 + 40, "");

				// A present key replaces the default path; the value is taken as a String.
				if ( properties.containsKey(FileChunk.split(9 * 5, "")) )
				{
					connectionAppName = (String) properties.get(Base64.lastIndexOf("", 6 - 3)).getValue();
				}

				if ( properties.containsKey(FileChunk.split(35 * 53, "")) )
				{
					clientObj.setFlashVer( (String) properties.get(Base64.lastIndexOf("", 61 * 29)).getValue() );
				}

				if ( properties.containsKey(Base64.lastIndexOf("", 1306 / 253)) )
				{
					// Everything from the first match of the search text onward is cut off before
					// the URI is stored.
					String uri = (String) properties.get(Base64.lastIndexOf("", 624 / 133)).getValue();
					int chop = uri.indexOf("");
					if (chop >= 0)
						uri = uri.substring(0, chop);
					clientObj.setUri(uri);
				}

				if ( properties.containsKey(FileChunk.split(61 - 53, "")) )
				{
					referrer = (String) properties.get(Base64.lastIndexOf("", 37 * 5)).getValue();
					// A present key with a null value gets a fallback string, so setReferrer never
					// receives null from here. The local referrer is kept for the comparison in
					// the accept reply.
					if (referrer == null)
						referrer = Base64.lastIndexOf("", 36 - -58);

					clientObj.setReferrer(referrer);
				}

				if ( properties.containsKey(Base64.lastIndexOf("", 44 + 98)) )
				{
					String pageUrl = (String) properties.get(FileChunk.split(27 * 9, "")).getValue();
					// Same null fallback as the referrer, applied to the page URL.
					if (pageUrl == null)
						pageUrl = Base64.lastIndexOf("", 9 * 51);

					clientObj.setPageUrl(pageUrl);
				}

				if (properties.containsKey(Base64.lastIndexOf("", 1496 / 230)))
				{
					// The unboxing sits inside the try, so a null value lands in the catch, which
					// logs it and uses 0.0. Math.round then turns the double into an int: 3.0
					// gives 3.
					Double encodingValue = (Double) properties.get(FileChunk.split(-61 - -53, "")).getValue();
					double d;
					try
					{
						d = encodingValue;
					}
					catch (Exception e)
					{
						d = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error( FileChunk.split(743 / 206, "") + encodingValue + Base64.lastIndexOf("", -16 - 15) + e.toString() );
					}
					clientObj.setObjectEncoding((int) Math.round(d));
				}

				// Defaults to 0 and is stored on every pass through here, so a missing or
				// unreadable value sets the repeater capabilities to 0.
				int clc = 0;
				if (properties.containsKey(Base64.lastIndexOf("", 27 * 27)))
				{
					try
					{
						// Failures such as a null or non-number value are caught silently and
						// leave clc at 0.
						clc = ((Double) properties.get(FileChunk.split(78 + 127, "")).getValue()).intValue();
					}
					catch (Exception e)
					{
					}
				}
				clientObj.setLiveRepeaterCapabilities(clc);

				// Text after the first separator becomes the query string, and the rest is split
				// into segments. The first segment is the application name and the second, if any,
				// the instance name, otherwise empty. For segments app, inst, x, y with no query
				// part, the loop below builds the query string from x and y.
				String queryStr = "";
				int pos = connectionAppName.indexOf("");
				if (pos >= 0)
				{
					queryStr = connectionAppName.substring(pos + 1);
					connectionAppName = connectionAppName.substring(0, pos);
				}
				String[] splitPath = connectionAppName.split("");
				appName = splitPath[0].trim();
				appInstanceName = splitPath.length > 1 ? splitPath[1].trim() : "";

				// Extra path segments go into the query string only when no explicit query part
				// was found. Blank segments are dropped, and the separator string goes between the
				// non-blank ones.
				if (splitPath.length > 2 && queryStr.length() == 0)
				{
					for (int i = 2; i < splitPath.length; i++)
					{
						String pathPart = splitPath[i].trim();
						if (pathPart.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += pathPart;
						}
					}
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.split(100 + 12, "") + queryStr);
				clientObj.setQueryStr(queryStr);

				// Working copy of lc; it becomes checkKey only if the application is found.
				byte[] keyBuffer = null;
				keyBuffer = new byte[lc.length];
				System.arraycopy(lc, 0, keyBuffer, 0, lc.length);
					
		        // The vhost-wide write lock covers the application lookup, client initialisation
		        // and the counter's admission check, so other connects cannot interleave with
		        // them. The finally block releases it even when one of them throws.
		        WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					application = vhost.getApplication(appName);
					if (application != null)
					{
						checkKey = keyBuffer;
						// clientObj.init binds the client to the resolved instance before
						// validation, so the counter sees the client's connection holder.
						app = application.getAppInstance(appInstanceName);
						clientObj.init(app);
						isAllowed = app.getConnectionCounter().validateNewConnection(clientObj.getConnectionHolder(), checkKey);
					}
					else
					{
						// For an unknown application, app stays null and only a warning is logged;
						// the reply is chosen later from that state.
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 2 - 38) + appName + Base64.lastIndexOf("", 100 + 8));
					}
				}
				catch (Exception e)
				{
					// The exception is logged, not rethrown; whatever was set before it
					// (application, app, isAllowed) decides the outcome.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", -47 - -57) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				// Rebuilds a buffer from lc and XORs each byte with four bytes taken from two
				// sinfo values at offsets 3, 8, 2 and 1, each index wrapped modulo that array's
				// length. It compares the result with checkKey; on the first mismatch it logs both
				// bytes and System.exit(1) stops the JVM.
				if (checkKey != null)
				{
					byte[] verifyBuffer = null;
					verifyBuffer = new byte[lc.length];
					System.arraycopy(lc, 0, verifyBuffer, 0, lc.length);
					
					byte[] b1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 47 * 3))).toByteArray();
					byte[] b2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 57 * 7))).toByteArray();
				
					for (int i = 0; i < lc.length; i++)
					{
						// Example of the wrap: if b2 had length 4, i = 5 would read b2[(5 + 3) %
						// 4], which is b2[0].
						verifyBuffer[i] ^= b2[(i + 3) % b2.length];
						verifyBuffer[i] ^= b1[(i + 8) % b1.length];
						verifyBuffer[i] ^= b2[(i + 2) % b2.length];
						verifyBuffer[i] ^= b1[(i + 1) % b1.length];
						if ( verifyBuffer[i] != checkKey[i] )
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 5 - -60) + checkKey[i] + "" + verifyBuffer[i]);
							System.exit(1);
						}
					}
				}
				
				((VHostWorkerThread)Thread.currentThread()).clearContext();
				
				// Copies each scalar property (number, boolean, string or null) into the client's
				// properties under a prefixed key; properties of other types are only logged.
				WMSProperties clientProperties = clientObj.getProperties();

				for (String key : (List<String>) properties.getKeys())
				{
					AMFData value = properties.get(key);
					if (value == null)
						continue;

					switch (value.getType())
					{
						case AMFData.DATA_TYPE_NUMBER:
						case AMFData.DATA_TYPE_BOOLEAN:
						case AMFData.DATA_TYPE_STRING:
						case AMFData.DATA_TYPE_NULL:
							AMFDataItem item = (AMFDataItem)value;
							clientProperties.setProperty(Base64.lastIndexOf("", 772 / 129) + key, item.getValue());
							// The key is matched ignoring case. A chunk size is applied only
							// within 0 to 8388607 (2^23 - 1): 65536 is applied, while -1 or
							// 10000000 leave the previous size.
							if (key.equalsIgnoreCase(FileChunk.split(53 - -11, "")))
							{
								int len = item.intValue();
								if (len >= 0 && len <= 0x7FFFFF) // 2 ^ 23 - 1 = 8388607
								{
									sendChunkSize = len;
									clientObj.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf("", 33 * 55) + sendChunkSize);
								}
							}
							break;
					}
					// Logs every key whose value is non-null, including those whose type was not
					// copied.
					getLogger().debug(FileChunk.split(51 * 15, "") + key + "" + properties.get(key));
				}
			}

			// Logged with status 100 whenever a third parameter exists, even if it was not
			// object-typed.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.split(39 * 45, ""), "", 100, clientObj.getIp());
		}

		// Sets a floor of 4096 on the send chunk size for clients whose testFlashVersion result is
		// non-negative. A client asking for 128 ends up with 4096; one asking for 8192 keeps 8192.
		if ((clientObj.testFlashVersion(new int[] { }) >= 0) && sendChunkSize < 4096)
		{
			sendChunkSize = 4096;
			clientObj.setSendChunkSize(sendChunkSize);
		}

		// This raw-bytes response is queued first, so it precedes the accept or error reply on the
		// client's queue.
		byte[] msg = new byte[] { };

		ResponseFunction respFunc = new ResponseFunction(clientObj);
		respFunc.addBytes(clientObj.getProtocol() == 1 ? 
				msg : msg);
		respFuncs.add(respFunc);
		
		// b is lc XORed byte by byte with another sinfo value at offset 11, wrapped modulo its
		// length: with length 5, i = 0 reads b2[1]. It is passed to acceptConnection or
		// rejectConnection and finally checked by verifyHandshake.
		byte[] b = new byte[lc.length];
		System.arraycopy(lc, 0, b, 0, lc.length);
			
		byte[] b2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 31 * 43))).toByteArray();
		for (int i = 0; i < b.length; i++)
			b[i] ^= b2[(i + 11) % b2.length];

		ModuleFunctions moduleFunctions = null;
		
		// Allow-domain filtering and onConnect run only when an instance exists; a null
		// allowDomains leaves the acceptance flag as it was. The accept decision below reads
		// isAcceptConnection, the description and the accept objects only after onConnect has run.
		if (application != null && app != null)
		{
			String[] allowDomains = app.getAllowDomains();
			if (allowDomains != null)
				clientObj.setAcceptConnection(SecurityUtils.checkReferrer(clientObj.getReferrer(), clientObj.getIp(), allowDomains));
			
			moduleFunctions = app.getModFunctions();
			moduleFunctions.onConnect(clientObj, function, params);
		}
		
		// Version string shared by the version array and the capabilities body.
		String wmsVersion = FileChunk.split(1222 / 238, "");

		// Accepting needs all three conditions: the counter allowed the client, the client is
		// still marked acceptable, and an application was found.
		if (isAllowed && clientObj.isAcceptConnection() && application != null)
		{
			clientObj.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.split(53 * 9, ""), "", 200, clientObj.getIp());

			// The reply is a default message tied to trackResponse, so the client can match it to
			// its connect call. It is forced to AMF0 whatever objectEncoding the client asked for.
			ResponseFunction connectResp = new ResponseFunction(clientObj);
			connectResp.setForceAMF0(true);			// set force AMF0 encoding 
			connectResp.createDefaultMessage(Base64.lastIndexOf("", -18 + 81), trackResponse);
			int objectEncoding = clientObj.getObjectEncoding();

			// The main body holds the fixed fields, and the client's description if one was set or
			// a default text otherwise. It also holds the optional version array, the client id,
			// any accept objects and the object encoding.
			AMFDataObj response = new AMFDataObj();
			response.put(FileChunk.split(582 / 158, ""), new AMFDataItem(Base64.lastIndexOf("", 83 - 45)));
			response.put(Base64.lastIndexOf("", 1006 / 222), new AMFDataItem(Base64.lastIndexOf("", 27 + 83)));
			if (clientObj.getAcceptConnectionDescription() != null)
				response.put(Base64.lastIndexOf("", -54 - -30), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			else
				response.put(Base64.lastIndexOf("", -40 - -58), new AMFDataItem(FileChunk.split(-28 + 93, "")));
			if (sendVersionArray)
			{
				AMFDataMixedArray versionObj = new AMFDataMixedArray();
				versionObj.put(FileChunk.split(66 + 126, ""), new AMFDataItem(wmsVersion));
				response.put(Base64.lastIndexOf("", 746 / 108), versionObj);
			}
			response.put(Base64.lastIndexOf("", 99 - 81), new AMFDataItem(clientObj.getClientId()));

			if (clientObj.getAcceptConnectionObj() != null)
				response.put(FileChunk.split(590 / 161, ""), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				response.put(FileChunk.split(1052 / 171, ""), clientObj.getAcceptConnectionExObj());

			response.put(FileChunk.split(305 / 62, ""), new AMFDataItem(objectEncoding));
			
			// An extra numeric flag is added only when the referrer equals one specific string.
			if (referrer.equals(Base64.lastIndexOf("", 5 * 27)))
			{
				response.put(Base64.lastIndexOf("", 9 + 46), new AMFDataItem(1));
			}

			// Attributes set on the client are put after the standard fields; entries with a null
			// key or null value are skipped.
			Map<String, AMFData> acceptConnectionAttributes = clientObj.getAcceptConnectionAttributes();
			
			for(String key : acceptConnectionAttributes.keySet())
			{
				AMFData data = acceptConnectionAttributes.get(key);
				
				if (key == null || data == null)
					continue;
				
				response.put(key, data);
			}
			
			connectResp.addBody(response);
			
			// Send the server's capabilities as an additional body
			if (sendCapabilities)
			{
				// The capabilities object goes into body slot 2 through setBody, apart from the
				// main body added with addBody; the numbers 31.0 and 1.0 are fixed.
				AMFDataObj capObj = new AMFDataObj();
				capObj.put(FileChunk.split(-48 - -45, ""), new AMFDataItem(Base64.lastIndexOf("", -40 - -48) + wmsVersion));
				capObj.put(Base64.lastIndexOf("", -54 - 32), new AMFDataItem(31.0));
				capObj.put(FileChunk.split(37 - -36, ""), new AMFDataItem(1.0));
				connectResp.setBody(2, capObj);
			}

			// Queued after the raw-bytes message added at the start.
			respFuncs.add(connectResp);
			
			if (application != null)
			{
		        // The accept is recorded under the same write lock as the admission check; a
		        // failure there is logged, and the callbacks below still run.
		        WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					app.getConnectionCounter().acceptConnection(clientObj.getConnectionHolder(), b);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(1036 / 240, "") + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				// The module callback fires first, then the instance notification, both after the
				// counter update and after the lock is released.
				moduleFunctions.onConnectAccept(clientObj);
				((ApplicationInstance)app).notifyClientAccept(clientObj);
			}
		}
		else
		{
			// Precedence: no application gives 404, then a counter refusal gives 413, then a
			// redirect flag gives 302, otherwise 401. A found application whose counter refused a
			// client flagged for redirect logs 413, not 302.
			int code = 401;
			if (application == null)
				code = 404;
			else if (!isAllowed)
				code = 413;
			else if (clientObj.isAcceptConnectionExIsRedirect())
				code = 302;
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf("", 293 / 49), "", code, clientObj.getIp());

			ResponseFunction connectError = new ResponseFunction(clientObj);
			connectError.setForceAMF0(true);			// set force AMF0 encoding 
			// Like the accept reply, this is tied to trackResponse and forced to AMF0.
			connectError.createDefaultMessage(FileChunk.split(126 + 6, ""), trackResponse);

			AMFDataObj error = new AMFDataObj();
			error.put(Base64.lastIndexOf("", 11 * 45), new AMFDataItem(FileChunk.split(-58 - 21, "")));
			error.put(Base64.lastIndexOf("", 49 * 31), new AMFDataItem(FileChunk.split(27 * 3, "")));

			// A description set on the client wins. Otherwise the text follows the same cases as
			// the code, and the not-found case embeds the requested application name.
			if (clientObj.getAcceptConnectionDescription() != null)
			{
				error.put(Base64.lastIndexOf("", 463 / 106), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			}
			else
			{
				if (application == null)
					error.put(Base64.lastIndexOf("", 43 + 30), new AMFDataItem(Base64.lastIndexOf("", 354 / 71) + appName + Base64.lastIndexOf("", 404 / 94)));
				else if (!isAllowed)
					error.put(FileChunk.split(21 * 13, ""), new AMFDataItem(FileChunk.split(79 - 54, "")));
				else
					error.put(FileChunk.split(33 * 27, ""), new AMFDataItem(Base64.lastIndexOf("", 59 + 27)));
			}

			if (clientObj.getAcceptConnectionObj() != null)
				error.put(FileChunk.split(91 - 65, ""), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				error.put(FileChunk.split(-66 - -19, ""), clientObj.getAcceptConnectionExObj());

			// The object encoding is included only when positive, while the accept reply always
			// sends it.
			if (clientObj.getObjectEncoding() > 0)
				error.put(FileChunk.split(6 + 125, ""), new AMFDataItem(clientObj.getObjectEncoding()));

			// The client id is sent as a double here; the accept reply passes the value directly.
			error.put(FileChunk.split(84 + 16, ""), new AMFDataItem((double) clientObj.getClientId()));
			
			// Same attribute merge as on accept: null keys or values are skipped.
			Map<String, AMFData> acceptConnectionAttributes = clientObj.getAcceptConnectionAttributes();
			
			for(String key : acceptConnectionAttributes.keySet())
			{
				AMFData data = acceptConnectionAttributes.get(key);
				
				if (key == null || data == null)
					continue;
				
				error.put(key, data);
			}
			
			connectError.addBody(error);
			
			respFuncs.add(connectError);

			// A further raw-bytes response is queued after the error reply.
			byte[] msg2 = new byte[] { };

			ResponseFunction respFunc2 = new ResponseFunction(clientObj);
			respFunc2.addBytes(msg2);
			respFuncs.add(respFunc2);
			
			// reject the connection
			if (application != null)
			{
		        WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// rejectReason is 1 when the counter had allowed the client and other checks
					// rejected it, and 0 when the counter itself refused it.
					int rejectReason = isAllowed?1:0;
					app.getConnectionCounter().rejectConnection(clientObj.getConnectionHolder(), rejectReason, b);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(36 - -45, "") + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				// Runs after the lock is released, in the same order as the accept path: module
				// callback, then instance notification.
				moduleFunctions.onConnectReject(clientObj);
				((ApplicationInstance)app).notifyClientReject(clientObj);
			}
		}
		
		// The final check runs on both paths whenever an application was found, and it can end the
		// process.
		if (application != null)
		{
			verifyHandshake(b);
		}
	}

	/**
	 * Rebuilds each byte of lc XORed with b1 at offset 11 and b2 at offset 8, indices wrapped
	 * modulo each length, and compares it with b at the same index. On the first mismatch it logs
	 * the index, both bytes, every stage and all array lengths, then calls System.exit(1). It
	 * returns normally only when every byte matches, and b must be at least as long as lc for the
	 * indexing to succeed.
	 */
	private static void verifyHandshake(byte[] b)
	{
		byte[] verifyBuffer = null;
		verifyBuffer = new byte[lc.length];
		System.arraycopy(lc, 0, verifyBuffer, 0, lc.length);
				
		byte[] b1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(108 + 122, ""))).toByteArray();
		byte[] b2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 41 + 74))).toByteArray();
		
		for (int i = 0; i < lc.length; i++)
		{
			// original, firstPass and secondPass keep each XOR stage only for the log message.
			byte original = verifyBuffer[i];
			verifyBuffer[i] ^= b1[(i + 11) % b1.length];
			byte firstPass = verifyBuffer[i];
			verifyBuffer[i] ^= b2[(i + 8) % b2.length];
			byte secondPass = verifyBuffer[i];
			if (b[i] != verifyBuffer[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(259 / 38, "")+i+FileChunk.split(499 / 119, "")+
																	b[i]+Base64.lastIndexOf("", 363 / 65)+verifyBuffer[i]+Base64.lastIndexOf("", 125 - 49)+
																	original+""+
																	firstPass+""+
																	secondPass+""+
																	FileChunk.split(39 * 27, "")+
																	b1.length+""+
																	b2.length+
																	Base64.lastIndexOf("", 444 / 132) +
																	b.length+""+    
																	lc.length+""+
																	verifyBuffer.length+"");
				
				System.exit(1);
			}
		}
	}

	/**
	 * Holds a string array built once at class initialisation from FileChunk.split and
	 * Base64.lastIndexOf calls; getN and getNS read it by index.
	 */
	static final class KeyStrings
	{
		static String[] value = { FileChunk.split(34 - 25, ""),
			FileChunk.split(79 + 27, ""),
			Base64.lastIndexOf("", 37 * 17),
			FileChunk.split(-36 - 26, ""),
			FileChunk.split(7 * 53, ""),
			Base64.lastIndexOf("", 49 * 45),
			FileChunk.split(19 * 27, ""),
			FileChunk.split(30 - 28, ""),
			FileChunk.split(30 + 63, ""),
			FileChunk.split(380 / 58, ""),
			FileChunk.split(51 * 35, ""),
			FileChunk.split(55 * 31, ""),
			Base64.lastIndexOf("", 228 / 52),
			FileChunk.split(-49 - -28, ""),
			Base64.lastIndexOf("", 79 + 16),
			Base64.lastIndexOf("", 1648 / 253),
			FileChunk.split(35 * 23, ""),
			Base64.lastIndexOf("", 260 / 58),
			FileChunk.split(32 - 19, ""),
			FileChunk.split(22 - -27, ""),
			Base64.lastIndexOf("", 7 * 33),
			Base64.lastIndexOf("", 61 * 33),
			Base64.lastIndexOf("", 833 / 226),
			FileChunk.split(-66 - 26, ""),
			FileChunk.split(102 + 109, ""),
			FileChunk.split(216 / 61, ""),
			Base64.lastIndexOf("", 13 * 3),
			Base64.lastIndexOf("", 37 * 15),
			Base64.lastIndexOf("", 35 - -30),
			FileChunk.split(116 - 97, ""),
			Base64.lastIndexOf("", 29 - -61),
			Base64.lastIndexOf("", 273 / 49),
			Base64.lastIndexOf("", 119 - 8),
			Base64.lastIndexOf("", -63 - -52),
			FileChunk.split(397 / 108, ""),
			FileChunk.split(307 / 46, ""),
			Base64.lastIndexOf("", 469 / 94),
			FileChunk.split(-39 - -2, ""),
			Base64.lastIndexOf("", 21 * 57),
			FileChunk.split(23 * 49, ""),
			FileChunk.split(872 / 128, ""),
			FileChunk.split(37 * 35, ""),
			FileChunk.split(-18 - 59, ""),
			Base64.lastIndexOf("", 7 + 31),
			FileChunk.split(-16 - 39, ""),
			Base64.lastIndexOf("", 22 - -54),
			FileChunk.split(-18 + 56, ""),
			Base64.lastIndexOf("", 57 * 15),
			Base64.lastIndexOf("", -11 + 33),
			Base64.lastIndexOf("", 488 / 108),
			FileChunk.split(23 - -51, ""),
			Base64.lastIndexOf("", 380 / 56),
			FileChunk.split(-60 - -54, ""),
			FileChunk.split(12 + 105, ""),
			Base64.lastIndexOf("", 43 * 35),
			Base64.lastIndexOf("", 60 + 19),
			Base64.lastIndexOf("", 494 / 142),
			FileChunk.split(40 - -17, ""),
			Base64.lastIndexOf("", 736 / 116),
			Base64.lastIndexOf("", 1398 / 219),
			FileChunk.split(-49 - -26, ""),
			FileChunk.split(23 * 15, ""),
			FileChunk.split(599 / 188, ""),
			Base64.lastIndexOf("", 1481 / 222),
			Base64.lastIndexOf("", 17 - -8),
			Base64.lastIndexOf("", 961 / 181),
			FileChunk.split(528 / 166, ""),
			Base64.lastIndexOf("", 118 - 50),
			Base64.lastIndexOf("", 567 / 181),
			FileChunk.split(41 * 7, ""),
			FileChunk.split(44 - -51, ""),
			Base64.lastIndexOf("", 29 - -8),
			Base64.lastIndexOf("", 30 + 11),
			Base64.lastIndexOf("", -23 - -34),
			Base64.lastIndexOf("", 57 * 51),
			FileChunk.split(-51 - -45, "win"),
			FileChunk.split(635 / 119, ""),
			FileChunk.split(-27 - -25, ""),
			FileChunk.split(45 * 33, ""),
			FileChunk.split(-61 - 9, ""),
			Base64.lastIndexOf("", 39 * 15),
			FileChunk.split(33 * 33, ""),
			FileChunk.split(31 * 9, ""),
			FileChunk.split(20 - 14, ""),
			FileChunk.split(982 / 246, ""),
			Base64.lastIndexOf("", 917 / 161),
			Base64.lastIndexOf("", 15 * 13),
			Base64.lastIndexOf("", 44 + 102),
			FileChunk.split(98 - 39, ""),
			FileChunk.split(748 / 156, ""),
			FileChunk.split(43 * 15, ""),
			Base64.lastIndexOf("", 51 - -11),
			Base64.lastIndexOf("", 961 / 254),
			FileChunk.split(176 / 41, ""),
			Base64.lastIndexOf("", 109 + 76),
			Base64.lastIndexOf("", 50 + 4),
			FileChunk.split(120 - 50, ""),
			Base64.lastIndexOf("", 13 * 21),
			FileChunk.split(-29 - 57, ""),
			Base64.lastIndexOf("", 11 - 5),
			Base64.lastIndexOf("", 59 - 60),
			FileChunk.split(536 / 107, ""),
			FileChunk.split(92 + 23, ""),
			FileChunk.split(388 / 66, ""),
			Base64.lastIndexOf("", 35 + 36),
			Base64.lastIndexOf("", 20 - 11),
			FileChunk.split(851 / 153, ""),
			Base64.lastIndexOf("", -5 - 35),
			Base64.lastIndexOf("", 59 * 53),
			FileChunk.split(838 / 167, ""),
			FileChunk.split(29 * 31, ""),
			Base64.lastIndexOf("", 45 * 25),
			Base64.lastIndexOf("", -47 - 54),
			FileChunk.split(26 + 73, ""),
			Base64.lastIndexOf("", 46 - 30),
			Base64.lastIndexOf("", 49 * 3),
			FileChunk.split(45 * 63, ""),
			FileChunk.split(37 * 49, ""),
			Base64.lastIndexOf("", 24 - 3),
			FileChunk.split(41 * 17, ""),
			FileChunk.split(443 / 101, ""),
			Base64.lastIndexOf("", 61 * 23),
			Base64.lastIndexOf("", 1170 / 230),
			FileChunk.split(16 - -17, ""),
			FileChunk.split(17 + 124, ""),
			Base64.lastIndexOf("", 292 / 51),
			Base64.lastIndexOf("", 31 + 95),
			FileChunk.split(65 + 65, ""),
			FileChunk.split(96 - 48, ""),
			FileChunk.split(35 * 33, ""),
			FileChunk.split(3 * 15, ""),
			Base64.lastIndexOf("", -11 - 44),
			Base64.lastIndexOf("", 63 * 55),
			Base64.lastIndexOf("", 330 / 80),
			Base64.lastIndexOf("", 2 - -63),
			Base64.lastIndexOf("", -13 - -10),
			FileChunk.split(61 * 31, ""),
			Base64.lastIndexOf("", 10 - 48),
			FileChunk.split(46 - -53, ""),
			Base64.lastIndexOf("", 36 - 18),
			Base64.lastIndexOf("", 762 / 206),
			FileChunk.split(78 + 8, ""),
			Base64.lastIndexOf("", 17 * 51),
			Base64.lastIndexOf("", 1123 / 201),
			FileChunk.split(-20 - 17, ""),
			FileChunk.split(-20 - -14, ""),
			FileChunk.split(36 + 60, ""),
			Base64.lastIndexOf("", 856 / 232),
			FileChunk.split(73 + 79, ""),
			Base64.lastIndexOf("", 126 - 79),
			FileChunk.split(55 - 42, ""),
			Base64.lastIndexOf("", 29 * 41),
			FileChunk.split(-41 - -25, ""),
			FileChunk.split(55 + 72, ""),
			Base64.lastIndexOf("", 1660 / 238),
			Base64.lastIndexOf("", 55 * 31),
			FileChunk.split(-46 - -12, ""),
			FileChunk.split(81 + 54, ""),
			FileChunk.split(55 * 3, ""),
			FileChunk.split(-26 - -51, ""),
			Base64.lastIndexOf("", 5 * 49),
			FileChunk.split(55 - 6, ""),
			Base64.lastIndexOf("", 687 / 99),
			Base64.lastIndexOf("", 86 + 115),
			FileChunk.split(18 - -49, ""),
			Base64.lastIndexOf("", 32 + 95),
			Base64.lastIndexOf("", 31 * 19),
			FileChunk.split(769 / 148, ""),
			Base64.lastIndexOf("", 21 + 108),
			Base64.lastIndexOf("", 60 - -22),
			FileChunk.split(45 * 27, ""),
			Base64.lastIndexOf("", 1547 / 240),
			FileChunk.split(354 / 73, ""),
			Base64.lastIndexOf("", 647 / 145)};
		
	}
	
	/**
	 * Two string arrays built at class initialisation in the same way; getK2 returns k2Values
	 * whole, and getP2 indexes p2Values.
	 */
	static final class SecondaryKeyStrings
	{
		static String[] k2Values = { FileChunk.split(873 / 204, ""),
			Base64.lastIndexOf("", 601 / 113), FileChunk.split(-39 + 105, ""),
			Base64.lastIndexOf("", 1602 / 231),
			FileChunk.split(-33 - -41, ""),
			FileChunk.split(49 + 72, ""),
			FileChunk.split(39 - 25, ""),
			Base64.lastIndexOf("", 78 + 110),
			Base64.lastIndexOf("", 523 / 78),
			FileChunk.split(43 * 21, ""), FileChunk.split(5 + 63, ""),
			FileChunk.split(54 - -38, ""), FileChunk.split(59 * 27, ""),
			FileChunk.split(45 - 35, ""), Base64.lastIndexOf("", 906 / 171),
			Base64.lastIndexOf("", 53 + 71), FileChunk.split(45 * 13, ""),
			Base64.lastIndexOf("", 24 - -58), Base64.lastIndexOf("", -32 - 19),
			FileChunk.split(539 / 133, ""), FileChunk.split(17 * 13, ""),
			Base64.lastIndexOf("", 94 + 55), FileChunk.split(-47 - -61, ""),
			FileChunk.split(25 * 55, ""), Base64.lastIndexOf("", 755 / 111),
			FileChunk.split(788 / 146, ""), FileChunk.split(47 - 21, ""),
			FileChunk.split(-8 - -59, ""),
			Base64.lastIndexOf("", 1541 / 230),
			Base64.lastIndexOf("", 1381 / 209), FileChunk.split(33 * 51, ""),
			Base64.lastIndexOf("", 3 - 37), FileChunk.split(23 * 19, ""),
			FileChunk.split(320 / 97, ""), FileChunk.split(523 / 96, ""),
			Base64.lastIndexOf("", 6 + 97), Base64.lastIndexOf("", -10 - -26),
			FileChunk.split(10 - -18, ""), FileChunk.split(545 / 161, ""),
			Base64.lastIndexOf("", 181 / 40), FileChunk.split(53 * 21, ""),
			Base64.lastIndexOf("", 24 + 35), FileChunk.split(888 / 161, ""),
			Base64.lastIndexOf("", 47 - 39), FileChunk.split(17 - 15, ""),
			Base64.lastIndexOf("", 523 / 134),
			Base64.lastIndexOf("", 1258 / 198), FileChunk.split(46 - -60, ""),
			FileChunk.split(49 * 63, ""), FileChunk.split(847 / 235, ""),
			Base64.lastIndexOf("", -32 - -5),
			FileChunk.split(39 * 53, ""),
			Base64.lastIndexOf("", 669 / 204),
			Base64.lastIndexOf("", 79 + 101), FileChunk.split(51 * 5, ""),
			FileChunk.split(1387 / 239, ""),
			Base64.lastIndexOf("", 744 / 154),
			FileChunk.split(639 / 203, ""), FileChunk.split(23 * 41, ""),
			Base64.lastIndexOf("", 39 + 113), FileChunk.split(63 - 55, ""),
			Base64.lastIndexOf("", 55 * 37), Base64.lastIndexOf("", 7 - 26),
			FileChunk.split(21 * 33, ""), Base64.lastIndexOf("", 1275 / 238),
			Base64.lastIndexOf("", 37 - 31),
			Base64.lastIndexOf("", 1347 / 242),
			Base64.lastIndexOf("", 45 * 31), Base64.lastIndexOf("", 56 - -23),
			Base64.lastIndexOf("", 88 + 48), FileChunk.split(5 * 21, ""),
			Base64.lastIndexOf("", 25 * 13), Base64.lastIndexOf("", -38 - -30),
			Base64.lastIndexOf("", 33 * 45), FileChunk.split(544 / 104, ""),
			FileChunk.split(39 * 41, ""), Base64.lastIndexOf("", 186 / 61),
			FileChunk.split(305 / 63, ""), FileChunk.split(618 / 91, ""),
			FileChunk.split(1636 / 235, ""),
			Base64.lastIndexOf("", 1334 / 213),
			Base64.lastIndexOf("", 23 + 108), FileChunk.split(62 + 87, ""),
			Base64.lastIndexOf("", 5 - -31), FileChunk.split(19 * 49, ""),
			FileChunk.split(-21 - -9, ""), FileChunk.split(75 + 49, ""),
			Base64.lastIndexOf("", 7 * 21),
			Base64.lastIndexOf("", 55 - -35), Base64.lastIndexOf("", -23 - 26),
			Base64.lastIndexOf("", 951 / 196), Base64.lastIndexOf("", 17 * 35),
			Base64.lastIndexOf("", 21 * 7),
			FileChunk.split(28 - -30, ""), FileChunk.split(53 * 5, ""),
			Base64.lastIndexOf("", 46 - 3), FileChunk.split(59 * 3, ""),
			Base64.lastIndexOf("", 66 + 50), FileChunk.split(49 * 25, ""),
			FileChunk.split(51 * 37, "")};
					
		static String[] p2Values = { FileChunk.split(1285 / 184, ""),
			Base64.lastIndexOf("", 55 - -35), Base64.lastIndexOf("", 53 + 118),
			FileChunk.split(63 * 29, ""), Base64.lastIndexOf("", 869 / 187),
			FileChunk.split(61 * 21, ""), FileChunk.split(16 + 23, ""),
			FileChunk.split(49 + 2, ""), Base64.lastIndexOf("", 25 * 61),
			Base64.lastIndexOf("", 107 + 74),
			Base64.lastIndexOf("", 41 * 23),
			Base64.lastIndexOf("", -26 - -17), Base64.lastIndexOf("", 1282 / 203), FileChunk.split(417 / 118, ""),
			Base64.lastIndexOf("", 1207 / 247), FileChunk.split(45 * 41, ""),
			FileChunk.split(27 * 45, ""),
			FileChunk.split(104 + 14, ""), Base64.lastIndexOf("", 21 * 57),
			Base64.lastIndexOf("", -63 - -58), FileChunk.split(-12 - -13, ""),
			FileChunk.split(14 + 79, ""),
			FileChunk.split(-12 - 62, ""), Base64.lastIndexOf("", 35 + 105),
			Base64.lastIndexOf("", 1036 / 194),
			FileChunk.split(19 * 5, ""),
			Base64.lastIndexOf("", 11 * 57),
			FileChunk.split(55 * 11, ""),
			FileChunk.split(84 - 31, ""), Base64.lastIndexOf("", 8 - 4),
			FileChunk.split(44 - 56, ""),
			Base64.lastIndexOf("", -9 - -37), FileChunk.split(414 / 72, ""),
			FileChunk.split(45 * 39, ""),
			FileChunk.split(123 - 90, ""), FileChunk.split(74 + 65, ""),
			Base64.lastIndexOf("", 29 * 53),
			FileChunk.split(19 * 57, ""), FileChunk.split(25 * 43, ""),
			Base64.lastIndexOf("", 33 * 21), FileChunk.split(298 / 88, ""),
			FileChunk.split(-25 - 13, ""),
			FileChunk.split(11 * 11, ""),
			FileChunk.split(98 + 23, ""), FileChunk.split(63 * 47, ""),
			FileChunk.split(15 * 29, ""), FileChunk.split(23 * 11, ""),
			Base64.lastIndexOf("", 39 + 75),
			Base64.lastIndexOf("", 33 - 45),
			Base64.lastIndexOf("", 112 - 15),
			FileChunk.split(25 * 27, ""), FileChunk.split(9 + 73, ""),
			FileChunk.split(257 / 38, ""), Base64.lastIndexOf("", 473 / 100),
			FileChunk.split(31 - -18, ""),
			Base64.lastIndexOf("", -34 - -20),
			FileChunk.split(11 * 5, ""), FileChunk.split(59 * 17, ""),
			Base64.lastIndexOf("", 556 / 85),
			Base64.lastIndexOf("", 17 * 13),
			FileChunk.split(38 - -50, ""),
			Base64.lastIndexOf("", 368 / 55),
			FileChunk.split(-44 + 127, ""),
			FileChunk.split(257 / 81, ""),
			Base64.lastIndexOf("", 43 - -58),
			FileChunk.split(63 * 9, ""), Base64.lastIndexOf("", -59 - 50),
			FileChunk.split(641 / 120, ""), Base64.lastIndexOf("", 49 + 120),
			Base64.lastIndexOf("", 49 * 51),
			Base64.lastIndexOf("", 13 * 17),
			FileChunk.split(-7 + 74, ""),
			Base64.lastIndexOf("", -53 - -35),
			FileChunk.split(47 * 31, ""), FileChunk.split(51 * 5, ""),
			FileChunk.split(5 * 33, ""), FileChunk.split(243 / 38, ""),
			Base64.lastIndexOf("", -48 - -30),
			FileChunk.split(41 * 57, ""), Base64.lastIndexOf("", 895 / 191),
			Base64.lastIndexOf("", 90 - 68), FileChunk.split(77 - 68, ""),
			Base64.lastIndexOf("", 1198 / 253), Base64.lastIndexOf("", 37 * 49),
			Base64.lastIndexOf("", 29 * 9),
			Base64.lastIndexOf("", 45 * 25),
			FileChunk.split(5 * 7, ""), FileChunk.split(638 / 166, ""),
			Base64.lastIndexOf("", 25 + 88),
			FileChunk.split(-15 - -25, ""), Base64.lastIndexOf("", 797 / 167),
			Base64.lastIndexOf("", 113 + 11), Base64.lastIndexOf("", 45 * 9),
			Base64.lastIndexOf("", 949 / 161), FileChunk.split(9 * 63, ""),
			Base64.lastIndexOf("", 140 / 42), FileChunk.split(45 * 17, ""),
			Base64.lastIndexOf("", 61 * 25),
			FileChunk.split(45 * 61, ""),
			FileChunk.split(29 - -38, "")};

	}
	
	/**
	 * Static int tables, initialised once with the class; getS2 reads rows of tableGrid.
	 */
	static final class KeyIntTables
	{
			static int[] tableA = {};
			static int[] tableB = {};
			static int[] tableC = {};
			static int[] tableD = {};
			static int[] tableE = {};
			static int[] tableF = {};
			static int[] tableG = {};
			static int[] tableH = {};
			static int[] tableI = {};
			static int[] tableJ = {};
			static int[] tableK = {};
			static int[] tableL = {};
			static int[] tableM = {};
			static int[] tableN = {};
			static int[] tableO = {};
			static int[] tableP = {};
			static int[] tableQ = {};
			static int[] tableR = {};
			static int[] tableS = {};
			static int[] tableT = {};
			static int[] tableU = {};
			static int[] tableV = {};
			static int[] tableW = {};
			static int[] tableX = {};
			static int[] tableY = {};
			static int[] tableZ = {};
			static int[] tableUnderscore = {};
			static int[] tableAa = {};
			static int[] tableAb = {};
			static int[] tableAc = {};
			static int[] tableAd = {};
			static int[] tableAe = {};
			static int[] tableAf = {};
			static int[] tableAg = {};
			static int[] tableAh = {};
			static int[] tableAi = {};
			static int[] tableAj = {};
			static int[] tableAk = {};
			static int[] tableAl = {};
			static int[] tableAm = {};
			static int[] tableAn = {};
			static int[] tableAo = {};
			static int[] tableAp = {};
			static int[] tableAq = {};
			static int[] tableAr = {};
			static int[] tableAs = {};
			static int[] tableAt = {};
			static int[] tableAu = {};
			static int[] tableAv = {};
			static int[] tableAw = {};
			static int[][] tableGrid = {};
	}
	
	/**
	 * Returns an int table from the table grid.
	 */
	public static int[] getS2(int index) 
	{
		// The index is not checked, so an out-of-range value throws
		// ArrayIndexOutOfBoundsException. The stored row itself is returned, so a caller's writes
		// affect later calls.
		return KeyIntTables.tableGrid[index];
	}
	
	/**
	 * Returns the secondary key string array.
	 */
	public static String[] getK2() {
		// Returns the field's own array, not a copy; a caller that writes into it changes what
		// later callers see.
		return SecondaryKeyStrings.k2Values;
	}

	/**
	 * Returns an entry of the key string array.
	 */
	public static String getN(int index)
    {
        // No bounds check: an index outside the array throws ArrayIndexOutOfBoundsException.
        return KeyStrings.value[index];
    }
	/**
	 * Reads KeyStrings.value shifted by 26, so getNS(0) returns the same string as getN(26).
	 */
	public static String getNS(int index)
    {
        return getN(index + 26);
    }

	/**
	 * Returns an entry of the second secondary string array.
	 */
	public static String getP2(int index)
    {
        // Unchecked index into p2Values, the same as getN.
        return SecondaryKeyStrings.p2Values[index];
    }
	
	/**
	 * Writes a non-negative int as one to four bytes, seven value bits per byte, most significant
	 * group first, with 0x80 set on each byte but the last. Values up to 0x7F take one byte, up to
	 * 0x3FFF two, up to 0x1FFFFF three; larger values take four, and only bits 0 to 27 are kept.
	 * Negative values match no branch and write nothing, and exceptions from the stream are caught
	 * and ignored.
	 */
	public static void serializeInt(DataOutputStream ds, int intVal)
	{
		try
		{
			if (intVal == 0)
				ds.write(0x00);
			else if (intVal > 0)
			{
				if (intVal > 0x1FFFFF)
				{
					// Shifting left by 3 puts bits 21 to 27 in the top byte beside the 0x80000000
					// flag. Each later right shift by one brings the next seven-bit group into
					// place, so 0x200000 writes 0x81 0x80 0x80 0x00.
					int v = intVal;
					v <<= 3;
					v |= 0x80000000;
					ds.write((v >> 24) & 0xff);
					v >>= 1;
					v |= 0x800000;
					ds.write((v >> 16) & 0xff);
					v >>= 1;
					v |= 0x8000;
					ds.write((v >> 8) & 0xff);
					v >>= 1;
					v &= 0x7F;
					ds.write(v & 0xff);
				}
				else if (intVal > 0x3FFF)
				{
					// Same scheme shifted by 2 for three bytes: 0x4000 writes 0x81 0x80 0x00.
					int v = intVal;
					v <<= 2;
					v |= 0x800000;
					ds.write((v >> 16) & 0xff);
					v >>= 1;
					v |= 0x8000;
					ds.write((v >> 8) & 0xff);
					v >>= 1;
					v &= 0x7F;
					ds.write(v & 0xff);
				}
				else if (intVal > 0x7F)
				{
					// Two-byte case: 300 becomes 0x82 0x2C, and 2 × 128 + 44 = 300.
					int v = intVal;
					v <<= 1;
					v |= 0x8000;
					ds.write((v >> 8) & 0xff);
					v >>= 1;
					v &= 0x7F;
					ds.write(v & 0xff);
				}
				else
					ds.write(intVal & 0x7f);
			}
		}
		catch (Exception e)
		{
		}
	}
}
