package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * A SanJoseRepeaterHolder as sent over RTMP: message type and timecode, a header block and the fragment bytes it carries.
 */
public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
