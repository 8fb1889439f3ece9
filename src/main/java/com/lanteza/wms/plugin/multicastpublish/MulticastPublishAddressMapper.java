package com.lanteza.wms.plugin.multicastpublish;

// maps published streams to multicast addresses; the tree only names this class (as a log category)
public class MulticastPublishAddressMapper
{
}
