package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A group of idle worker threads; each idle client is handed to one worker in turn
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private Map<IIdleNotify, IdleWorkerUtil> clients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private int nextWorker = 0;

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			worker.start();
			workers.add(worker);
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerCreate(worker);
		}
		WMSLoggerFactory.getLogger(IdleWorkersUtil.class).debug("IdleWorkersUtil.start: workers: " + workers.size() + " pollFreq: " + pollFreq);
		for (IIdleNotify client : pendingClients)
			registerIdleClient(client);
		pendingClients.clear();
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		clients.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (workers.size() == 0)
		{
			pendingClients.add(client);
			return;
		}
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker = (nextWorker + 1) % workers.size();
		worker.registerIdleClient(client);
		clients.put(client, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		pendingClients.remove(client);
		IdleWorkerUtil worker = clients.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
