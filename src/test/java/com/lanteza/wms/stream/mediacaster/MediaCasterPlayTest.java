package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamsTestHost;
import com.lanteza.wms.stream.StreamsTestHost.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MediaCasterPlayTest
{
	static StreamsTestHost host;
	static MediaCasterItem casterDef;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		casterDef = PacketsMediaCaster.define(host);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	// A client plays a name on a media caster stream type (MediaStreamMediaCasterPlay); its start
	// registers the player with the instance's media caster streams, which make the media caster for the
	// name; the caster's stream is played to the client through the live player
	@Test
	public void playsWhatTheMediaCasterPulls() throws Exception
	{
		Client viewer = host.client("repeat");
		IMediaStream play = PacketsMediaCaster.play(host, viewer, "cam9", casterDef);
		MediaStreamMediaCasterPlay player = (MediaStreamMediaCasterPlay)play.getPlayer();
		PacketsMediaCaster caster = PacketsMediaCaster.made.get(PacketsMediaCaster.made.size() - 1);
		assertTrue(caster.players.contains(player));
		IMediaStream origin = caster.getStream();
		assertSame(origin, host.appInstance.getStreams().getStream("cam9"));
		assertSame(caster, host.appInstance.getMediaCasterStreams().getMediaCaster("cam9").getMediaCaster());

		// the caster's media (the remote pull is the media caster's own job); the live player sends the
		// last key frame ahead of the first packets, timecodes from the first packet on
		StreamsTestHost.receive(origin, 9, 500, StreamsTestHost.body(100, 0x17));
		StreamsTestHost.receive(origin, 8, 510, StreamsTestHost.body(10, 0xAF));
		String first = media(StreamsTestHost.output(viewer));
		assertTrue(first, first.startsWith("9@0:100 ") && first.endsWith(" 8@10:10 "));
		StreamsTestHost.receive(origin, 9, 540, StreamsTestHost.body(60, 0x27));
		StreamsTestHost.receive(origin, 8, 533, StreamsTestHost.body(10, 0xAF));
		assertEquals("9@40:60 8@33:10 ", media(StreamsTestHost.output(viewer)));

		viewer.closeOpenStream(play);
		assertTrue(caster.players.isEmpty());
	}

	// resetting a media caster stream resets the name's running caster; a name with no caster is not reset
	@Test
	public void resetsOnlyRunningMediaCasters() throws Exception
	{
		ApplicationInstance appInstance = (ApplicationInstance)host.appInstance;
		PacketsMediaCaster.play(host, host.client("repeat"), "cam10", casterDef);
		PacketsMediaCaster caster = PacketsMediaCaster.made.get(PacketsMediaCaster.made.size() - 1);
		assertTrue(appInstance.resetMediaCasterStream("cam10"));
		assertEquals(1, caster.resets);
		assertFalse(appInstance.resetMediaCasterStream("cam11"));
	}

	static String media(java.util.List<Message> out)
	{
		String media = "";
		for (Message m : out)
			if ((m.type == 8 || m.type == 9) && m.body.length > 0)
				media += m.type + "@" + m.timecode + ":" + m.body.length + " ";
		return media;
	}
}
