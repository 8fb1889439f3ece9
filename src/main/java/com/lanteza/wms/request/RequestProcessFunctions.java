/*
 * Dispatches a batch of messages one at a time and catches each failure, so the rest of the batch
 * still runs. A command needs a string name first. Connect and call results skip the application
 * check. Other names go to module functions, then to components, then to the stream given by the
 * message's source id. Shared object bodies are parsed here into events, and each event goes to
 * the shared object actions with the object's name and persistence.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMF3Utils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the messages read from a client, by RTMP message type: commands (20 AMF0, 17 AMF3) go to
 * connect, to the waiting call results or to the application's module functions; data messages
 * (18, 15) go to the stream's callbacks; shared object messages (19 AMF0, 16 AMF3) to the shared
 * object actions.
 */
public class RequestProcessFunctions
{
	/**
	 * Event types are read from the first byte of each shared object event; other types are
	 * skipped.
	 */
	public static final int SO_USE = 1;
	public static final int SO_RELEASE = 2;
	public static final int SO_REQUEST_CHANGE = 3;
	public static final int SO_SEND_MESSAGE = 6;
	public static final int SO_REQUEST_REMOVE = 10;

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iter = functions.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = (RequestFunction)iter.next();
			// Messages still missing body bytes are skipped, not removed.
			if (function.isPartial())
				continue;

			try
			{
				switch (function.getType())
				{
					case 20:
					case 17:
						processCommand(vhost, client, function);
						break;
					case 18:
					case 15:
						processData(client, function);
						break;
					case 19:
					case 16:
						processSharedObject(client, function);
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// An empty body, or one whose first value is not a string, is ignored.
		if (params == null || params.size() <= 0 || params.getType(0) != AMFData.DATA_TYPE_STRING)
			return;

		String name = params.getString(0);
		// Connect and call results are dispatched even when the client has no application instance
		// yet.
		if (name.equals("connect"))
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		if (name.equals("_result") || name.equals("_error"))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions: call before connect[" + client.getClientId() + "]: " + name);
			return;
		}

		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
		// The onCall hook sees every call that reaches this point, whatever the dispatch then
		// finds.
		if (moduleFunctions.isOnCall())
			moduleFunctions.onCall(name, client, function, params);

		// A method is tried on module functions first, then on components. Only when neither takes
		// it does a source id above zero route it to that stream's callback.
		if (!moduleFunctions.invoke(name, client, function, params) && !moduleFunctions.invokeComponent(name, client, function, params))
		{
			IMediaStream stream = function.getSrc() > 0 ? appInstance.getStreams().getStream(client, function.getSrc()) : null;
			if (stream != null)
				stream.handleCallback(function);
			else
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions: method not found[" + client.getClientId() + "]: " + name);
		}
	}

	private static void processData(Client client, RequestFunction function)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Data messages need both an application instance and a source id above zero; otherwise
		// they are dropped silently.
		if (appInstance == null || function.getSrc() <= 0)
			return;
		IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
		if (stream != null)
			stream.handleCallback(function);
	}

	private static String readString(ByteBuffer buff)
	{
		// A 16-bit unsigned length comes first, then that many UTF-8 bytes: length bytes 0x00 0x05
		// read a 5-byte name.
		byte[] b = new byte[buff.getShort() & 0xFFFF];
		buff.get(b);
		return AMF3Utils.toUTF8String(b);
	}

	/**
	 * Shared object message: name, version, flags, then events (type, length, data).
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		if (client.getAppInstance() == null)
			return;

		byte[] data = function.getData();
		ByteBuffer buff = ByteBuffer.wrap(data);
		// An AMF3 shared object body may start with a zero byte, which is skipped.
		if (function.getType() == 16 && data.length > 0 && data[0] == 0)
			buff.get();

		String soName = readString(buff);
		buff.getInt(); // version
		// Bit 0x02 of the flags word marks the object persistent; the next four bytes are read and
		// dropped.
		boolean persistent = (buff.getInt() & 0x02) != 0;
		buff.getInt();

		// Five bytes are the event type plus its 4-byte length.
		while (buff.remaining() >= 5)
		{
			int eventType = buff.get() & 0xFF;
			int len = buff.getInt();
			// The event view is capped at len, and buff always skips len bytes whatever the
			// handler reads, so a short read in one event never misaligns the next.
			ByteBuffer event = buff.slice();
			event.limit(len);
			buff.position(buff.position() + len);

			// Each event gets a fresh deserialize context.
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
			switch (eventType)
			{
				case SO_USE:
					SharedObjectActions.connect(client, soName, persistent, context);
					break;
				case SO_RELEASE:
					SharedObjectActions.disconnect(client, soName, persistent, context);
					break;
				case SO_REQUEST_CHANGE:
				{
					String slotName = readString(event);
					// After the slot name, the rest of the event is the value, passed on as raw
					// bytes.
					byte[] value = new byte[event.remaining()];
					event.get(value);
					SharedObjectActions.setValue(client, soName, persistent, slotName, value, context);
					break;
				}
				case SO_SEND_MESSAGE:
				{
					// The handler name comes first; the remaining arguments are passed on
					// unparsed.
					AMFData handler = AMFData.deserializeInnerObject(event, context);
					byte[] value = new byte[event.remaining()];
					event.get(value);
					SharedObjectActions.send(client, soName, persistent, handler == null ? null : handler.toString(), value, context);
					break;
				}
				case SO_REQUEST_REMOVE:
					SharedObjectActions.delete(client, soName, persistent, readString(event), context);
					break;
				default:
					break;
			}
		}
	}
}
