/*
 * Identity is the position id string, made of resource id, position and session.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of a key server resource: the resource id, the key position and the session it is asked
 * for, and what the server answered (key bytes, key URL, and the URL base the session builds its
 * key URLs on)
 */
public class VerimatrixResource
{
	public long resourceId = -1;
	public long resourcePositionCount = 0;
	public String resourceStreamName = null;

	public byte[] keyBytes = null;
	public String encUrl = null;
	public String sessionKey = null;
	public long lastAccessTime = 0;

	public VerimatrixResource()
	{
	}

	/**
	 * The third argument is stored in resourceStreamName, which becomes the last part of the
	 * position id.
	 */
	public VerimatrixResource(long resourceId, long position, String sessionId)
	{
		this.resourceId = resourceId;
		this.resourcePositionCount = position;
		this.resourceStreamName = sessionId;
	}

	/**
	 * Example: resource 5, position 12 and session "abc" give "5/12/abc".
	 */
	public static String getPositionId(long resourceId, long position, String sessionId)
	{
		return resourceId + "/" + position + "/" + sessionId;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, resourcePositionCount, resourceStreamName);
	}

	/**
	 * Equality and hash use only the position id, so key bytes, URLs and access time are ignored,
	 * and two objects for the same key position are interchangeable as map keys.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof VerimatrixResource) && getPositionId().equals(((VerimatrixResource) obj).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
