/*
 * service logs the fcs command at debug level and writes nothing to the response, which is what
 * leaves the answer empty; the request is not otherwise read.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * RTMPT "fcs" requests (the ident request a tunnelling client may send before it opens a
 * session): they open no session and get an empty answer.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: " + requestMessage.getFcsCommand());
	}
}
