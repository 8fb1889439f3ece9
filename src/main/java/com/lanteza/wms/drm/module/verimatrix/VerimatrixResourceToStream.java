/*
 * A mapper returns it, and because it extends VerimatrixResource, equality still compares only the
 * inherited position id.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key server resource a stream is mapped to, with its key rotation settings
 * (-1: not set, the module's defaults apply)
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int resourceIndex = -1;
	public int rotateInterval = -1;
	public int liveRotateChunks = 0;
	public int vodRotateChunks = 0;
}
