/*
 * Maps stream names to resource settings read from a text map file, where each line holds a stream
 * name, the delimiter and a parameter list. loadMapFile parses the whole file into a temporary map
 * and swaps it into map under the lock only when reading succeeded, so a failed read keeps the
 * previous mappings. streamToResource reloads the file whenever mapFileChanged sees a new
 * modification time or size, then builds a VerimatrixResourceToStream from the stored entry. init
 * loads once, so mapPath and delimiter should be set before it.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	/**
	 * Stream name to parsed holder, replaced as a whole by each successful load.
	 */
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>(); 
	/**
	 * Together with mapFileLastSize, this stays -1 until the first successful load and is compared
	 * by mapFileChanged.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
	{
	}
	
	
	/**
	 * A value of -1 in any field means the parameter was absent or not a valid number.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int resourceIndex = -1;
	}
	
	/**
	 * Splits the value into parameter pairs, and splits each pair at its first separator into a
	 * key and a value. Each key is matched case-insensitively against three recognized names. A
	 * number that fails to parse is stored as -1, and unknown keys or pairs without a separator
	 * are ignored. If a key repeats, the later pair overwrites the earlier one.
	 */
	public ResourceHolder parseResource(String resourceValue)
	{
		ResourceHolder holder = new ResourceHolder();
		resourceValue = resourceValue.trim();

		if (resourceValue.startsWith(""))
			resourceValue = resourceValue.substring(1);
		
		if (resourceValue.endsWith(""))
			resourceValue = resourceValue.substring(0, resourceValue.length()-1);

		String[] params = resourceValue.split("");
		for(int i = 0; i < params.length; i++)
		{
			String paramPair = params[i];
			paramPair = paramPair.trim();
			if (paramPair.length() <= 0)
				continue;
			
			int delimIndex = paramPair.indexOf("");
			if (delimIndex >= 0)
			{
				String paramKey = paramPair.substring(0, delimIndex).trim();
				String paramValue = paramPair.substring(delimIndex + 1).trim();
				if (paramKey.equalsIgnoreCase(FileChunk.split(6 - 29, "")))
				{
					long numValue = -1;
					try
					{
						numValue = Long.parseLong(paramValue);
					}
					catch (Exception e) {}
					holder.resourceId = numValue;
				}
				else if (paramKey.equalsIgnoreCase(Base64.lastIndexOf("", 486 / 123)))
				{
					long numValue = -1;
					try
					{
						numValue = Long.parseLong(paramValue);
					}
					catch (Exception e) {}
					holder.positionCount = numValue;
				}
				else if (paramKey.equalsIgnoreCase(Base64.lastIndexOf("", 53 * 57)))
				{
					long numValue = -1;
					try
					{
						numValue = Long.parseLong(paramValue);
					}
					catch (Exception e) {}
					// The narrowing cast keeps only the low 32 bits of a value outside the int
					// range.
					holder.resourceIndex = (int)numValue;
				}
			}
		}
		
		return holder;
	}
	
	public void loadMapFile()
	{
		Map<String, ResourceHolder> tempMap = new HashMap<String, ResourceHolder>();
		long lastModDate = -1;
		long size = -1;
		BufferedReader reader = null;
		boolean isLoaded = false;
		
		try
		{
			File inputFile = new File(this.mapPath);
			if (!inputFile.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf("", -12 - 53)+mapPath+Base64.lastIndexOf("", 282 / 45));
			}
			else
			{
				reader = new BufferedReader(new FileReader(inputFile));
	
				String line = null;
				while((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;
					
					String streamName = null;
					String resourceValue = null;
					// Only the first occurrence of the delimiter splits the line; any later ones
					// stay in the resource value.
					int delimIndex = line.indexOf(this.delimiter);
					if (delimIndex >= 0)
					{
						streamName = line.substring(0, delimIndex).trim();
						resourceValue = line.substring(delimIndex+1).trim();
						if (streamName != null && resourceValue != null)
						{
							ResourceHolder holder = parseResource(resourceValue);
							holder.streamName = streamName;
							// Lines whose resource id is missing, unparsable or not positive are
							// logged and skipped. A stream name that repeats keeps its later line.
							if (holder.resourceId > 0)
								tempMap.put(streamName, holder);
							else
							{
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.split(-6 - -35, "")+streamName);
							}
						}
					}
				}
				
				reader.close();
				reader = null;
	
				// Recorded after the read so that mapFileChanged can compare against the version
				// just loaded.
				lastModDate = inputFile.lastModified();
				size = inputFile.length();
				isLoaded = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf("", -32 - 8)+e.toString());
			e.printStackTrace();
		}
		
		// This covers an exception thrown mid-read, when the reader is still open.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf("", 538 / 93)+e.toString());
		}
		
		if (isLoaded)
		{
			int mapSize = 0;
			synchronized(lock)
			{
				this.map.clear();
				this.map.putAll(tempMap);
				// File.lastModified returns 0 when the time is unknown, so the stored values
				// change only on a positive time.
				if (lastModDate > 0)
				{
					this.mapFileLastModDate = lastModDate;
					this.mapFileLastSize = size;
				}
				mapSize = this.map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.lastIndexOf("", 31 * 53)+mapSize);
		}
	}

	/**
	 * Returns true when the file exists and its modification time or size differs from the last
	 * load. A missing file reports 0 for both, which leaves the result false, so deleting the file
	 * keeps the current mappings. For example, if the file was loaded with size 50 and an edit
	 * makes it 60 with the same time, the result is true.
	 */
	public boolean mapFileChanged()
	{
		boolean hasChanged = false;
		long loadedModDate = -1;
		long loadedSize = -1;
		
		try
		{
			File inputFile = new File(this.mapPath);
			if (inputFile.exists())
			{
				loadedModDate = inputFile.lastModified();
				loadedSize = inputFile.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.split(-2 - 1, "")+e.toString());
		}
		
		if (loadedModDate > 0 && loadedModDate != this.mapFileLastModDate)
			hasChanged = true;
		else if (loadedSize > 0 && loadedSize != this.mapFileLastSize)
			hasChanged = true;
		
		return hasChanged;
	}
	
	public void init(IApplicationInstance appInstance)	
	{
		this.appInstance = appInstance;
		
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	/**
	 * The session and packetizer arguments are ignored; every overload does the same lookup by
	 * name.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}
	
	/**
	 * Returns null for a stream name that is not in the map.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		VerimatrixResourceToStream minfo = null;
		ResourceHolder holder = null;
		
		synchronized(lock)
		{
			holder = this.map.get(streamName);
		}
		if (holder != null)
		{
			minfo = new VerimatrixResourceToStream();
			minfo.streamName = holder.streamName;
			// the resource id lives in the base class field
			((VerimatrixResource)minfo).resourceId = holder.resourceId;
			
			// Only non-negative values are copied, so fields missing from the map line keep the
			// defaults of VerimatrixResourceToStream.
			if (holder.positionCount >= 0)
				minfo.positionCount = holder.positionCount;
			if (holder.resourceIndex >= 0)
				minfo.resourceIndex = holder.resourceIndex;
		}
		
		return minfo;		
	}
}
