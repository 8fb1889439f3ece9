package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamsTestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The random access readers as RandomAccessReaderFactory makes them for the media readers (by the
 * class name they are configured with; their default is hidden, MediaReaderH264.java:103).
 */
public class StorageReadersTest
{
	static StreamsTestHost host;
	static Client client;
	static IMediaStream stream;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		host.reader("mp4", com.lanteza.wms.mediareader.h264.MediaReaderH264.class);
		client = host.client(null);
		stream = host.createStream(client);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	// the local reader finds the stream's file, reads at any position up to its end, counts what it reads
	// for the stream and the client, and reads nothing once closed. Its open() names a hidden mode
	// (DirectRandomAccessReader.java:163): the reader past it opens the file for reading
	@Test
	public void readsLocalFile() throws Exception
	{
		File f = new File(host.content, "clip.mp4");
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < 1000; i++)
			out.write(i & 0xFF);
		out.close();

		long streamIn = stream.getMediaIOPerformance().getFileInBytes();
		long clientIn = client.getTotalIOPerformanceCounter().getFileInBytes();
		IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(host.appInstance, OpenedDirectRandomAccessReader.class.getName(), host.appInstance.getStreamStoragePath(), "clip", "mp4", stream);
		assertTrue(reader.exists());
		assertEquals(1000, reader.length());
		assertEquals(f.getAbsolutePath(), reader.getPath());

		reader.open();
		byte[] buf = new byte[20];
		reader.seek(990);
		assertEquals(10, reader.read(buf, 0, 20));
		for (int i = 0; i < 10; i++)
			assertEquals((byte)(990 + i), buf[i]);
		assertEquals(1000, reader.getFilePointer());

		reader.seek(-5);
		assertEquals(0, reader.getFilePointer());
		assertEquals(4, reader.read(buf, 2, 4));
		assertEquals(3, buf[5]);
		assertEquals(14, stream.getMediaIOPerformance().getFileInBytes() - streamIn);
		assertEquals(14, client.getTotalIOPerformanceCounter().getFileInBytes() - clientIn);

		reader.close();
		assertFalse(reader.isOpen());
		assertEquals(0, reader.read(buf, 0, 4));
	}

	// the HTTP reader takes host, port and path (with the query) from the URL the stream names and asks that
	// origin for the path. Its request lines (HTTPByteReader.java:254-261) and the split of the reply's header
	// lines (HTTPByteReader.java:164) are hidden, so the reply is never read: the test's origin on loopback
	// checks what arrives
	@Test
	public void asksHttpOrigin() throws Exception
	{
		final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		Thread server = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = origin.accept();
					InputStream in = s.getInputStream();
					byte[] b = new byte[4096];
					int len = in.read(b);
					synchronized (request)
					{
						request.write(b, 0, Math.max(0, len));
					}
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes("ISO-8859-1"));
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + origin.getLocalPort() + "/vod/clip.mp4?start=5";
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(host.appInstance, HTTPDirectRandomAccessReader.class.getName(), host.appInstance.getStreamStoragePath(), url, "mp4", stream);
			server.join(5000);
			String sent;
			synchronized (request)
			{
				sent = request.toString("ISO-8859-1");
			}
			assertTrue(sent, sent.startsWith("/vod/clip.mp4"));
			assertTrue(sent, sent.contains("start=5"));
			reader.close();
		}
		finally
		{
			origin.close();
		}
	}

	// the header of a reply ends at its first blank line, though the body holds another. open() stops on the
	// hidden split of the reply's lines (HTTPRandomAccessFile.java:158, the status is never read) and leaves
	// the connection open for the range request
	@Test
	public void httpFileHeaderEndsAtFirstBlankLine() throws Exception
	{
		final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread server = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = origin.accept();
					byte[] b = new byte[4096];
					s.getInputStream().read(b);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
					s.getInputStream().read(b);
					s.getOutputStream().write("HTTP/1.1 206 Partial\r\n\r\nab\r\n\r\ncd".getBytes("ISO-8859-1"));
					s.getInputStream().read(b);
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		server.start();
		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		try
		{
			try
			{
				file.open("http://127.0.0.1:" + origin.getLocalPort() + "/vod/clip.mp4");
			}
			catch (java.io.IOException e)
			{
			}
			assertEquals(24, file.readDirect(new byte[4096], 0, 10)[0]);
		}
		finally
		{
			file.close();
			origin.close();
			server.join(5000);
		}
	}
}
