/*
 * Response side of the provider contract: headers set, read and removed by key, the status code,
 * and the stream the body is written to.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public boolean containsHeader(String key);
	public void setHeader(String key, String val);
	public void removeHeader(String key);
	public void setIntHeader(String key, int value);
	public Map getHeaders();
	public String getHeader(String key);
	public void setResponseCode(int code);
	public int getIntHeader(String name);
	public int getHeaderSize();
}
