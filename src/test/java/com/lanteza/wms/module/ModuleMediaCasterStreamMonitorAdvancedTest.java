package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.StreamsTestHost;
import com.lanteza.wms.stream.mediacaster.PacketsMediaCaster;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModuleMediaCasterStreamMonitorAdvancedTest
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

	// Started with the application (onAppStart) the module is the instance's media caster validator;
	// the application's watchdog (ApplicationInstance.doWatchdog, MediaCasterStreamMap.doWatchdog) has each
	// media caster validated: the module's MediaStreamMonitor looks at the caster's stream and the module
	// resets the casters whose stream is unhealthy
	@Test
	public void resetsUnhealthyMediaCasters() throws Exception
	{
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		// its properties' names are hidden (ModuleMediaCasterStreamMonitorAdvanced.java:65-92); past them:
		module.streamMonitorVideoTCToleranceEnable = true;
		module.onAppStart(host.appInstance);
		assertSame(module, host.appInstance.getMediaCasterValidator());

		PacketsMediaCaster.play(host, host.client("repeat"), "cam7", casterDef);
		PacketsMediaCaster caster = PacketsMediaCaster.made.get(PacketsMediaCaster.made.size() - 1);
		IMediaStream origin = caster.getStream();

		// not started yet: not unhealthy
		host.appInstance.doWatchdog();
		assertEquals(0, caster.resets);

		StreamsTestHost.receive(origin, 9, 0, StreamsTestHost.body(50, 0x17));
		StreamsTestHost.receive(origin, 8, 10, StreamsTestHost.body(10, 0xAF));
		StreamsTestHost.receive(origin, 9, 40, StreamsTestHost.body(20, 0x27));
		host.appInstance.doWatchdog();
		assertEquals(0, caster.resets);

		// a video timecode jump over the positive tolerance (3000 ms)
		StreamsTestHost.receive(origin, 9, 5040, StreamsTestHost.body(20, 0x27));
		host.appInstance.doWatchdog();
		assertEquals(1, caster.resets);

		module.onAppStop(host.appInstance);
		assertNull(host.appInstance.getMediaCasterValidator());
	}

	// with name group resets on, the unhealthy caster's stream name (the module's key: extension, name) takes in
	// its name groups and the groups that share a name with them; the caster of that name is reset
	@Test
	public void resetsNameGroupsOfUnhealthyMediaCasters() throws Exception
	{
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.streamMonitorVideoTCToleranceEnable = true;
		module.streamMonitorResetNameGroups = true;
		module.onAppStart(host.appInstance);
		PacketsMediaCaster.play(host, host.client("repeat"), "cam8", casterDef);
		PacketsMediaCaster caster = PacketsMediaCaster.made.get(PacketsMediaCaster.made.size() - 1);
		IMediaStream origin = caster.getStream();
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.add(origin.getExt() + origin.getName());
		group.add("cam8_low");
		group.add("cam8_mid");
		MediaStreamMapGroup shared = new MediaStreamMapGroup();
		shared.add("cam8_low");
		shared.add("cam8_mid");
		shared.add("cam8_audio");
		host.appInstance.getStreams().addNameGroup(group);
		host.appInstance.getStreams().addNameGroup(shared);

		StreamsTestHost.receive(origin, 9, 0, StreamsTestHost.body(50, 0x17));
		StreamsTestHost.receive(origin, 9, 40, StreamsTestHost.body(20, 0x27));
		host.appInstance.doWatchdog();
		StreamsTestHost.receive(origin, 9, 5040, StreamsTestHost.body(20, 0x27));
		host.appInstance.doWatchdog();
		assertEquals(1, caster.resets);
		module.onAppStop(host.appInstance);
	}
}
