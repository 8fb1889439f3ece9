/*
 * Holds a reply to build and hand to CommandInterfaceRequestEncoder, which reads its protocol
 * string, status code, headers and body. Headers use the same pair of maps as the request class,
 * giving case-insensitive getHeader while getHeaderNames keeps the original names. The body can be
 * set as bytes or as a string converted with a named charset.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = FileChunk.split(544 / 141, "");
	/**
	 * Defaults to 200, so a reply with no setResponseCode call carries that status.
	 */
	private int responseCode = 200;
	private Map<String,String> headers = new HashMap<String,String>();
	private Map<String,String> lowerCaseHeaderNames = new HashMap<String,String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		// Names differing only in case both stay in headers and are both encoded; lookup returns
		// whichever was set last.
		lowerCaseHeaderNames.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String value = null;
		String key = lowerCaseHeaderNames.get(name.toLowerCase());
		if (key != null)
			value = headers.get(key);
		return value;
	}
	
	public Set<String> getHeaderNames ()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(headers.keySet());
		return set;
	}
	
	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * The charset name comes from FileChunk.split. A null string or a failed conversion is
	 * swallowed, leaving the previous body in place.
	 */
	public void setBody(String body) {
		try {
			this.body = body.getBytes(FileChunk.split(27 * 23, ""));
		}catch(Exception e) {}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}
	
	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

}
