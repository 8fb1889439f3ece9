/*
 * Harness for the stream tests, to be created before any stream work and closed at the end. The
 * constructor makes a temporary home, points the config home property at it, and starts the server
 * only if none is running. It then makes a uniquely numbered vhost and the app/_definst_ instance
 * with three stream types. Tests add readers and writers, create clients, and drive createStream,
 * play and publish through ModuleCore. They feed media with receive, then read back what the
 * client would send with output and functions, decoded by the nested chunk parser. close stops the
 * vhost, the server if this host started it, restores the property and deletes the folder.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The streams tests start here: the server from Server.startServer (its config files hold
 * nothing the loaders can read, their element names are hidden), then a vhost, application and
 * instance the way VHostSingleton, VHost.getApplication and Application.getAppInstance make them.
 * What the hidden config names would have loaded (stream types, readers, writers, the storage
 * folder, the instance's stream type) is set with the setters the loaders call. Clients are
 * connected the way ModuleConnect does past its licence check (Client.init, setIsConnected).
 */
public class StreamsTestHost
{
	/**
	 * Static counter that gives each host in the JVM its own vhost name: streams0, streams1 and so
	 * on.
	 */
	private static int count = 0;

	public File home;
	public File content;
	public VHost vhost;
	public IApplicationInstance appInstance;
	private boolean startedServer = false;
	private String configHome;

	public StreamsTestHost() throws Exception
	{
		// createTempFile reserves a unique name; deleting that file and making a folder in its
		// place gives a unique, empty home.
		home = File.createTempFile("streams", "");
		home.delete();
		home.mkdirs();
		new File(home, "conf").mkdirs();
		new File(home, "app").mkdirs();
		content = new File(home, "content");
		content.mkdirs();

		// setProperty returns the previous value, which is kept so close can restore it, or clear
		// the property when there was none.
		configHome = System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
		Server server = Server.getInstance();
		// A server that is already running is reused and left running; only a server started here
		// is stopped by close.
		if (!server.isRunning())
		{
			server.startServer();
			startedServer = true;
		}

		String name = "streams" + (count++);
		vhost = (VHost)VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, home.getPath() + File.separator);

		streamType("default", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.file.MediaStreamFilePlay");
		streamType("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		streamType("record", "com.lanteza.wms.stream.record.MediaStreamRecord", "com.lanteza.wms.stream.file.MediaStreamFilePlay");

		appInstance = vhost.getApplication("app").getAppInstance("_definst_");
		// The instance defaults to the default type registered above, so a client that sets no
		// type of its own plays files through the file player.
		appInstance.setStreamType("default");
		appInstance.setStreamStorageDir(content.getPath());
	}

	public void streamType(String name, String baseClass, String playClass)
	{
		vhost.getStreamTypes().getStreamDefs().put(name, new StreamItem(name, baseClass, playClass));
	}

	/**
	 * Registers readerClass by name under ext, with the item's file extension also set to ext; the
	 * item is returned so a test can adjust it further.
	 */
	public MediaReaderItem reader(String ext, Class readerClass)
	{
		MediaReaderItem item = new MediaReaderItem(ext, readerClass.getName());
		item.setFileExtension(ext);
		vhost.getMediaReaders().getMediaReaderDefs().put(ext, item);
		return item;
	}

	public void writer(String ext, Class writerClass)
	{
		vhost.getMediaWriters().getMediaWriterDefs().put(ext, new MediaWriterItem(ext, writerClass.getName()));
	}

	/**
	 * Writes size zero bytes to a file in the content folder, which is the instance's storage
	 * folder, so a play can find a file of that length.
	 */
	public File file(String name, int size) throws Exception
	{
		File f = new File(content, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	public Client client(String streamType)
	{
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		client.setIsConnected(true);
		// A null streamType leaves the client's stream type as it was after init.
		if (streamType != null)
			client.setStreamType(streamType);
		return client;
	}

	/**
	 * Builds a command's parameter list: name, transaction number 0.0, an empty AMFDataItem, then
	 * each argument as a string or as a double. Example: call("play", "clip") gives "play", 0.0,
	 * the empty item, "clip". An argument that is neither a String nor a Number throws
	 * ClassCastException.
	 */
	private static AMFDataList call(String name, Object... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(0.0);
		params.add(new AMFDataItem());
		for (Object arg : args)
		{
			if (arg instanceof String)
				params.add((String)arg);
			else
				params.add(((Number)arg).doubleValue());
		}
		return params;
	}

	public IMediaStream createStream(Client client)
	{
		ModuleCore.createStream(client, new RequestFunction(), call("createStream"));
		// The new stream is found through the client's last stream id, read right after
		// createStream has run.
		return appInstance.getStreams().getStream(client, client.getLastStreamId());
	}

	public void play(Client client, IMediaStream stream, String name)
	{
		RequestFunction function = new RequestFunction();
		// The function's source is set to the stream's, so the play command is applied to that
		// stream.
		function.setSrc(stream.getSrc());
		ModuleCore.play(client, function, call("play", name));
	}

	public void publish(Client client, IMediaStream stream, String name, String type)
	{
		RequestFunction function = new RequestFunction();
		function.setSrc(stream.getSrc());
		ModuleCore.publish(client, function, call("publish", name, type));
	}

	// the media one message of the client's connection brings, as RequestProcessData hands it to the
	// stream: the size and timecode, then the body chunk by chunk (128 bytes, the RTMP default chunk size)
	public static void receive(IMediaStream stream, int type, long timecode, byte[] body)
	{
		// Type 8 goes to the audio state, 9 to video, and anything else to data with its type
		// recorded. Each type has its size and timecode set and its packet started before any of
		// its body is added.
		if (type == 8)
		{
			stream.setAudioSize(body.length);
			stream.setAudioTC(timecode);
			stream.startAudioPacket();
		}
		else if (type == 9)
		{
			stream.setVideoSize(body.length);
			stream.setVideoTC(timecode);
			stream.startVideoPacket();
		}
		else
		{
			stream.setDataType(type);
			stream.setDataSize(body.length);
			stream.setDataTC(timecode);
			stream.startDataPacket();
		}
		// Hands the body over in slices of at most 128 bytes; a 300-byte body, for example, is
		// added as 128, 128 and 44 bytes.
		for (int pos = 0; pos < body.length; pos += 128)
		{
			int len = Math.min(128, body.length - pos);
			if (type == 8)
				stream.addAudioData(body, pos, len);
			else if (type == 9)
				stream.addVideoData(body, pos, len);
			else
				stream.addDataData(body, pos, len);
		}
	}

	/**
	 * Byte 0 is first, and the remaining bytes count up from 1, wrapping every 256. Example:
	 * body(4, 0x17) is 0x17, 1, 2, 3. A size of 0 throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] body(int size, int first)
	{
		byte[] b = new byte[size];
		b[0] = (byte)first;
		for (int i = 1; i < size; i++)
			b[i] = (byte)i;
		return b;
	}

	/**
	 * One parser per client, so chunk headers carry over between output and functions calls for
	 * the same client; entries are never removed.
	 */
	private static Map<Client, Message.Parser> parsers = new HashMap<Client, Message.Parser>();

	// what the client's worker writes for the playing streams (Client.getPlayResponse, ResponseStreams.output)
	public static List<Message> output(Client client)
	{
		// getPlayResponse runs first and its result is unused; the response streams are then
		// written into a buffer and parsed.
		client.getPlayResponse();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespStreams().output(out, client);
		return parse(client, out);
	}

	// the messages queued on the client's response functions (ResponseFunctions.output)
	public static List<Message> functions(Client client)
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		// Written with the client's send chunk size, the same size parse uses to split chunks.
		client.getRespFunctions().output(out, client.getSendChunkSize());
		return parse(client, out);
	}

	private static List<Message> parse(Client client, FasterByteArrayOutputStream out)
	{
		Message.Parser parser = parsers.get(client);
		if (parser == null)
			parsers.put(client, parser = new Message.Parser());
		return parser.parse(out.toByteArray(), client.getSendChunkSize());
	}

	public void close()
	{
		try
		{
			// Any exception from stopVHost is swallowed, so the server, the property and the
			// folder are still cleaned up.
			Server.getInstance().stopVHost(vhost.getName());
		}
		catch (Exception e)
		{
		}
		if (startedServer)
			Server.getInstance().stopServer();
		if (configHome == null)
			System.clearProperty(Bootstrap.PROP_CONFIGHOME);
		else
			System.setProperty(Bootstrap.PROP_CONFIGHOME, configHome);
		delete(home);
	}

	/**
	 * Deletes depth first, because a folder is only removed once empty; a failed delete is
	 * ignored.
	 */
	private static void delete(File f)
	{
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		f.delete();
	}

	/** One RTMP message of a chunk stream (the spec's chunk headers, types 0 to 3). */
	public static class Message
	{
		public int type;
		public int streamId;
		public long timecode;
		public byte[] body;

		/** Keeps each chunk stream's last header from one output to the next, as the client does. */
		public static class Parser
		{
			Map<Integer, long[]> headers = new HashMap<Integer, long[]>();	// csid: timecode, delta, length, type, streamId
			Map<Integer, FasterByteArrayOutputStream> partial = new HashMap<Integer, FasterByteArrayOutputStream>();

			/**
			 * Decodes one chunk after another until b ends: the basic header, then a message
			 * header whose length depends on fmt, then any extended timestamp, then up to
			 * chunkSize body bytes. A message is returned once its body reaches the stored length.
			 * An unfinished body stays in partial, keyed by csid, for the next chunk or the next
			 * call.
			 */
			public List<Message> parse(byte[] b, int chunkSize)
			{
				List<Message> result = new ArrayList<Message>();
				int pos = 0;
				while (pos < b.length)
				{
					// fmt is the top two bits and the chunk stream id the low six; ids 0 and 1
					// mean one or two more bytes follow, offset by 64. Example: a first byte of
					// 0x43 is fmt 1, csid 3; the bytes 0x01, 0x10, 0x02 give csid 64 + 16 + 512 =
					// 592.
					int fmt = (b[pos] >> 6) & 3;
					int csid = b[pos++] & 0x3F;
					if (csid == 0)
						csid = 64 + (b[pos++] & 0xFF);
					else if (csid == 1)
					{
						csid = 64 + (b[pos] & 0xFF) + ((b[pos + 1] & 0xFF) << 8);
						pos += 2;
					}
					long[] h = headers.get(csid);
					if (h == null)
						headers.put(csid, h = new long[5]);
					FasterByteArrayOutputStream body = partial.get(csid);
					boolean first = body == null;
					// Formats 0 to 2 carry a three-byte timestamp. Formats 0 and 1 also carry the
					// three-byte length and the type byte. Format 0 also carries the stream id,
					// which is little-endian unlike the other fields.
					if (fmt < 3)
					{
						long ts = ((b[pos] & 0xFFL) << 16) | ((b[pos + 1] & 0xFFL) << 8) | (b[pos + 2] & 0xFFL);
						pos += 3;
						if (fmt < 2)
						{
							h[2] = ((b[pos] & 0xFF) << 16) | ((b[pos + 1] & 0xFF) << 8) | (b[pos + 2] & 0xFF);
							h[3] = b[pos + 3] & 0xFF;
							pos += 4;
						}
						if (fmt == 0)
						{
							h[4] = (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8) | ((b[pos + 2] & 0xFF) << 16) | ((b[pos + 3] & 0xFFL) << 24);
							pos += 4;
						}
						// A timestamp field of 0xFFFFFF means four more bytes follow and replace
						// it.
						if (ts == 0xFFFFFF)
						{
							ts = ((b[pos] & 0xFFL) << 24) | ((b[pos + 1] & 0xFFL) << 16) | ((b[pos + 2] & 0xFFL) << 8) | (b[pos + 3] & 0xFFL);
							pos += 4;
						}
						h[1] = ts;
						// Format 0 carries an absolute time, while the others carry a delta added
						// to the last time; h[1] keeps the delta for format 3 chunks that start a
						// new message. Example: format 0 at 1000, then format 2 with 40, gives
						// 1040; a following format 3 that starts a message gives 1080.
						h[0] = fmt == 0 ? ts : h[0] + ts;
					}
					else if (first)
						h[0] += h[1];
					if (first)
						partial.put(csid, body = new FasterByteArrayOutputStream());
					// Reads the smaller of the chunk size and what the message still lacks; for
					// example, a length of 200 with chunk size 128 is read as 128, then 72.
					int len = (int)Math.min(chunkSize, h[2] - body.size());
					body.write(b, pos, len);
					pos += len;
					// A complete message takes the header's type, stream id and time, and removing
					// its partial entry makes the next chunk on this csid start a new message.
					if (body.size() >= h[2])
					{
						Message m = new Message();
						m.type = (int)h[3];
						m.streamId = (int)h[4];
						m.timecode = h[0];
						m.body = body.toByteArray();
						result.add(m);
						partial.remove(csid);
					}
				}
				return result;
			}
		}

		/**
		 * Keeps the messages of one type in their original order, for example 8 for audio or 9 for
		 * video.
		 */
		public static List<Message> ofType(List<Message> messages, int type)
		{
			List<Message> result = new ArrayList<Message>();
			for (Message m : messages)
				if (m.type == type)
					result.add(m);
			return result;
		}
	}
}
