/*
 * A media caster that owns a clientless stream instead of pulling remote media. define registers
 * two stream types and a "packets" caster definition on the host's vhost. play creates a client
 * stream, hands its player that definition and plays it, after which the instance builds this
 * caster. init creates an open, non-playing stream of the definition's type, named after the
 * requested stream. Players are added to and removed from players, and made collects every
 * instance so that tests can find it.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamsTestHost;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.live.PacketsLiveStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Stands in for a remote source's media caster (the origin is a host): it makes and publishes its stream
 * the way LiveMediaStreamReceiver.init does (LiveMediaStreamReceiver.java:83-101), and its watchdog
 * asks the application's validator the way RTPMediaCaster.doWatchdogInternal does; the test feeds
 * the stream's media.
 */
public class PacketsMediaCaster extends MediaCaster
{
	/**
	 * Static and never cleared; tests read its last entry.
	 */
	public static List<PacketsMediaCaster> made = new ArrayList<PacketsMediaCaster>();
	public List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Counts forceReset calls; nothing here ever lowers it.
	 */
	public int resets = 0;

	// the host's "repeat" stream type plays through this caster, defined as "packets" over a "livefeed" stream
	public static MediaCasterItem define(StreamsTestHost host)
	{
		// "repeat" streams are played by MediaStreamMediaCasterPlay, so a viewer on that type goes
		// through a caster.
		host.streamType("repeat", "com.lanteza.wms.stream.live.MediaStreamLive", MediaStreamMediaCasterPlay.class.getName());
		// The caster's own stream is made from "livefeed", so its receiver keeps the packets a
		// test feeds it.
		host.streamType("livefeed", PacketsLiveStream.class.getName(), MediaStreamLivePlay.class.getName());
		// Name "packets", stream type "livefeed", caster class this one; kept in the vhost's
		// definitions under the same name.
		MediaCasterItem casterDef = new MediaCasterItem("packets", "livefeed", PacketsMediaCaster.class.getName());
		host.vhost.getMediaCasterList().getMediaCasterDefs().put("packets", casterDef);
		return casterDef;
	}

	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String inStreamName, String inStreamExt)
	{
		// The base init runs first; the stream is made only after it.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, inStreamName, inStreamExt);
		MediaStreamMap streams = appInstance.getStreams();
		// A new stream at the next free index, of the definition's type ("livefeed"), with no
		// client.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		stream.setOpen(true);
		// Open but not playing, since it acts as a publishing source.
		stream.setPlay(false);
		stream.setName(inStreamName);
		stream.setExt(inStreamExt);
		// An empty query string rather than none.
		stream.setQueryStr("");
		// After this, getStream returns the stream, which is how tests reach it.
		setStream(stream);
		made.add(this);
	}

	// a client plays the name on a media caster stream type; the caster definition that
	// MediaStreamMediaCasterPlay.init does not find (its type is hidden, MediaStreamMediaCasterPlay.java:19, :29)
	// is given to the player before the play
	public static IMediaStream play(StreamsTestHost host, Client client, String name, MediaCasterItem def)
	{
		IMediaStream stream = host.createStream(client);
		((MediaStreamMediaCasterPlay)stream.getPlayer()).mediaCasterDef = def;
		host.play(client, stream, name);
		return stream;
	}

	public void shutdown(boolean wait)
	{
	}

	public boolean doWatchdog()
	{
		// The watchdog only asks for validation and returns false every time.
		validateMediaCaster();
		return false;
	}

	public void forceReset()
	{
		resets++;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		// A plain list: the same player can be added twice, and remove takes out one occurrence.
		players.add(player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		players.remove(player);
	}

	public void sessionClosed(IoSession session)
	{
	}
}
