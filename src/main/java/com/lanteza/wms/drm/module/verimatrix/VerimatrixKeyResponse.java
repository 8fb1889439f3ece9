/*
 * The request code fills the public fields, and isGoodKey decides whether the answer is usable.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the key server to a request: its HTTP status, the key bytes and the key URL
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * Needs a 2xx status and exactly CUPERTINO_KEYLENGTH key bytes.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
