/*
 * Stores each destination's encode object by name, created through the subclass's createEncode,
 * under one lock that subclasses reuse for all their own state.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the video, audio and data sessions: the session lock and the encode state per destination.
 */
public abstract class TranscoderSessionBase<E extends TranscoderSessionEncodeBase>
{
	protected Object lock = new Object();
	/**
	 * A LinkedHashMap keeps destinations in the order they were added, which is the order
	 * getEncodes returns.
	 */
	protected Map<String, E> encodes = new LinkedHashMap<String, E>();

	protected abstract E createEncode(String name);

	public Object getLock()
	{
		return lock;
	}

	public E addEncodeSession(String name)
	{
		// Created outside the lock; adding a name that already exists replaces its earlier encode.
		E encode = createEncode(name);
		synchronized (lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public E getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public List<E> getEncodes()
	{
		synchronized (lock)
		{
			// A copy, so callers can iterate without holding lock while encodes are added.
			return new ArrayList<E>(encodes.values());
		}
	}
}
