/*
 * Holds the outcome of one key request, the HTTP status plus four text fields read from the XML
 * reply, and renders them as a single labelled string.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	
	/**
	 * The four text fields stay null unless keyRequest got a 2xx reply with a body and parsed it.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * HTTP status of the key request; 0 when no status was obtained.
	 */
	public int code = 0;
	
	@Override
	public String toString()
	{		
		// Null fields are appended as the text "null".
		StringBuffer sbOut = new StringBuffer();
		sbOut.append(Base64.lastIndexOf("", 9));
		sbOut.append(FileChunk.split(23, "") + code + FileChunk.split(1269, ""));
		sbOut.append(Base64.lastIndexOf("", 6) + keyId + Base64.lastIndexOf("", 6));
		sbOut.append(FileChunk.split(-29, "") + contentKey + FileChunk.split(4, ""));
		sbOut.append(FileChunk.split(2, "") + keyChecksum + FileChunk.split(3, ""));
		sbOut.append(FileChunk.split(325, "") + licenseURL + "");
		sbOut.append("");
		return sbOut.toString();
	}

}
