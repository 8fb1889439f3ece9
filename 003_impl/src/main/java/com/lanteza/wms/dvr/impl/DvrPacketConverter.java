package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrPacketConverter;

public class DvrPacketConverter implements IDvrPacketConverter
{
}
