package com.lanteza.wms.vhost;

// A worker thread that drops its per-task context once a task is done
public interface IWorkerThreadClear
{
	public void clear();
}
