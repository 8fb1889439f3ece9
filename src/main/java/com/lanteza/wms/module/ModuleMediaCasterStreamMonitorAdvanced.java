/*
 * Monitors the health of media-caster streams and force-resets the casters whose streams go bad.
 * onAppStart reads the monitor settings from the application properties and registers this object
 * as the media-caster validator. onValidateMediaCaster then runs a per-stream MediaStreamMonitor,
 * creating it lazily, and records each caster whose health state is unhealthy in badStreams.
 * onValidateMediaCastersStop drains that set and resets the casters, either directly or, when
 * name-group reset is enabled, every caster behind a stream name that shares a name group with a
 * bad stream. The monitors map and badStreams are each guarded by locking on the collection
 * itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	// these values can be overridden by the application properties
	protected int streamMonitorStreamStartTimeout = 20000; // time to wait before starting monitor on streams that are created
	protected int streamMonitorStreamTimeout = 12000; // the amount of time a stream can be stopped before it is considered unhealthy
	
	protected boolean streamMonitorVideoTCToleranceEnable = false; // enable tolerance check on video timecodes
	/**
	 * Together with the negative value below, this sets the tolerance window for video timecodes;
	 * it applies only when the enable flag above is true.
	 */
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false; // enable tolerance check on audio timecodes
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false; // enable tolerance check on data timecodes
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	protected boolean streamMonitorAVSyncToleranceEnable = false; // enable tolerance check on A/V timestamp sync
	protected int streamMonitorAVSyncTolerance = 1500;
	
	protected int streamMonitorVideoStartTimeout = 0; // time to wait before starting monitor on stream video
	protected int streamMonitorVideoTimeout = 0; // the amount of time video can be stopped before it is considered unhealthy
	
	protected int streamMonitorAudioStartTimeout = 0; // time to wait before starting monitor on stream audio
	protected int streamMonitorAudioTimeout = 0; // the amount of time audio can be stopped before it is considered unhealthy
	
	protected boolean streamMonitorResetNameGroups = false; // enable reset of all streams in same name group
	protected boolean streamMonitorDebug = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream. getMonitor creates each entry lazily, onStreamDestroy removes it and
	 * onAppStop clears the whole map; every access synchronizes on this map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Filled by onValidateMediaCaster and emptied by onValidateMediaCastersStop, so it only holds
	 * the casters found unhealthy since the last stop callback.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public ModuleMediaCasterStreamMonitorAdvanced()
	{
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.lastIndexOf("", 4 - -5)+appInstance.getContextStr()+"");
		WMSProperties props = appInstance.getProperties();
        
		// Each setting is read with its field's current value as the default, so a property that
		// is absent keeps the initial value declared above.
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.lastIndexOf("", 21 * 17), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.lastIndexOf("", 8 - -54), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.split(-18 - -24, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.split(1065 / 252, ""), streamMonitorVideoTimeout);
		
		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.split(435 / 139, ""), streamMonitorAudioStartTimeout);
		
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.lastIndexOf("", 13 * 55), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.split(3 * 41, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.lastIndexOf("", 39 * 45), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.split(45 + 5, ""), streamMonitorVideoTCNegTolerance);
		
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf("", 21 - 6), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.split(39 - 60, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(FileChunk.split(27 * 47, ""), streamMonitorAudioTCNegTolerance);
		
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf("", -28 - -38), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.lastIndexOf("", 17 * 17), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.split(70 + 122, ""), streamMonitorDataTCNegTolerance);
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf("", 611 / 114), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(FileChunk.split(35 + 125, ""), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.lastIndexOf("", 318 / 63), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(Base64.lastIndexOf("", -2 - 43), streamMonitorDebug);

		// With debug on, the effective value of every setting is logged once at startup.
		if (streamMonitorDebug)
		{
			getLogger().info(FileChunk.split(-63 - -34, "")+streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.split(817 / 177, "")+streamMonitorStreamTimeout);
			getLogger().info(FileChunk.split(23 * 35, "")+streamMonitorVideoStartTimeout);
			getLogger().info(Base64.lastIndexOf("", 61 * 37)+streamMonitorVideoTimeout);
			getLogger().info(Base64.lastIndexOf("", 7 * 5)+streamMonitorAudioStartTimeout);
			getLogger().info(FileChunk.split(85 + 120, "")+streamMonitorAudioTimeout);
			getLogger().info(FileChunk.split(89 - 5, "")+streamMonitorVideoTCToleranceEnable);
			getLogger().info(FileChunk.split(48 + 110, "")+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.lastIndexOf("", 76 + 49)+streamMonitorVideoTCNegTolerance);
			getLogger().info(FileChunk.split(37 * 3, "")+streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.lastIndexOf("", -29 - 28)+streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.split(804 / 176, "")+streamMonitorAudioTCNegTolerance);
			getLogger().info(FileChunk.split(51 * 27, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.lastIndexOf("", 57 - -59)+streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.split(216 / 40, "")+streamMonitorDataTCNegTolerance);
			getLogger().info(FileChunk.split(49 - 20, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.lastIndexOf("", 480 / 101)+streamMonitorAVSyncTolerance);
			getLogger().info(FileChunk.split(102 + 39, "")+streamMonitorResetNameGroups);

		}

		// Registering this object as the validator is what makes the onValidateMediaCaster
		// callbacks run; onAppStop clears the registration again.
		appInstance.setMediaCasterValidator(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount = 0;
		synchronized(monitors)
		{
			// The size is read inside the lock, before the clear, so the log line below reports
			// how many monitors were discarded.
			monitorCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.lastIndexOf("", 86 + 73)+appInstance.getContextStr()+FileChunk.split(13 * 31, "")+monitorCount);
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Removing the monitor means a new stream object gets a fresh monitor, with its start
			// timeout applied again, instead of inheriting old health data.
			monitors.remove(stream);
		}
	}

	/**
	 * Returns the existing monitor for the stream or builds one, all under the monitors lock, so
	 * two concurrent callers cannot create two monitors for the same stream. A new monitor copies
	 * every current setting and is initialised with the stream before it is stored; later changes
	 * to the fields do not reach monitors that already exist.
	 */
	private final MediaStreamMonitor getMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.lastIndexOf("", 19 * 31)+appInstance.getContextStr()+FileChunk.split(88 + 83, "")+stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				if (streamMonitorDebug)
					monitor.debugLog = true;
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;

	}
	
	/**
	 * Builds the lookup key from the stream's extension followed by its name. When the caster has
	 * no stream, the two default strings set at the top of the method are used instead.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = FileChunk.split(1211 / 192, "");
		String streamExt = Base64.lastIndexOf("", 25 * 37);
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt+""+streamName;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appinstance)
	{

	}

	public boolean onValidateMediaCaster(IApplicationInstance appinstance, IMediaCaster mediaCaster)
	{
		// Casters whose type is 1 are never monitored and always pass validation.
		if (mediaCaster.getMediaCasterType() != 1)
		{
			MediaStreamMonitor monitor = null;
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				monitor = getMonitor(stream);
				// Each validation pass advances the monitor before its health state is read, so
				// the state reflects this call.
				monitor.monitor();
				int healthState = monitor.getHealthState();

				// health states 0 and 1 are not treated as unhealthy
				if (healthState != 0 && healthState != 1)
				{
					getLogger().info(FileChunk.split(-20 - 46, "")+appinstance.getContextStr()+FileChunk.split(19 * 19, "")+MediaStreamMonitor.healthStateToName(healthState)+Base64.lastIndexOf("", 954 / 210)+getStreamKey(mediaCaster));
					synchronized (badStreams)
					{
						// The caster is only queued here; the reset itself happens later in
						// onValidateMediaCastersStop.
						badStreams.add(mediaCaster);
					}
				}
				// Any caster that has a stream returns false, whether healthy or not; only type-1
				// casters and casters without a stream reach the true below.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Takes the queued bad casters under the badStreams lock, then performs the resets outside
	 * that lock. A caster is reset directly when name-group reset is off or no name group matches
	 * its key; otherwise every stream name reachable through the bad name groups is reset.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appinstance)
	{
		Set<IMediaCaster> forceResetMediaCasterSet = null;
		Set<String> namesInGroup = null;
		Set<MediaStreamMapGroup> nameGroups = null;

		MediaStreamMap mediaStreams = appinstance.getStreams();
		
		
		synchronized (badStreams)
		{
			if (badStreams.size()>0)
			{
				// In this mode a bad caster without a stream is skipped entirely, and a caster
				// whose key is in no name group is reset on its own instead.
				if (streamMonitorResetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;
						
						Set<MediaStreamMapGroup> localNameGroups = mediaStreams.getNameGroups(getStreamKey(mediaCaster));
						if (localNameGroups == null)
						{
							if (forceResetMediaCasterSet == null)
								forceResetMediaCasterSet = new HashSet<IMediaCaster>();
							
							forceResetMediaCasterSet.add(mediaCaster);
							continue;
						}
						
						for (MediaStreamMapGroup nameGroup : localNameGroups)
						{
							if (nameGroups == null)
							{
								nameGroups = new HashSet<MediaStreamMapGroup>();
								namesInGroup = new HashSet<String>();
							}

							// build bad name groups
							nameGroups.add(nameGroup);

							// collect all the stream names in bad name groups
							namesInGroup.addAll(nameGroup.getNames());
						}
						
					}
				}
				else
				{
					// Without name-group reset, every queued caster is reset directly, each one
					// once because the set holds no duplicates.
					forceResetMediaCasterSet = new HashSet<IMediaCaster>();
					forceResetMediaCasterSet.addAll(badStreams);
				}
				
		    	// reset our list of bad streams
				badStreams.clear();
			}
		}
		
		
		/*
		 * iterate over all the stream names in the bad groups to find any all
		 * groups that are part of the bad groups. this is needed to support
		 * names that are in more than one group. a group that contains a bad
		 * group should be considered bad.
		 */
		if (namesInGroup != null)
		{
			// Repeats the expansion until a pass adds no names, so the loop ends once the set
			// stops growing; names are only ever added, so it cannot run forever. For example, if
			// bad stream A is in group {A,B} and B is also in {B,C}, the first pass adds C and the
			// size goes from 2 to 3, which forces another pass.
			int lastSetSize = 0;
			do
			{
				lastSetSize = namesInGroup.size();
				// The loop iterates over a copy, because adding to namesInGroup while iterating
				// the set itself would throw ConcurrentModificationException.
				for (String name : new HashSet<String>(namesInGroup))
				{
					Set<MediaStreamMapGroup> localNameGroups = mediaStreams.getNameGroups(name);
					if (localNameGroups == null)
						continue;
					
					for (MediaStreamMapGroup nameGroup : localNameGroups)
					{
						// add the name group to be reset
						nameGroups.add(nameGroup);
						// add the names in the name group to our names list
						namesInGroup.addAll(nameGroup.getNames());
					}
				}
			}
			while (lastSetSize != namesInGroup.size());

			MediaCasterStreamMap mediaCasterStreams = appinstance.getMediaCasterStreams();

			for (String name : namesInGroup)
			{
				String streamName = name;
				String extension = Base64.lastIndexOf("", 112 + 79);
				String queryStr = "";
				// Splits a name carrying an extension into the plain stream name (part 0) and the
				// extension (part 1); the extension set above applies when the name has none.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
				streamName = parts[0];
				extension = parts[1];

				boolean isWowza = false;
				if (streamName.indexOf(Base64.lastIndexOf("", 17 * 43)) >= 0)
					isWowza = true;
				
				String newStreamName = streamName;
				String rootStreamName = streamName;
				
				// see if stream name contains root stream name followed by running stream name
				int p=streamName.indexOf("");
				// Unless the flag set above is true, the name is split at p. The text before p
				// becomes the root name used to find the caster, and the text after it becomes the
				// running name.
				if (!isWowza && p>=0)
				{
					// extract the running stream name and root stream name
					newStreamName = streamName.substring(p+1);
					rootStreamName = streamName.substring(0,p);
				}
				
				// Names with no caster entry, or an entry without a caster, are skipped silently,
				// so only names backed by a live caster are reset.
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(rootStreamName);
				if (mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(FileChunk.split(895 / 150, "")+appinstance.getContextStr()+FileChunk.split(150 / 46, "")+name);
				mediaCaster.forceReset();
			}
		}
		
		// These are the casters that were collected for direct reset, and each one is logged by
		// its stream key before it is reset.
		if (forceResetMediaCasterSet != null)
		{
			for (IMediaCaster mediaCaster : forceResetMediaCasterSet)
			{
				getLogger().info(FileChunk.split(52 - 20, "")+appinstance.getContextStr()+FileChunk.split(-25 - 60, "")+getStreamKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}
	
	/**
	 * Returning true lets every reset go ahead, including the ones this module forces above.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appinstance, IMediaCaster mediaCaster)
	{
		// return false if you want to prevent this streams restart
		return true;
	}
}
