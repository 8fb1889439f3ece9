package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The DVR repeater edge. A manager without DVR storage keeps repeater stores that the origin's
 * manifest fills (the calls DvrLiveRepeaterReceiver makes for the origin's repeater items); the chunks
 * are asked of the origin with HTTPDvrRawChunkReader, here a loopback origin.
 */
public class DvrRepeaterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void edgeBuildsStoreFromOriginManifestAndAsksOriginForChunks() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "");
		IDvrStreamManager manager = app.manager("myStream");
		manager.initialManifest("myStream.0", null);
		IDvrStreamStore store = manager.getStreamStore("myStream.0");
		assertTrue(store instanceof DvrRepeaterStreamStore);
		assertSame(store, manager.getDefaultStreamingStore());
		assertTrue(store.canPlay());
		assertFalse(store.canRecord());
		assertFalse(store.startRecording());

		DvrPlaybackTest.addChunks(manager, "myStream.0", 1000);
		assertEquals(5, store.getManifest().getRecordedEntries(9).size());
		assertEquals(8000, store.getRecordedEntryByIndex(9, 4).getStartTimecode());

		final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final ByteArrayOutputStream requests = new ByteArrayOutputStream();
		Thread originThread = new Thread() {
			public void run()
			{
				try
				{
					while (true)
					{
						Socket socket = origin.accept();
						socket.setSoTimeout(200);
						InputStream in = socket.getInputStream();
						byte[] buf = new byte[4096];
						try
						{
							int len;
							while ((len = in.read(buf)) > 0)
								synchronized (requests) { requests.write(buf, 0, len); }
						}
						catch (Exception e)
						{
						}
						socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
						socket.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		originThread.start();
		try
		{
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			reader.init("http://127.0.0.1:" + origin.getLocalPort(), "/myStream.0/9/4");
			reader.read();
		}
		finally
		{
			origin.close();
			originThread.join(2000);
		}
		String request;
		synchronized (requests) { request = requests.toString("ISO-8859-1"); }
		assertTrue(request, request.contains("/myStream.0/9/4"));
		assertTrue(request, request.contains("127.0.0.1"));
	}

	/** the origin's response header split over two reads stays whole (readDirect stops later, at the hidden line break of HTTPByteReader.java:164) */
	@Test
	public void byteReaderKeepsAHeaderThatArrivesInTwoReads() throws Exception
	{
		final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread originThread = new Thread() {
			public void run()
			{
				try
				{
					Socket socket = origin.accept();
					socket.setTcpNoDelay(true);
					socket.getInputStream().read();
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes());
					Thread.sleep(200);
					socket.getOutputStream().write("Content-Length: 0\r\n\r\n".getBytes());
					socket.getInputStream().read();
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		originThread.start();
		final String[] header = new String[1];
		try
		{
			new HTTPDvrByteReader("127.0.0.1", origin.getLocalPort()) {{
				connect();
				SendResult res = sendRequest(new byte[] { '\n' }, 0, false);
				header[0] = new String(res.buffer, 0, (int)res.headerLength, "ISO-8859-1");
				close();
			}};
		}
		finally
		{
			origin.close();
			originThread.join(2000);
		}
		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n", header[0]);
	}
}
