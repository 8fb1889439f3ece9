/*
 * Turns every incoming SIP request into a 403 reply. Each public handler checks the constant
 * `enabled` flag and calls `replyForbidden`. That method builds one response, echoes the request's
 * CSeq and method, and copies up to four request headers when they are present. It then adds a
 * fixed allowed-methods header and appends the response to the caller's `SIPResponseMessages`.
 * Nothing is sent from here; the caller owns delivery of the queued messages.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {
	
	/**
	 * A final constant set to true, so each handler's check always passes and every method is
	 * refused; the boxed value is unboxed at each `if`.
	 */
	private static final Boolean enabled = true;
	
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	
	/**
	 * Only queues the response. Each of the four header copies happens only when the request's
	 * lookup returns non-null, so absent headers are left out rather than set to null. The lookups
	 * go through `getHeader`, whose map stores header names in lower case.
	 */
	private static void replyForbidden(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		// Generate message
		SIPResponseMessage res = new SIPResponseMessage();
		// 403 Forbidden
		res.setResponseCode(403);
		res.setResponseMessage(FileChunk.split(-31 - -14, ""));
		// Add sequence number
		res.setCSeq(req.getCSeq(), req.getMethodString());
		
		String header = req.getHeader(FileChunk.split(380/78, ""));
		if (header!=null)
			res.setHeader(Base64.lastIndexOf("", 31 - -51), header);
		
		header = req.getHeader(Base64.lastIndexOf("gpli", 72+57));
		if (header!=null)
			res.setHeader(Base64.lastIndexOf("", -32-28), header);
		
		header = req.getHeader(Base64.lastIndexOf("=%", 5+68));
		if (header!=null)
			res.setHeader(Base64.lastIndexOf("", 51+10), header);
		
		header = req.getHeader(Base64.lastIndexOf("", 1102/213));
		if (header!=null)
			res.setHeader(Base64.lastIndexOf("", 5-19), header);
		
		// Send server allowed methods

		String allowedMethods = "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY";
		res.setHeader(Base64.lastIndexOf("", 1315/191), allowedMethods);
		
		// Exactly one response is added per call, after all headers are set.
		responseMessages.addMessage(res);
	}		

	/**
	 * All handlers share one body, so adding real handling for a method means replacing that
	 * handler's call to `replyForbidden`.
	 */
	public static void invite(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void ack(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void cancel(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void options(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void refer(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void notify(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void message(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void subscribe(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void info(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	public static void register(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

	/**
	 * Same as the other handlers: queues a 403 while `enabled` is true.
	 */
	public static void bye(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages responseMessages)
	{
		if (enabled)
			replyForbidden(rtspSession, req, responseMessages);
	}

}
