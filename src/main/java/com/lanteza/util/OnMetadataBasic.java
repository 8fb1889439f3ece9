/*
 * Both rates start at -1, below any real rate.
 */
package com.lanteza.util;

/**
 * The data rates (kbit/s) announced by a stream's onMetaData message.
 */
public class OnMetadataBasic
{
	public double audiodatarate = -1;
	public double videodatarate = -1;
}
