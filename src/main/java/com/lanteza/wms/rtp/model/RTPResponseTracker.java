package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

// bytes and write requests of one RTSP response on their way to the socket
public class RTPResponseTracker extends ClientResponseTracker
{
}
