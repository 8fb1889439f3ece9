/*
 * Plain record; level is 0, statement null and both context fields -1 until they are filled.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log line queued by the native session; level 1 debug, 2 info, 3 warn, 4 error, 5 fatal.
 * contextType/contextIndex name the native object it comes from (negative: the session itself).
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
