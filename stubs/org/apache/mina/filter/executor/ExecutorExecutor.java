// Stand-in: the server's MINA fork's ExecutorExecutor: the executor that an ExecutorFilter hands its events to,
// running each on the server's own thread pool executor.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
