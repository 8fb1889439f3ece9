package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
}
