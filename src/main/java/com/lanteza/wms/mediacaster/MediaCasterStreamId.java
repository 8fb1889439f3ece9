/*
 * Holds a stream name with its live stream packetizer and repeater names as plain mutable fields
 * with no validation, so any of them may be null; toString joins all three between fixed labels
 * and prints null for unset values.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
    /**
     * Package-private fields, so classes in this package can set them without the accessors.
     */
    String name = null;
    String liveStreamPacketizer = null;
    String liveStreamRepeater = null;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLiveStreamPacketizer()
    {
        return liveStreamPacketizer;
    }

    public void setLiveStreamPacketizer(String liveStreamPacketizer)
    {
        this.liveStreamPacketizer = liveStreamPacketizer;
    }

    public String getLiveStreamRepeater()
    {
        return liveStreamRepeater;
    }

    public void setLiveStreamRepeater(String liveStreamRepeater)
    {
        this.liveStreamRepeater = liveStreamRepeater;
    }

    @Override
    public String toString()
    {
        return FileChunk.split(-51 - 20, "") + name + Base64.lastIndexOf("", 60 + 44) + liveStreamPacketizer + Base64.lastIndexOf("", 1021 / 193) + liveStreamRepeater + "";
    }
}
