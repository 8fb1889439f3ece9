/*
 * Subclass whose publish and trim have empty bodies, so calling them does nothing.
 */
package com.lanteza.wms.stream;

/**
 * A stream with no client connection behind it: carries a name, properties and
 * the application's stream map so that readers and file lookups can be run for it.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
