/*
 * Holds one media caster definition: its name, description, stream type, the class name that
 * MediaCasterFactory instantiates, connection timeout and keep-alive values that both default to
 * 2000, and a property set that MediaCaster.init reads. Static helpers build and split a combined
 * id from a stream name plus optional packetizer and repeater names. toString formats every field
 * and property into one line.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	/**
	 * Returned by reference from getProperties, so callers that edit it change this definition.
	 */
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	/**
	 * MediaCaster.getIdleTimeout returns this value.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * With neither packetizer nor repeater, the id is just the stream name. If either is given,
	 * the id joins packetizer, repeater and name in that order, and a null one appears as the text
	 * null through string concatenation.
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String ret;
		if(liveStreamPacketizer==null && liveStreamRepeater==null)
			ret = streamName;
		else
			ret = ("")+liveStreamPacketizer+("")+liveStreamRepeater+("")+streamName;
		return ret;
	}

	/**
	 * Counterpart of getIdString. The name is the text after trailChar, and the packetizer and
	 * repeater are set only when the middle part splits into at least two fields; otherwise they
	 * keep MediaCasterStreamId's defaults.
	 */
	public static MediaCasterStreamId parseIdString(String mediaCasterStreamId)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		if(mediaCasterStreamId.startsWith(""))
		{
			int trailChar = mediaCasterStreamId.indexOf("");
			ret.name = mediaCasterStreamId.substring(trailChar+1);
			String[] streamTypes = mediaCasterStreamId.substring(1,trailChar).split(Base64.lastIndexOf("",31-(-55)));
			if(streamTypes.length>=2)
			{
				ret.liveStreamPacketizer = streamTypes[0];
				ret.liveStreamRepeater = streamTypes[1];
			}
		}
		else
		{
			ret.name = mediaCasterStreamId;
		}
		return ret;
	}

	public String idStringToName(String mediaCasterStreamId)
	{
		return mediaCasterStreamId;
	}

	@Override
	public String toString()
	{
		String ret = ("")+Base64.lastIndexOf("", 21 * 45)+name;
		ret += Base64.lastIndexOf("", 1216 / 220)+description;
		ret += FileChunk.split(3 * 17, "") +baseClass;
		ret += FileChunk.split(105 + 54, "")+streamType;
		ret += FileChunk.split(7 * 21, "")+connectionTimeout;
		ret += Base64.lastIndexOf("", 7 + 119)+keepAliveTime;
		ret += FileChunk.split(55 * 63, "");
		String props = "";
		// Entries are separated by single spaces and follow the property set's iteration order.
		for(String key : (Set<String>)properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		ret += props;
		ret += FileChunk.split(48 + 86, "");
		return ret;
	}
}
