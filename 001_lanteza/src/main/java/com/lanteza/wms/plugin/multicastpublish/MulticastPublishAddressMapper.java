package com.lanteza.wms.plugin.multicastpublish;

public class MulticastPublishAddressMapper
{
}
