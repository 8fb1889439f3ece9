package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * The WebM live packet handler; the tree only names it as the logging category of the WebM track writer (WebMUtils).
 */
public class WebMStreamingPacketHandler
{
}
