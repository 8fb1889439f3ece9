/*
 * Checks that MediaListReaderFactory gives a MediaListReaderSMIL for the "smil" extension. Once it
 * has a local file reader, the reader opens the SMIL file in the content folder, reports its
 * absolute path and names its media list after the stream. The class setup puts the reader class
 * on a shared StreamsTestHost.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.OpenedDirectRandomAccessReader;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamsTestHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MediaListReaderSMILTest
{
	static StreamsTestHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		// Maps the "smil" extension to the list reader that the factory looks up.
		host.reader("smil", MediaListReaderSMIL.class);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	// MediaListUtils.parseMediaList gets the list's reader from the vhost's reader list
	// (MediaListReaderFactory), inits it on a disconnected stream with the storage path, extension and name,
	// opens it and returns its media list. MediaListReaderSMIL's file reader class is hidden
	// (MediaListReaderSMIL.java:43, so init makes none, :52, and open fails, :62); past it, with the
	// local file reader (opened past its own hidden mode, DirectRandomAccessReader.java:163), the file is
	// read and parsed, up to the SMIL node path, which is hidden too (:298)
	@Test
	public void readsTheSMILFileOfTheList() throws Exception
	{
		File smil = new File(host.content, "list.smil");
		FileOutputStream out = new FileOutputStream(smil);
		// One switch with a single video entry of 500000 bit/s.
		out.write("<smil><body><switch><video src=\"a.mp4\" system-bitrate=\"500000\"/></switch></body></smil>".getBytes("UTF-8"));
		out.close();

		IMediaListReader reader = MediaListReaderFactory.getInstance(host.appInstance, host.vhost.getMediaReaders(), "smil");
		assertTrue(reader instanceof MediaListReaderSMIL);
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(host.appInstance.getStreams(), 0, new WMSProperties());
		// The stream's name and extension, "list" and "smil", are what the list is later named by.
		stream.setName("list", null, "smil", null, 0.0, -1.0, 1);
		String storagePath = host.appInstance.getStreamStoragePath();
		// This init takes the extension before the name, while the file reader's init below takes
		// the name first.
		reader.init(host.appInstance, stream, storagePath, "smil", "list", null);

		MediaListReaderSMIL smilReader = (MediaListReaderSMIL)reader;
		// Replaced before open, which reads the file through this field.
		smilReader.fileStream = new OpenedDirectRandomAccessReader();
		smilReader.fileStream.init(host.appInstance, stream, storagePath, "list", "smil");
		reader.open(storagePath, "list");
		// The path resolves to the file written above.
		assertEquals(smil.getAbsolutePath(), smilReader.getPath());
		assertEquals("list", reader.getMediaList().getName());
		reader.close();
	}
}
