package com.lanteza.wms.mediacaster;

// marks a media caster that pulls its stream over an outbound RTMP NetConnection
public interface IMediaCasterNetConnection
{
}
