package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long timeNow);
}
