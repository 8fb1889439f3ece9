package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamsTestHost;

import java.io.File;
import java.io.FileInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModuleMediaWriterFileMoverTest
{
	static StreamsTestHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		host.reader("mp4", com.lanteza.wms.mediareader.h264.MediaReaderH264.class);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	static byte[] read(File f) throws Exception
	{
		byte[] b = new byte[(int)f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(b);
		in.close();
		return b;
	}

	// When a media writer has written a file it notifies the instance's media writer listeners
	// (MediaWriterH264.java:603); the file mover, started with the application (onAppStart), copies the
	// file to its file pattern, versions a file that is there, and deletes the source if told to
	@Test
	public void movesWrittenFiles() throws Exception
	{
		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.onAppStart(host.appInstance);
		// its properties' names are hidden (ModuleMediaWriterFileMover.java:43-46): no pattern, nothing moves
		Client client = host.client("live");
		IMediaStream stream = host.createStream(client);
		stream.setName("rec1");
		stream.setExt("mp4");
		File src = host.file("rec1.mp4", 10);
		host.appInstance.notifyMediaWriterOnWriteComplete(stream, src);
		File dest = new File(host.home, "moved" + File.separator + "out.mp4");
		assertFalse(dest.getParentFile().exists());

		// past them, with the pattern set:
		mover.filePattern = dest.getPath();
		host.appInstance.notifyMediaWriterOnWriteComplete(stream, src);
		assertEquals(10, read(dest).length);
		assertTrue(src.exists());

		host.file("rec1.mp4", 20);
		mover.deleteSource = true;
		host.appInstance.notifyMediaWriterOnWriteComplete(stream, src);
		assertEquals(20, read(dest).length);
		assertEquals(10, read(new File(dest.getParentFile(), "out_0.mp4")).length);
		assertFalse(src.exists());
	}

	// a copy that fails (the destination is a folder that cannot be replaced) must not delete the source
	@Test
	public void keepsSourceWhenCopyFails() throws Exception
	{
		// a host of its own: the other case's mover stays a listener of the shared instance
		StreamsTestHost own = new StreamsTestHost();
		try
		{
			own.reader("mp4", com.lanteza.wms.mediareader.h264.MediaReaderH264.class);
			ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
			mover.onAppStart(own.appInstance);
			IMediaStream stream = own.createStream(own.client("live"));
			stream.setName("rec2");
			stream.setExt("mp4");
			File src = own.file("rec2.mp4", 10);
			File dest = new File(own.home, "busy" + File.separator + "out.mp4");
			new File(dest, "inside").mkdirs();
			mover.filePattern = dest.getPath();
			mover.versionExisting = false;
			mover.deleteSource = true;
			own.appInstance.notifyMediaWriterOnWriteComplete(stream, src);
			assertTrue(dest.isDirectory());
			assertTrue(src.exists());
		}
		finally
		{
			own.close();
		}
	}
}
