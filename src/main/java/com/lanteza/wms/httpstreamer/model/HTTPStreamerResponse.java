/*
 * HTTP response of the streamers, built on the RTMP-layer response message that it hands to the
 * HTTPResponse base.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		super(response);
	}
}
