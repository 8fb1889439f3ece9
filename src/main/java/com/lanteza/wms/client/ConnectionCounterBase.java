/*
 * Abstract counter exposing a current count and a running total.
 */
package com.lanteza.wms.client;

/**
 * Common base of the connection and licence counters.
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();
}
