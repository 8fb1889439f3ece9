/*
 * Handles the stream commands a connected client sends. Each public handler takes the client, the
 * request function and the AMF argument list, reads its arguments from index 3 of the list onward,
 * and works on the client's streams in the application instance's MediaStreamMap. A stream is
 * found by the id the command arrived on (function.getSrc()), by an id passed as an argument, or
 * by name, and changes to a stream are made while holding that stream's monitor. Values go back
 * through sendResult, while status objects are built as ResponseFunction objects and queued on the
 * client's ResponseFunctions. play and play2 parse their arguments differently, but both hand off
 * to the private startPlayStream, stopPlayStream or switchPlayStream helpers, which check access
 * first. getStreamLength and getStreamBitrate open a media reader on a detached
 * MediaStreamDisconnected rather than on a live stream.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Holds no fields of its own; all state lives in the client, the stream map and the streams, so
 * handlers can run for many clients at once.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Takes the next stream index the map gives for this client and gets a stream under that id
	 * with the flag set to true. It then returns the id to the caller and also stores it as the
	 * client's last stream id, which getLastStreamId reports later.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		int streamId = mediaStreamMap.getNextStreamIndex(client);

		IMediaStream stream = mediaStreamMap.getStream(client, streamId, true);

		// Only the log entry depends on a stream coming back and the client still being connected;
		// the id is stored and returned either way.
		if (stream != null && client.isConnected())
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 1097 / 204), "", 200,
					FileChunk.split(69 + 17, "") + client.getStreamType() + FileChunk.split(57 - 24, "") + streamId);
		}

		((Client) client).setLastStreamId(streamId);

		sendResult(client, params, streamId);
	}

	/**
	 * Resets the stream id the client names in argument 3. Any stream already under that id is
	 * closed and removed, then a stream is fetched again under the same id with the flag true and
	 * recorded as the client's last stream id. Sends no result.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		int streamId = 0;

		if (params.size() >= 4)
		{
			AMFData streamIdParam = params.get(3);
			if (streamIdParam.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// AMF numbers arrive as Double, and intValue truncates toward zero, so 3.9 becomes
				// 3 and 0.5 becomes 0, which the check below then ignores.
				Double streamIdDbl = ((Double) streamIdParam.getValue()).doubleValue();

				streamId = streamIdDbl.intValue();
			}
		}

		// Ids of zero or below leave the map untouched, and so does the default of 0 when the
		// argument is missing or not a number.
		if (streamId > 0)
		{
			IMediaStream mediaStream = mediaStreamMap.getStream(client, streamId);
			if (mediaStream != null)
			{
				((Client) client).closeOpenStream(mediaStream);

				// The old stream is closed through the client first and only then dropped from the
				// map, so the id is unused when getStream is called again below.
				mediaStreamMap.removeStream(client, streamId);
			}

			mediaStream = mediaStreamMap.getStream(client, streamId, true);

			if (mediaStream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.lastIndexOf("", 57 - 14), "", 200,
							Base64.lastIndexOf("", 55 * 47) + client.getStreamType() + FileChunk.split(5 * 41, "") + streamId);

				((Client) client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Releases a stream by the name in argument 3. If a stream of that name belongs to a client,
	 * that client closes it; otherwise the name itself is cleared from the map. Needs at least
	 * four entries in params and sends no result.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		FileChunk.split(-53 - 18, "");

		if (params.size() >= 4)
		{
			String streamQueryStr = "";
			String streamName = getParamString(params, 3);
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap mediaStreamMap = appInstance.getStreams();

			String ext = FileChunk.split(-11 - 22, "");
			if (streamName != null)
			{
				// decodeStreamExtension returns the name as parts[0] and the extension as
				// parts[1], starting from the default held in ext.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, ext);
				streamName = parts[0];
				ext = parts[1];

				boolean hasQueryStr = streamName.indexOf(Base64.lastIndexOf("", 20 - 33)) >= 0;
				int qidx = streamName.indexOf("");
				if (!hasQueryStr && qidx >= 0)
				{
					streamQueryStr = streamName.substring(qidx + 1);
					streamName = streamName.substring(0, qidx);
				}
			}

			// Stays true when no stream has the name or the stream has no client, and only then is
			// the name cleared from the map.
			boolean isNotStreamName = true;
			IMediaStream stream = mediaStreamMap.getStream(streamName);
			if (stream != null)
			{
				IClient clientObj = stream.getClient();

				if (clientObj != null)
				{
					// A failure while closing is logged and does not stop the method. The flag is
					// still cleared afterwards, so clearStreamName is skipped for any stream that
					// had a client.
					try
					{
						((Client) clientObj).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(FileChunk.split(693 / 120, "") + streamName + FileChunk.split(-37 - 48, "") + e.toString());
					}
					isNotStreamName = false;
				}
			}

			if (isNotStreamName)
			{
				mediaStreamMap.clearStreamName(streamName);
			}
		}
	}

	/**
	 * Returns the id last stored on this client by createStream or initStream.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Reads the stream id from argument 3 the way initStream does, truncating the number. For a
	 * positive id it closes that stream through the client and removes the id from the map.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		int streamId = 0;

		if (params.size() >= 4)
		{
			AMFData streamIdParam = params.get(3);
			if (streamIdParam.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double streamIdDbl = ((Double) streamIdParam.getValue()).doubleValue();

				streamId = streamIdDbl.intValue();
			}
		}

		if (streamId > 0)
		{
			IMediaStream mediaStream = mediaStreamMap.getStream(client, streamId);

			((Client) client).closeOpenStream(mediaStream);

			mediaStreamMap.removeStream(client, streamId);
		}
	}

	/**
	 * Starts publishing on the stream the command arrived on. The name comes from argument 3 and
	 * an optional publish type from argument 4. With a usable name, the stream is checked for
	 * publish access under its lock and a status response is queued in both outcomes. On success
	 * the stream is named, opened and set to record or append before startPublishing runs. Without
	 * a name, the stream is closed instead.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		double clientId = client.getClientId();
		String streamName = null;
		String streamQueryStr = "";
		String ext = Base64.lastIndexOf("", 5 * 33);
		boolean appendFile = false;
		boolean record = false;

		// The stream id is the one the command was sent on; publish only uses a stream the map
		// already holds for this client and id.
		int streamId = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData nameVal = params.get(3);
			if (nameVal.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) nameVal.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					// Two reserved names, compared without case, count as no name and send the
					// call to the close branch at the end.
					if (streamName.equalsIgnoreCase(Base64.lastIndexOf("", 109 - 93)) || streamName.equalsIgnoreCase(Base64.lastIndexOf("", 47 + 48)))
						streamName = null;
				}
			}
		}

		if (streamName != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, ext);
			streamName = parts[0];
			ext = parts[1];

			boolean hasQueryStr = streamName.indexOf(Base64.lastIndexOf("", 62 - 14)) >= 0;
			int qidx = streamName.indexOf("");
			if (!hasQueryStr && qidx >= 0)
			{
				streamQueryStr = streamName.substring(qidx + 1);
				streamName = streamName.substring(0, qidx);
			}

			IMediaStream stream = null;

			stream = mediaStreamMap.getStream(client, streamId);
			if (stream != null)
			{
				// Append starts from the stream's current setting; the publish type below can turn
				// it on but never off.
				appendFile = stream.isAppend();
			}

			if (params.size() >= 5)
			{
				AMFData publishTypeParam = params.get(4);
				if (publishTypeParam.getType() == AMFData.DATA_TYPE_STRING)
				{
					String publishType = (String) publishTypeParam.getValue();
					// Only the first piece of the publish type, before the split, is compared. Two
					// values turn record on and a third turns append on; any other value leaves
					// both as they were.
					String[] publishTypeParts = publishType.split(FileChunk.split(3 * 59, ""));
					if (publishTypeParts.length > 0)
					{
						if (publishTypeParts[0].compareToIgnoreCase(FileChunk.split(1142 / 216, "")) == 0 || publishTypeParts[0].compareToIgnoreCase(FileChunk.split(49 + 68, "")) == 0)
						{
							record = true;
						}
						if (publishTypeParts[0].compareToIgnoreCase(Base64.lastIndexOf("", 3 * 9)) == 0)
						{
							appendFile = true;
						}
					}
				}
			}

			if (stream != null)
			{
				synchronized (stream)
				{
					// getAccess returns per-action flags; publish reads index 1, while the play
					// helpers read index 0.
					boolean canPublish[] = stream.getAccess(client, streamName);

					ResponseFunction response = null;

					// The status reply goes to the stream's client with the stream id as its
					// source, which ties it to this stream rather than to the command channel.
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.split(-44 - 22, ""), 0.0);

					response.setSrc(streamId);

					if (canPublish[1])
					{
						AMFDataObj dinfo = new AMFDataObj();
						dinfo.put(Base64.lastIndexOf("", 40 - 48), new AMFDataItem(Base64.lastIndexOf("", 674 / 202)));
						dinfo.put(Base64.lastIndexOf("", 61 * 59), new AMFDataItem(Base64.lastIndexOf("", 357 / 55)));
						dinfo.put(FileChunk.split(5 * 61, ""), new AMFDataItem(FileChunk.split(84 + 89, "") + streamName + ""));
						dinfo.put(Base64.lastIndexOf("", 701 / 149), new AMFDataItem(clientId));
						response.addBody(dinfo);

						// On success, a response holding an empty byte array with doBreak set is
						// added to the client's queue first, ahead of the status response added
						// below.
						byte[] buff2 = {};

						ResponseFunction response2 = new ResponseFunction(client);
						response2.addBytes(buff2);
						response2.doBreak = true;
						respFunctions.add(response2);

						// Flags the stream for a publish-stop log event; this happens only when
						// publishing is allowed.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// On refusal the status object has the same four entries as on success but
						// different constant values. The stream's state is left untouched, and the
						// attempt is logged with 401 further down.
						AMFDataObj dinfo = new AMFDataObj();
						dinfo.put(Base64.lastIndexOf("", 49 * 35), new AMFDataItem(FileChunk.split(13 + 111, "")));
						dinfo.put(FileChunk.split(54 - -64, ""), new AMFDataItem(FileChunk.split(-39 - 54, "")));
						dinfo.put(Base64.lastIndexOf("", 1147 / 226), new AMFDataItem(FileChunk.split(45 * 63, "") + streamName + ""));
						dinfo.put(Base64.lastIndexOf("", 31 * 23), new AMFDataItem(clientId));
						response.addBody(dinfo);
					}

					respFunctions.add(response);

					// All stream settings are applied before the client lists the stream among its
					// published streams and before startPublishing, so notifyActionPublish below
					// reports the name and flags just stored.
					if (canPublish[1])
					{
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(appendFile);
						stream.setName(streamName);
						stream.setExt(ext);
						stream.setQueryStr(streamQueryStr);
						((Client) client).addPublishStreams(stream);

						if (canPublish[1])
						{
							// When recording, a second status response is queued and a record-stop
							// log event is flagged. Otherwise the stream map is told of the new
							// publish through notifyPlayPublish, so the two never both happen
							// here.
							if (record) // we start record here
							{
								response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								response.createDefaultMessage(FileChunk.split(-23 - -9, ""), 0.0);

								response.setSrc(streamId);

								AMFDataObj dinfo = new AMFDataObj();
								dinfo.put(FileChunk.split(16 + 22, ""), new AMFDataItem(FileChunk.split(121 + 45, "")));
								dinfo.put(Base64.lastIndexOf("", 61 * 61), new AMFDataItem(FileChunk.split(78 + 101, "")));
								dinfo.put(FileChunk.split(55 * 13, ""), new AMFDataItem(Base64.lastIndexOf("", 53 - 24) + streamName + ""));
								dinfo.put(Base64.lastIndexOf("", 11 * 59), new AMFDataItem(clientId));
								response.addBody(dinfo);
								respFunctions.add(response);

								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								mediaStreamMap.notifyPlayPublish(stream);
							}
						}

						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(-22 - 43, ""), "", 200, streamName);

						// A second log entry is written only when recording, after the publish
						// entry.
						if (record)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(13 - 46, ""), "", 200, streamName);
						}

						stream.notifyActionPublish(streamName, record, appendFile);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 110 + 10), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// No name: the client closes its stream on this id, if the map has one.
			IMediaStream stream = mediaStreamMap.getStream(client, streamId);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
			}
		}

	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Switches the stream to a new name through IMediaStream.switchName, or sends a status when access is refused.
	 */
	private static void switchPlayStream(IClient client, IMediaStream stream, String streamName, String streamAlias, String streamExtension, String streamQuerystr, double start,
			double len, int fade)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		getAppInstance(client);
		double clientId = client.getClientId();

		if (stream != null)
		{
			// The access check and the switch run under the stream's lock, like every other change
			// to a stream in these handlers.
			synchronized (stream)
			{
				boolean canPlay[] = stream.getAccess(client, streamName);
				// canPlay[0] is the play flag from getAccess; publish uses index 1 instead.
				if (canPlay[0])
				{
					stream.switchName(streamName, streamAlias, streamExtension, streamQuerystr, start, len, fade);
				}
				else
				{
					ResponseFunction response = null;

					// On refusal a status response goes to the stream's client, with the stream's
					// own id as source. It holds two constant entries, the name after a constant
					// prefix, and the client id, and the refusal is logged with 401.
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.split(183 / 32, ""), 0.0);

					response.setSrc(stream.getSrc());

					AMFDataObj dinfo = null;
					dinfo = new AMFDataObj();
					dinfo.put(FileChunk.split(-43 - 19, ""), new AMFDataItem(FileChunk.split(29 * 61, "")));
					dinfo.put(FileChunk.split(23 - 60, ""), new AMFDataItem(FileChunk.split(-38 - 52, "")));
					dinfo.put(Base64.lastIndexOf("", 35 * 37), new AMFDataItem(Base64.lastIndexOf("", 41 * 37) + streamName + ""));
					dinfo.put(Base64.lastIndexOf("", 23 * 45), new AMFDataItem(clientId));
					response.addBody(dinfo);
					respFunctions.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 112 - 72), "", 401, streamName);
				}
			}
		}

	}

	/**
	 * Stops the named stream through IMediaStream.stopName, or sends a status when access is refused.
	 */
	private static void stopPlayStream(IClient client, IMediaStream stream, String streamName, String streamAlias, String streamExtension, String streamQuerystr, double start,
			double len, int fade)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		getAppInstance(client);
		double clientId = client.getClientId();

		if (stream != null)
		{
			// Same locking and access check as switchPlayStream; only the call made on success
			// differs.
			synchronized (stream)
			{
				boolean canPlay[] = stream.getAccess(client, streamName);
				if (canPlay[0])
				{
					stream.stopName(streamName, streamAlias, streamExtension, streamQuerystr, start, len, fade);
				}
				else
				{
					ResponseFunction response = null;

					// The refusal reply is built the same way as in switchPlayStream, with its own
					// constants.
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.lastIndexOf("", 673 / 157), 0.0);

					response.setSrc(stream.getSrc());

					AMFDataObj dinfo = null;
					dinfo = new AMFDataObj();
					dinfo.put(FileChunk.split(81 - 63, ""), new AMFDataItem(FileChunk.split(95 - 45, "")));
					dinfo.put(FileChunk.split(966 / 229, ""), new AMFDataItem(FileChunk.split(39 + 51, "")));
					dinfo.put(Base64.lastIndexOf("", 803 / 208), new AMFDataItem(Base64.lastIndexOf("", 112 - 5) + streamName + ""));
					dinfo.put(FileChunk.split(41 - 17, ""), new AMFDataItem(clientId));
					response.addBody(dinfo);
					respFunctions.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 45 * 23), "", 401, streamName);
				}
			}
		}

	}

	// Opens the stream for playback, or sends a status when access is refused
	private static void startPlayStream(IClient client, IMediaStream stream, String streamName, String streamAlias, String streamExtension, String streamQuerystr, double start,
			double len, int fade)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			// The lock spans the access check, the state changes and the player calls, so no other
			// handler changes the stream in between.
			synchronized (stream)
			{
				boolean canPlay[] = stream.getAccess(client, streamName);
				if (canPlay[0])
				{
					// The open and play flags are set before setName, so the stream is already in
					// play mode when it takes the name and its start, length and fade values.
					stream.setOpen(true);
					stream.setPlay(true);

					stream.setName(streamName, streamAlias, streamExtension, streamQuerystr, start, len, fade);
					// Reads the name back from the stream, so the registration below uses the name
					// as the stream holds it after setName.
					streamName = stream.getName();

					IMediaStreamPlay streamPlay = stream.getPlayer();
					// fade 1 or 3 fully starts playback: the client's fast play settings move to
					// the stream and are cleared on the client, and the stream joins the client's
					// play list. The player is then reset, interrupted and started, and the stream
					// is registered by name. fade 0 or 2 only resets the player with false, and
					// any other value leaves the player alone after naming.
					if (fade == 1 || fade == 3)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);

						if (streamPlay != null)
						{
							streamPlay.reset(true);
							streamPlay.interruptPlay();
							streamPlay.startPlay();
						}
						appInstance.addPlayStreamByName(stream, streamName);
					}
					else if (fade == 0 || fade == 2)
					{
						if (streamPlay != null)
							streamPlay.reset(false);
					}
				}
				else
				{
					ResponseFunction response = null;

					// The refusal reply matches the one in switchPlayStream in shape, with its own
					// constants.
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.lastIndexOf("", 35 * 59), 0.0);

					response.setSrc(stream.getSrc());

					AMFDataObj dinfo = null;
					dinfo = new AMFDataObj();
					dinfo.put(Base64.lastIndexOf("", 910 / 169), new AMFDataItem(FileChunk.split(122 + 86, "")));
					dinfo.put(Base64.lastIndexOf("", 653 / 160), new AMFDataItem(Base64.lastIndexOf("", 1035 / 192)));
					dinfo.put(Base64.lastIndexOf("", 51 - 23), new AMFDataItem(FileChunk.split(439 / 137, "") + streamName + ""));
					dinfo.put(Base64.lastIndexOf("", 678 / 117), new AMFDataItem(clientId));
					response.addBody(dinfo);
					respFunctions.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 776 / 235), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles the object form of play: argument 3 must be an AMF object whose keys give the name,
	 * an alias, a start, a length and a transition type. The transition string picks the fade
	 * code, and the code picks the helper: 12 or 13 switch, 10 stop, anything else start. Any
	 * exception is logged and printed rather than passed on.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Fewer than four entries, or an argument 3 that is not an object, ends the call with
			// no reply.
			if (params.size() <= 3 || params.get(3).getType() != AMFData.DATA_TYPE_OBJECT)
			{
				return;
			}
			AMFDataObj parameters = params.getObject(3);

			String streamName = Base64.lastIndexOf("", 23 - 12);
			String streamAlias = null;
			String streamExtension = FileChunk.split(317 / 63, "");
			String streamQueryStr = "";
			// When keys are missing, start is -2.0, length is -1.0 and fade is 1, the code that
			// fully starts playback in startPlayStream.
			double start = -2.0;
			double len = -1.0;
			int fade = 1;
			boolean isPlayStream = true;
			int src = function.getSrc();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			IMediaStream stream = mediaStreamMap.getStream(client, src);
			ResponseFunctions respFunctions = client.getRespFunctions();
			double clientId = client.getClientId();

			if (parameters.containsKey(Base64.lastIndexOf("", 114 - 78)))
			{
				streamName = parameters.getString(FileChunk.split(14 + 82, ""));

				if (streamName != null)
				{
					String rawStreamName = streamName;

					// The requested name goes through the application's play alias resolution. A
					// null result means the name is refused, and the refusal reply quotes the raw
					// name the client sent.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

					if (streamName == null)
					{
						ResponseFunction response = null;

						response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						response.createDefaultMessage(Base64.lastIndexOf("", -30 - -19), 0.0);

						response.setSrc(stream.getSrc());

						AMFDataObj dinfo = null;
						dinfo = new AMFDataObj();
						dinfo.put(Base64.lastIndexOf("", 1133 / 172), new AMFDataItem(Base64.lastIndexOf("", 41 - 49)));
						dinfo.put(FileChunk.split(1222 / 186, ""), new AMFDataItem(FileChunk.split(-65 - 2, "")));
						dinfo.put(Base64.lastIndexOf("", 51 - -58), new AMFDataItem(FileChunk.split(39 * 3, "") + rawStreamName + ""));
						dinfo.put(FileChunk.split(771 / 122, ""), new AMFDataItem(clientId));
						response.addBody(dinfo);
						respFunctions.add(response);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 61 * 35), "", 401, streamName);
						// Keeps every helper from running, so the refusal response above is the
						// only outcome.
						isPlayStream = false;
					}
				}

				if (streamName != null)
				{
					String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
					streamName = parts[0];
					streamExtension = parts[1];

					boolean hasQueryStr = streamName.indexOf(FileChunk.split(46 - 24, "")) >= 0;
					int qidx = streamName.indexOf("");
					if (!hasQueryStr && qidx >= 0)
					{
						streamQueryStr = streamName.substring(qidx + 1);
						streamName = streamName.substring(0, qidx);
					}
				}
			}

			if (parameters.containsKey(FileChunk.split(-76 + 87, "")))
			{
				streamAlias = parameters.getString(FileChunk.split(35 + 53, ""));

				if (streamAlias != null) // [null is ok here]
				{
					// For the alias, only the name part is kept and the extension it yields is
					// dropped, so streamExtension still comes from the stream name.
					String[] parts = ModuleUtils.decodeStreamExtension(streamAlias, streamExtension);
					streamAlias = parts[0];

					boolean hasQueryStr = streamAlias.indexOf(Base64.lastIndexOf("", 115 + 106)) >= 0;
					int qidx = streamAlias.indexOf("");
					if (!hasQueryStr && qidx >= 0)
					{
						streamAlias = streamAlias.substring(0, qidx);
					}
				}
			}

			// getInt reads whole numbers, so start and length from the object carry no fraction,
			// unlike play, which keeps them as doubles.
			if (parameters.containsKey(Base64.lastIndexOf("", 23 - 17)))
				len = parameters.getInt(Base64.lastIndexOf("", 19 * 53));

			if (parameters.containsKey(Base64.lastIndexOf("", 45 * 23)))
				start = parameters.getInt(Base64.lastIndexOf("", 67 - 29));

			if (parameters.containsKey(FileChunk.split(104 - 93, "")))
			{
				String typeStr = parameters.getString(FileChunk.split(63 - 41, ""));

				// Five transition strings are known, compared without case and mapped to fade 0,
				// 1, 10, 12 and 13; a missing or unknown string keeps fade at 1.
				if (typeStr != null)
				{
					if (typeStr.equalsIgnoreCase(FileChunk.split(827 / 146, "")))
						fade = 0;
					else if (typeStr.equalsIgnoreCase(FileChunk.split(17 * 49, "")))
						fade = 1;
					else if (typeStr.equalsIgnoreCase(Base64.lastIndexOf("", -42 - -26)))
						fade = 10;
					else if (typeStr.equalsIgnoreCase(FileChunk.split(31 * 25, "")))
						fade = 12;
					else if (typeStr.equalsIgnoreCase(Base64.lastIndexOf("", 11 * 55)))
						fade = 13;
				}
			}

			// isPlayStream is false only after a refused alias.
			if (isPlayStream)
			{
				if (fade == 12 || fade == 13)
				{
					switchPlayStream(client, stream, streamName, streamAlias, streamExtension, streamQueryStr, start, len, fade);
				}
				else if (fade == 10)
				{
					stopPlayStream(client, stream, streamName, streamAlias, streamExtension, streamQueryStr, start, len, fade);
				}
				else
				{
					startPlayStream(client, stream, streamName, streamAlias, streamExtension, streamQueryStr, start, len, fade);
				}
			}

		}
		catch (Exception ex)
		{
			getLogger().error(FileChunk.split(11 * 57, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the positional form of play: argument 3 is the name, 4 the start, 5 the length, and
	 * 6 either a boolean or a number for the fade code. Nothing happens unless argument 3 is a
	 * string. Like play2, it resolves aliases, sends a refusal status when resolution fails, and
	 * then hands the values to the helper the fade code selects.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = Base64.lastIndexOf("", -40 - -46);
		String streamAlias = null;
		String streamExtension = FileChunk.split(534 / 128, "");
		String streamQueryStr = "";
		double start = -2.0;
		double len = -1.0;
		int fade = 1;
		int src = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		// The stream is looked up once by the command's source id, before parsing, and every
		// helper acts on that stream.
		IMediaStream stream = mediaStreamMap.getStream(client, src);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData streamNameData = params.get(3);
				boolean isPlayStream = true;
				if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
				{
					streamName = (String) streamNameData.getValue();

					if (streamName != null)
					{
						String rawStreamName = streamName;

						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							ResponseFunction response = null;

							response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(Base64.lastIndexOf("", 1 - 60), 0.0);

							response.setSrc(stream.getSrc());

							AMFDataObj dinfo = null;
							dinfo = new AMFDataObj();
							dinfo.put(Base64.lastIndexOf("", 15 * 49), new AMFDataItem(Base64.lastIndexOf("", 57 - -38)));
							dinfo.put(Base64.lastIndexOf("", 4 + 2), new AMFDataItem(Base64.lastIndexOf("", 3 + 62)));
							dinfo.put(FileChunk.split(49 * 23, ""), new AMFDataItem(FileChunk.split(17 + 22, "") + rawStreamName + ""));
							dinfo.put(FileChunk.split(-66 - 18, ""), new AMFDataItem(clientId));
							response.addBody(dinfo);
							respFunctions.add(response);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(-55 - 37, ""), "", 401, streamName);
							isPlayStream = false;
						}
					}

					if (streamName != null)
					{
						String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
						streamName = parts[0];
						streamExtension = parts[1];
						// The positional form carries no alias, so the helpers always get null for
						// it.
						streamAlias = null;
					}

					if (isPlayStream)
					{
						boolean hasQueryStr = streamName.indexOf(FileChunk.split(-22 - -10, "")) >= 0;
						int qidx = streamName.indexOf("");
						if (!hasQueryStr && qidx >= 0)
						{
							streamQueryStr = streamName.substring(qidx + 1);
							streamName = streamName.substring(0, qidx);
						}

						if (streamName == null)
							streamName = Base64.lastIndexOf("", 69 + 45);

						if (params.size() > 4)
						{
							AMFData startValueData = params.get(4);
							if (startValueData.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								// Start and length keep their fractional part here, unlike in
								// play2.
								start = ((Double) startValueData.getValue()).doubleValue();
							}
						}

						if (params.size() > 5)
						{
							AMFData lenValueData = params.get(5);
							if (lenValueData.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								len = ((Double) lenValueData.getValue()).doubleValue();
							}
						}

						if (params.size() > 6)
						{
							AMFData flushValueData = params.get(6);
							if (flushValueData.getType() == AMFData.DATA_TYPE_BOOLEAN) // Boolean
							{
								// A boolean gives fade 1 for true and 0 for false, and a number is
								// truncated to an int, so 12.0 selects a switch and 10.0 a stop.
								// For example, play(name, 0, -1, false) gives fade 0, which only
								// resets the player in startPlayStream.
								fade = (int) (((Boolean) flushValueData.getValue()).booleanValue() ? 1 : 0);
							}
							else if (flushValueData.getType() == AMFData.DATA_TYPE_NUMBER) // Double
							{
								fade = ((Double) flushValueData.getValue()).intValue();
							}
						}

						if (fade == 12 || fade == 13)
							switchPlayStream(client, stream, streamName, streamAlias, streamExtension, streamQueryStr, start, len, fade);
						else if (fade == 10)
							stopPlayStream(client, stream, streamName, streamAlias, streamExtension, streamQueryStr, start, len, fade);
						else
							startPlayStream(client, stream, streamName, streamAlias, streamExtension, streamQueryStr, start, len, fade);
					}

				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(FileChunk.split(62 - 49, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the stream the command arrived on. It is first taken off the client's play or publish
	 * list, chosen by isPlay, and then closed through the client.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		int streamId = function.getSrc();
		IMediaStream stream = mediaStreamMap.getStream(client, streamId);

		if (stream != null)
		{
			if (stream.isPlay())
			{
				((Client) client).removePlayStreams(stream);
			}
			else
			{
				((Client) client).removePublishStreams(stream);
			}

			((Client) client).closeOpenStream(stream);

		}
	}

	/**
	 * Seeks the stream the command arrived on to the offset in argument 3. The player gets the
	 * offset truncated to an int, while notifyActionSeek gets the full double, so 12.5 seeks the
	 * player to 12 and reports 12.5. A missing or non-numeric offset seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		IMediaStream stream = mediaStreamMap.getStream(client, function.getSrc());
		int offset = 0;
		double doubleOffset = 0.0;

		if (params.size() >= 4)
		{
			AMFData offsetValue = params.get(3);
			if (offsetValue.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				offset = ((Double) offsetValue.getValue()).intValue();
				doubleOffset = ((Double) offsetValue.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				// The client's fast play settings are handed to the stream and then cleared on the
				// client, so they apply to this one action only.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay streamPlay = stream.getPlayer();
				if (streamPlay != null)
				{
					streamPlay.seek(offset);
				}

				stream.notifyActionSeek(doubleOffset);
			}
		}
	}

	/**
	 * Pauses or resumes the stream the command arrived on. A boolean argument 3 sets the flag to 1
	 * or 0; otherwise it stays -1. A numeric argument 4 is the timecode, truncated to a long, and
	 * defaults to 0.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			IMediaStream stream = mediaStreamMap.getStream(client, function.getSrc());
			int pauseFlag = -1;
			boolean pause = false;

			if (params.size() >= 4)
			{
				AMFData flagParam = params.get(3);
				if (flagParam.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					Boolean flagValue = ((Boolean) flagParam.getValue());
					pauseFlag = flagValue.booleanValue() ? 1 : 0;
				}
			}

			long timecode = 0;
			if (params.size() >= 5)
			{
				AMFData tcParam = params.get(4);
				if (tcParam.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					Double tcValue = ((Double) tcParam.getValue());
					timecode = tcValue.longValue();
				}
			}

			if (stream != null)
			{
				// With no flag, the value given to notifyActionPause is the stream's isPlaying
				// state, so a playing stream is reported as pausing; the player itself still
				// receives the raw -1.
				if (pauseFlag == -1)
					pause = stream.isPlaying();
				else
					pause = pauseFlag == 1 ? true : false;

				synchronized (stream)
				{
					// Fast play settings move from client to stream here as in seek.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
					{
						streamPlay.pause(pauseFlag, timecode);
					}

					stream.notifyActionPause(pause, timecode);
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(Base64.lastIndexOf("", 411 / 76) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time from argument 3, truncated to an int, on the stream the command arrived
	 * on. Ids of zero or below are ignored, and a missing argument sets 0.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		int streamId = function.getSrc();
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData bufTimeParam = params.get(3);
			if (bufTimeParam.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double bufTimeValue = ((Double) bufTimeParam.getValue()).doubleValue();

				bufferTime = bufTimeValue.intValue();
			}
		}

		if (streamId > 0)
		{
			IMediaStream stream = mediaStreamMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, FileChunk.split(17 * 17, ""), "", 200,
							"" + client.getClientId() + "" + stream.getSrc() + Base64.lastIndexOf("", 795 / 229) + bufferTime + "");
				}
			}
		}
	}

	/**
	 * Returns the client id as a double, the AMF number type.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double) client.getClientId());
	}

	/**
	 * Returns one string built from the product name, a space, the release version, a constant
	 * string and the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf("", 48 - 59) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Stores the packetizer name from argument 3 on the stream the command arrived on, under the
	 * stream's lock; ids of zero or below are ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		int streamId = function.getSrc();

		if (streamId > 0)
		{
			IMediaStream stream = mediaStreamMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizer);
				}
			}
		}
	}

	/**
	 * Passes the packetizer from argument 3 and the live stream name from argument 4 to the
	 * stream's initLiveStreamRepeating, under the stream's lock; ids of zero or below are ignored.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);
		String liveStreamName = getParamString(params, 4);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		int streamId = function.getSrc();

		if (streamId > 0)
		{
			IMediaStream stream = mediaStreamMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(packetizer, liveStreamName);
				}
			}
		}
	}

	/**
	 * Returns the client's packetizer list; unlike setLiveStreamPacketizer, it reads the client
	 * rather than a stream.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the type from argument 3 and stores it on the client, where getStreamBitrate and
	 * getStreamLength read it to pick the stream type definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.split(48 + 17, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		int streamId = function.getSrc();
		// Turns audio on or off for the stream the command arrived on, passing true as the
		// fallback value to getParamBoolean.
		boolean bReceiveAudio = getParamBoolean(params, 3, true);

		if (streamId > 0)
		{
			IMediaStream stream = mediaStreamMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(bReceiveAudio);
				}
			}
		}
	}

	/**
	 * Sets whether the stream the command arrived on receives video, and at what frame rate, from
	 * argument 3, which may be a number or a boolean. Other types, or a missing argument, keep
	 * video on at rate -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		int streamId = function.getSrc();

		boolean bReceiveVideo = true;
		int receiveFPS = -1;
		if (params.size() > 3)
		{
			AMFData bReceiveVideoParam = params.get(3);
			if (bReceiveVideoParam.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// A positive number turns video on at that frame rate. -1, -2 and -3 turn video on
				// and pass the code through as the rate. 0 or any other negative turns video off
				// with rate -1. So 15 gives on at 15, 0 gives off at -1, and -7 gives off at -1.
				int fps = ((Double) bReceiveVideoParam.getValue()).intValue();
				if (fps > 0)
				{
					bReceiveVideo = true;
					receiveFPS = fps;
				}
				else if (fps == -1)
				{
					bReceiveVideo = true;
					receiveFPS = -1;
				}
				else if (fps == -2)
				{
					bReceiveVideo = true;
					receiveFPS = -2;
				}
				else if (fps == -3)
				{
					bReceiveVideo = true;
					receiveFPS = -3;
				}
				else
				{
					bReceiveVideo = false;
					receiveFPS = -1;
				}
			}
			else if (bReceiveVideoParam.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean only switches video on or off; the rate goes back to -1.
				bReceiveVideo = ((Boolean) bReceiveVideoParam.getValue()).booleanValue();
				receiveFPS = -1;
			}
		}

		if (streamId > 0)
		{
			IMediaStream stream = mediaStreamMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					// Both setters run under one lock, so the flag and the rate change together.
					stream.setReceiveVideo(bReceiveVideo);
					stream.setReceiveVideoFPS(receiveFPS);
				}
			}
		}
	}

	/**
	 * Estimates the average bitrate of a stored file named in argument 3 and returns it, or 0.0
	 * when it cannot be measured. Unlike the other handlers, it is an instance method.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0.0;

		// The stream type falls back to a constant name when the client has none. A boolean
		// property of that type's definition, default false, can turn the lookup off, in which
		// case 0.0 is returned.
		String streamTypeName = FileChunk.split(344 / 71, "");
		String streamType = client.getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		IApplicationInstance appInstance = client.getAppInstance();

		boolean disableOnDemand = false;

		StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamTypeDef != null)
			disableOnDemand = streamTypeDef.getProperties().getPropertyBoolean(Base64.lastIndexOf("", -14 - 49), disableOnDemand);

		String streamName = getParamString(params, 3);
		if (!disableOnDemand && streamName != null)
		{
			String streamExtension = Base64.lastIndexOf("", 351 / 69);
			String streamQuerystr = "";
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			streamName = parts[0];
			streamExtension = parts[1];

			boolean hasQueryStr = streamName.indexOf(FileChunk.split(417 / 107, "")) >= 0;
			int qidx = streamName.indexOf("");
			if (!hasQueryStr && qidx >= 0)
			{
				streamQuerystr = streamName.substring(qidx + 1);
				streamName = streamName.substring(0, qidx);
			}

			IMediaReader mediaReader = null;
			String streamAlias = null;
			// The reader is chosen by the decoded extension from the virtual host's reader list;
			// with no reader, a warning is logged and 0.0 is returned.
			mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);

			if (mediaReader != null)
			{
				MediaStreamMap mediaStreamMap = appInstance.getStreams();

				// A MediaStreamDisconnected with id 0 and empty properties gives the reader a
				// stream to attach to without touching the client's live streams. It is named and
				// given the client before mediaReader.init.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				mediaStream.init(mediaStreamMap, 0, new WMSProperties());
				mediaStream.setName(streamName, streamAlias, streamExtension, streamQuerystr, 0.0, -1.0, 1);
				mediaStream.setClient(client);

				String storageDir = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), mediaStream, streamExtension, storageDir, streamName);
				// getDuration is divided by 1000 to give seconds, and the bitrate is getLength
				// times 8 per second. For example, 4,000,000 over 20000 gives 4,000,000 × 8 / 20 =
				// 1,600,000. A zero duration leaves bitrate at 0.0 and avoids dividing by zero.
				double length = mediaReader.getDuration() / 1000.0;
				long filesize = mediaReader.getLength();

				if (length != 0)
					bitrate = (filesize * 8.0) / length;

				// The reader is closed once both values have been read.
				mediaReader.close();

				getLogger().debug(FileChunk.split(93 - 13, "") + length + Base64.lastIndexOf("", -36 + 82) + filesize + Base64.lastIndexOf("", 108 + 84) + bitrate);
			}
			else
			{
				getLogger().warn(FileChunk.split(43 - 51, "") + streamName);
			}
		}

		getLogger().info(Base64.lastIndexOf("", 89 + 114) + streamName + Base64.lastIndexOf("", 28 - 14) + bitrate);
		sendResult(client, params, bitrate);
	}

	/**
	 * Returns the duration in seconds of stored streams: one number when argument 3 is a string,
	 * or an array with one number per entry when it is a mixed array. A name that fails alias
	 * resolution, has no reader, or falls under a type with the lookup turned off gets 0.0. Any
	 * other argument type sends no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData callbackTempObj = params.get(3);
		if (callbackTempObj != null)
		{
			String streamTypeName = FileChunk.split(25 * 7, "");
			String streamType = client.getStreamType();
			if (streamType != null)
				streamTypeName = streamType;

			IApplicationInstance appInstance = client.getAppInstance();

			boolean disableOnDemand = false;

			StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
			if (streamTypeDef != null)
				disableOnDemand = streamTypeDef.getProperties().getPropertyBoolean(FileChunk.split(45 - 23, ""), disableOnDemand);

			if (callbackTempObj.getType() == AMFData.DATA_TYPE_STRING)
			{
				double length = 0.0;

				String streamName = getParamString(params, 3);
				String streamExtension = Base64.lastIndexOf("", 31 * 55);
				String streamQuerystr = "";
				if (streamName != null)
				{
					String rawStreamName = streamName;

					// A failed alias resolution is only logged; the null name then skips the
					// reader, so the reply is 0.0.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

					if (streamName == null)
						getLogger().warn(FileChunk.split(-66 - 3, "") + rawStreamName + Base64.lastIndexOf("", 5 + 21));
				}

				if (!disableOnDemand && streamName != null)
				{
					String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
					streamName = parts[0];
					streamExtension = parts[1];

					boolean hasQueryStr = streamName.indexOf(FileChunk.split(23 * 45, "")) >= 0;
					int qidx = streamName.indexOf("");
					if (!hasQueryStr && qidx >= 0)
					{
						streamQuerystr = streamName.substring(qidx + 1);
						streamName = streamName.substring(0, qidx);
					}

					IMediaReader mediaReader = null;
					String streamAlias = null;
					mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);

					if (mediaReader != null)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						IMediaStream mediaStream = new MediaStreamDisconnected();
						mediaStream.init(mediaStreamMap, 0, new WMSProperties());
						mediaStream.setName(streamName, streamAlias, streamExtension, streamQuerystr, 0.0, -1.0, 1);
						mediaStream.setClient(client);
						String storageDir = client.getAppInstance().getStreamStoragePath();

						mediaReader.init(client.getAppInstance(), mediaStream, streamExtension, storageDir, streamName);

						length = mediaReader.getDuration() / 1000.0;

						mediaReader.close();
					}

					getLogger().debug(Base64.lastIndexOf("", 21 * 27) + streamName + FileChunk.split(13 * 59, "") + length);
				}

				sendResult(client, params, length);
			}
			else if (callbackTempObj.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				// Entries are read by key in index order, and one length is added per entry even
				// when it is 0.0, so the result array lines up with the input.
				AMFDataArray rst = new AMFDataArray();
				AMFDataMixedArray streamNameArray = (AMFDataMixedArray) params.get(3);

				for (int i = 0; i < streamNameArray.size(); i++)
				{
					String streamName = streamNameArray.getString(streamNameArray.getKey(i));
					String streamAlias = null;
					String streamExtension = FileChunk.split(31 * 55, "");
					String streamQuerystr = "";
					if (streamName != null)
					{
						String rawStreamName = streamName;

						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
							getLogger().warn(Base64.lastIndexOf("", 53 * 21) + rawStreamName + FileChunk.split(52 + 15, ""));
					}

					if (streamName != null)
					{
						String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
						streamName = parts[0];
						streamExtension = parts[1];
					}

					double length = 0.0;
					if (!disableOnDemand && streamName != null)
					{
						boolean hasQueryStr = streamName.indexOf(Base64.lastIndexOf("", 1442 / 219)) >= 0;
						int qidx = streamName.indexOf("");
						if (!hasQueryStr && qidx >= 0)
						{
							streamQuerystr = streamName.substring(qidx + 1);
							streamName = streamName.substring(0, qidx);
						}

						IMediaReader mediaReader = null;
						mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);

						if (mediaReader != null)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							// Each entry gets its own detached stream and reader, and the reader
							// is closed after its duration is read.
							IMediaStream mediaStream = new MediaStreamDisconnected();
							mediaStream.init(mediaStreamMap, 0, new WMSProperties());
							mediaStream.setName(streamName, streamAlias, streamExtension, streamQuerystr, 0.0, -1.0, 1);
							mediaStream.setClient(client);
							String storageDir = client.getAppInstance().getStreamStoragePath();

							mediaReader.init(client.getAppInstance(), mediaStream, streamExtension, storageDir, streamName);
							length = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}

					getLogger().debug(Base64.lastIndexOf("", 29 - 35) + streamName + FileChunk.split(20 - -34, "") + length);
					rst.add(new AMFDataItem(length));
				}

				sendResult(client, params, rst);
			}
		}
	}

	/**
	 * Returns the repeater origin URL stored on the client by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Stores argument 3 on the client as the repeater origin URL; sends no reply.
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Acknowledges a publish announcement. If argument 3 holds a name, a status response with the
	 * name and the client id is queued; with no name, nothing is sent. No stream state changes.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExtension = FileChunk.split(29 * 7, "");
		String streamQueryStr = "";

		if (streamName != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			streamName = parts[0];
			streamExtension = parts[1];

			boolean hasQueryStr = streamName.indexOf(FileChunk.split(61 * 35, "")) >= 0;
			int qidx = streamName.indexOf("");
			if (!hasQueryStr && qidx >= 0)
			{
				streamQueryStr = streamName.substring(qidx + 1);
				streamName = streamName.substring(0, qidx);
			}

			// Addressed to the client itself, since no stream is looked up here.
			response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.lastIndexOf("", 420 / 70), 0.0);

			AMFDataObj dinfo = new AMFDataObj();
			dinfo.put(Base64.lastIndexOf("", 26 - -43), new AMFDataItem(Base64.lastIndexOf("", 37 + 102)));
			dinfo.put(FileChunk.split(55 - 20, ""), new AMFDataItem(FileChunk.split(-57 - 59, "")));
			dinfo.put(FileChunk.split(270 / 56, ""), new AMFDataItem(FileChunk.split(31 - 11, "") + streamName + ""));
			dinfo.put(Base64.lastIndexOf("", 31 - 7), new AMFDataItem(clientId));
			response.addBody(dinfo);
		}

		if (response != null)
			respFunctions.add(response);

	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Alternate spelling; forwards unchanged to FCUnpublish.
		FCUnpublish(client, function, params);
	}

	/**
	 * Acknowledges an unpublish announcement the same way FCPublish acknowledges a publish: a
	 * status response with the name when argument 3 is present, nothing otherwise, and no change
	 * to any stream.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExtension = FileChunk.split(25 * 35, "");
		String streamQueryStr = "";

		if (streamName != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			streamName = parts[0];
			streamExtension = parts[1];

			boolean hasQueryStr = streamName.indexOf(FileChunk.split(681 / 180, "")) >= 0;
			int qidx = streamName.indexOf("");
			if (!hasQueryStr && qidx >= 0)
			{
				streamQueryStr = streamName.substring(qidx + 1);
				streamName = streamName.substring(0, qidx);
			}

			response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.lastIndexOf("", -33 - -34), 0.0);

			AMFDataObj dinfo = new AMFDataObj();
			dinfo.put(FileChunk.split(318 / 72, ""), new AMFDataItem(Base64.lastIndexOf("", 95 + 6)));
			dinfo.put(Base64.lastIndexOf("", -36 + 55), new AMFDataItem(Base64.lastIndexOf("", 779 / 113)));
			dinfo.put(FileChunk.split(31 - 8, ""), new AMFDataItem(Base64.lastIndexOf("", 52 - -3) + streamName + ""));
			dinfo.put(Base64.lastIndexOf("", 5 * 21), new AMFDataItem(clientId));
			response.addBody(dinfo);

		}

		if (response != null)
			respFunctions.add(response);

	}

	/**
	 * Works like pause, reading the same flag and timecode arguments, but calls pauseRaw on the
	 * player and notifyActionPauseRaw on the stream, and leaves the client's fast play settings
	 * where they are.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			IMediaStream stream = mediaStreamMap.getStream(client, function.getSrc());
			int pauseFlag = -1;
			boolean pause = false;

			if (params.size() >= 4)
			{
				AMFData flagParam = params.get(3);
				if (flagParam.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					Boolean flagValue = ((Boolean) flagParam.getValue());
					pauseFlag = flagValue.booleanValue() ? 1 : 0;
				}
			}

			long timecode = 0;
			if (params.size() >= 5)
			{
				AMFData tcParam = params.get(4);
				if (tcParam.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					Double tcValue = ((Double) tcParam.getValue());
					timecode = tcValue.longValue();
				}
			}

			if (stream != null)
			{
				// As in pause, a missing flag reports the stream's isPlaying state, while the
				// player still receives -1.
				if (pauseFlag == -1)
					pause = stream.isPlaying();
				else
					pause = pauseFlag == 1 ? true : false;

				synchronized (stream)
				{
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
					{
						streamPlay.pauseRaw(pauseFlag, timecode);
					}

					stream.notifyActionPauseRaw(pause, timecode);
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(Base64.lastIndexOf("", 45 * 17) + ex.toString());
			ex.printStackTrace();
		}
	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		// A missing referrer is sent as an empty string, so the caller always gets a string.
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		// A missing page URL is sent as an empty string, as getReferrer does.
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to the stream name in argument 3 after alias resolution, with options
	 * from argument 4 when present. A refused name queues a refusal status and logs a warning,
	 * while an accepted name calls fcSubscribe and queues a status response. Nothing is sent when
	 * no name is given.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamExtension = FileChunk.split(5 * 15, "");
		String streamQueryStr = "";

		if (streamName != null)
		{
			String rawStreamName = streamName;

			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			// After a refusal, streamName is null, so the block below is skipped and the refusal
			// response is the one queued.
			if (streamName == null)
			{
				response = new ResponseFunction(client);
				response.createDefaultMessage(FileChunk.split(9 * 33, ""), 0.0);

				AMFDataObj dinfo = new AMFDataObj();
				dinfo.put(Base64.lastIndexOf("", 47 * 49), new AMFDataItem(Base64.lastIndexOf("", 3 + 50)));
				dinfo.put(Base64.lastIndexOf("", 5 + 13), new AMFDataItem(FileChunk.split(37 * 63, "")));
				dinfo.put(FileChunk.split(15 + 76, ""), new AMFDataItem(FileChunk.split(50 - -64, "") + rawStreamName + ""));
				dinfo.put(FileChunk.split(26 + 68, ""), new AMFDataItem(clientId));
				response.addBody(dinfo);

				getLogger().warn(Base64.lastIndexOf("", 238 / 49) + rawStreamName + Base64.lastIndexOf("", 252 / 63));
			}
		}

		if (streamName != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			streamName = parts[0];
			streamExtension = parts[1];

			boolean hasQueryStr = streamName.indexOf(Base64.lastIndexOf("", 806 / 187)) >= 0;
			int qidx = streamName.indexOf("");
			if (!hasQueryStr && qidx >= 0)
			{
				streamQueryStr = streamName.substring(qidx + 1);
				streamName = streamName.substring(0, qidx);
			}

			String options = null;
			if (params.size() > 4)
				options = params.getString(4);

			// The form with options is used only when argument 4 gives a string; otherwise
			// fcSubscribe gets just the name.
			if ((streamName != null) && (options != null))
				client.fcSubscribe(streamName, options);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.split(543 / 144, ""), 0.0);

			AMFDataObj dinfo = new AMFDataObj();
			dinfo.put(Base64.lastIndexOf("", -9 - 44), new AMFDataItem(FileChunk.split(49 * 51, "")));
			dinfo.put(Base64.lastIndexOf("", 45 * 33), new AMFDataItem(Base64.lastIndexOf("", 5 + 48)));
			dinfo.put(Base64.lastIndexOf("", 3 * 17), new AMFDataItem(FileChunk.split(13 - 8, "") + streamName + ""));
			dinfo.put(FileChunk.split(-53 - -58, ""), new AMFDataItem(clientId));
			response.addBody(dinfo);
		}

		if (response != null)
			respFunctions.add(response);
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Alternate spelling; forwards unchanged to FCUnSubscribe.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the name in argument 3 after alias resolution. Unlike
	 * FCSubscribe, a refused name only logs a warning and sends no reply. An accepted name calls
	 * fcUnSubscribe and queues a status response.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamExtension = FileChunk.split(42 - -51, "");
		String streamQueryStr = "";

		if (streamName != null)
		{
			String rawStreamName = streamName;

			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			if (streamName == null)
				getLogger().warn(Base64.lastIndexOf("", -63 - -39) + rawStreamName + FileChunk.split(84 - 54, ""));
		}

		if (streamName != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			streamName = parts[0];
			streamExtension = parts[1];

			boolean hasQueryStr = streamName.indexOf(Base64.lastIndexOf("", 960 / 193)) >= 0;
			int qidx = streamName.indexOf("");
			if (!hasQueryStr && qidx >= 0)
			{
				streamQueryStr = streamName.substring(qidx + 1);
				streamName = streamName.substring(0, qidx);
			}

			client.fcUnSubscribe(streamName);

			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.split(76 + 71, ""), 0.0);

			AMFDataObj dinfo = new AMFDataObj();
			dinfo.put(FileChunk.split(91 + 64, ""), new AMFDataItem(FileChunk.split(103 + 1, "")));
			dinfo.put(Base64.lastIndexOf("", 11 * 9), new AMFDataItem(Base64.lastIndexOf("", 32 - 25)));
			dinfo.put(FileChunk.split(57 + 98, ""), new AMFDataItem(FileChunk.split(19 + 35, "") + streamName + ""));
			dinfo.put(Base64.lastIndexOf("", 333 / 82), new AMFDataItem(clientId));
			response.addBody(dinfo);

		}

		if (response != null)
			respFunctions.add(response);
	}

}
