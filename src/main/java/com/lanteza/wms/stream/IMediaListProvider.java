package com.lanteza.wms.stream;

/**
 * Set on an application instance (setMediaListProvider) by code that supplies media lists of its own.
 */
public interface IMediaListProvider
{
}
