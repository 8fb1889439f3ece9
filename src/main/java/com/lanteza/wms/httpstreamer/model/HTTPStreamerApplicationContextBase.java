/*
 * Builds one settings set per application instance by copying the streamer item's properties and
 * then the application's HTTPStreamer properties, so the application's values win on matching
 * keys. init must run before any getter is used. It reads origin mode, domain protection and the
 * repeater media caster type from the merged set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

/**
 * Per application instance settings of one HTTP streamer: the streamer's properties overlaid by the application's HTTPStreamer properties.
 */
public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_HTTPORIGINMODE = "httpOriginMode";
	public static final String PROP_STREAMDOMAINPROTECTION = "streamDomainProtection";
	public static final String PROP_REPEATERMEDIACASTERTYPE = "repeaterMediaCasterType";

	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = true;
	protected String repeaterMediaCasterType = null;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		// A null streamer item means only the application's properties are used. appInstance must
		// not be null, or the next line fails.
		if (httpStreamerItem != null)
			properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());

		// Only the value "on", in any letter case, turns origin mode on; a missing key defaults to
		// "off".
		httpOriginOn = properties.getPropertyStr(PROP_HTTPORIGINMODE, "off").equalsIgnoreCase("on");
		// Defaults to true when the key is absent.
		streamDomainProtectionActive = properties.getPropertyBoolean(PROP_STREAMDOMAINPROTECTION, streamDomainProtectionActive);
		repeaterMediaCasterType = properties.getPropertyStr(PROP_REPEATERMEDIACASTERTYPE, repeaterMediaCasterType);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return appInstance.getStreamType();
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	/**
	 * Returns null when no repeater type is configured; otherwise looks the type up in the virtual
	 * host's media caster list.
	 */
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		if (repeaterMediaCasterType == null)
			return null;
		return appInstance.getVHost().getMediaCasterList().getMediaCasterDef(repeaterMediaCasterType);
	}
}
