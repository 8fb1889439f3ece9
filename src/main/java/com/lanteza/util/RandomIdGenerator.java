/*
 * Hands out random positive int ids below maxId and never gives out an id that is still in use.
 * With a positive timeout, a released id goes into a map and a release-ordered queue, and
 * getNextId will not reissue it until doIdle finds it older than timeout. init must run before
 * getNextId because it creates the Random. All shared collections are read and written under
 * synchronized(this).
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
	 */
	public static final long TIMEOUT = 1000 * 60 * 10;
	private long timeout = TIMEOUT;
	
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledById = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;
	
	class IdHolder
	{
		long time = -1;
		Integer id = null;
	}
	
	public RandomIdGenerator()
	{
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		timeout = props.getPropertyLong(Base64.lastIndexOf("",63*57), timeout);
		// A timeout of zero or less turns off the recycle delay, so released ids can be reissued
		// at once.
		if (timeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.lastIndexOf("",56-21));
	}
	
	/**
	 * Claims a given value; returns -1 if it is already in use. A claimed id is also taken out of
	 * recycle storage so that doIdle will not touch it.
	 */
	public int tryToGetId(int value)
	{
		int id = value;
		Integer iId = new Integer(id);
		
		synchronized(this)
		{
			if (!usedIds.contains(iId))
			{
				usedIds.add(iId);
				
				if (timeout > 0)
				{
					IdHolder idh = recycledById.remove(iId);
					if (idh != null)
						recycleQueue.remove(idh);
				}
			}
			else
				id = -1;
		}
				
		return id;
	}
	
	public int getNextId()
	{
		int id = -1;
		
		while(true)
		{
			// nextInt gives 0 to maxId-1, and 0 is rejected below, so ids run from 1 to maxId-1;
			// maxId must be positive or nextInt throws.
			id = random.nextInt(maxId);
		
			if (id <= 0)
			{
				continue;
			}
		
			Integer iId = new Integer(id);
			
			if (timeout > 0)
			{
				synchronized(this)
				{
					// Ids still waiting out their delay count as taken, so the loop draws again.
					if (usedIds.contains(iId) || recycledById.containsKey(iId))
					{
						continue;
					}
					
					usedIds.add(iId);	
				}
			}
			else
			{
				synchronized(this)
				{
					if (usedIds.contains(iId))
					{
						continue;
					}
					
					usedIds.add(iId);
				}
			}
			break;
		}
		return id;
	}
	
	/**
	 * The id goes into recycle storage before it leaves usedIds, so at no moment is it missing
	 * from both and open to getNextId.
	 */
	public void releaseId(int id)
	{
		Integer iId = new Integer(id);
		
		if (timeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = iId;
			idHolder.time = System.currentTimeMillis();

			synchronized(this)
			{
				recycledById.put(iId, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		
		synchronized(this)
		{
			usedIds.remove(iId);
		}
	}
	
	public int getRecycleSize()
	{
		synchronized(this)
		{
			return recycledById.size();
		}
	}
	
	public int getRecycleDelaySize()
	{
		synchronized(this)
		{
			return recycleQueue.size();
		}
	}
	
	public void doIdle()
	{
		if (timeout > 0)
		{
			List<IdHolder> copy = new ArrayList<IdHolder>();
			synchronized(this)
			{
				copy.addAll(recycleQueue);
			}
			
			long curTime = System.currentTimeMillis();
			
			for(IdHolder idHolder : copy)
			{
				// The queue is in release order, so the scan stops at the first entry not yet
				// expired. Example: released at 1000 ms with timeout 600000, it expires once the
				// time passes 601000.
				if (idHolder.time + timeout < curTime)
				{
					synchronized(this)
					{
						recycledById.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return timeout;
	}
	
	public void setRandomIdGeneratorTimeout(long value)
	{
		timeout = value;
	}
}
