// Stand-in: MINA 1.1.7's NIO socket acceptor, own code, with the server's MINA fork's suspend(SocketAddress):
// the address stops taking new connections while the sessions it already has go on.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.support.BaseIoAcceptor;

public class SocketAcceptor extends BaseIoAcceptor
{
	private static final AtomicInteger nextId = new AtomicInteger();

	private final String threadName = "SocketAcceptor-" + nextId.getAndIncrement();
	private final Executor executor;
	private final SocketIoProcessor[] ioProcessors;
	private int processorDistributor = 0;
	private SocketAcceptorConfig defaultConfig = new SocketAcceptorConfig();
	private final Map<SocketAddress, Binding> bindings = new ConcurrentHashMap<SocketAddress, Binding>();
	private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<Runnable>();
	private Selector selector = null;
	private boolean workerRunning = false;

	private static class Binding
	{
		ServerSocketChannel channel;
		IoHandler handler;
		IoServiceConfig config;
		SocketAddress address;
	}

	public SocketAcceptor()
	{
		this(Runtime.getRuntime().availableProcessors() + 1, Executors.newCachedThreadPool());
	}

	public SocketAcceptor(int processorCount, Executor executor)
	{
		this.executor = executor;
		this.ioProcessors = new SocketIoProcessor[processorCount];
		for (int i = 0; i < processorCount; i++)
			ioProcessors[i] = new SocketIoProcessor(threadName + "." + i, executor);
	}

	public SocketAcceptorConfig getDefaultConfig()
	{
		return defaultConfig;
	}

	public void setDefaultConfig(SocketAcceptorConfig defaultConfig)
	{
		this.defaultConfig = defaultConfig == null ? new SocketAcceptorConfig() : defaultConfig;
	}

	/**
	 * The socket is bound on the calling thread, and only its selector registration is queued for
	 * the worker. So bind returns before the worker registers the channel, and a failed
	 * registration goes to ExceptionMonitor instead of the caller. MINA's SocketAcceptor waits for
	 * the worker and throws that failure from bind.
	 */
	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		if (handler == null)
			throw new NullPointerException("handler");
		if (config == null)
			config = getDefaultConfig();
		ServerSocketChannel channel = ServerSocketChannel.open();
		try
		{
			channel.configureBlocking(false);
			int backlog = 50;
			if (config instanceof SocketAcceptorConfig)
			{
				channel.socket().setReuseAddress(((SocketAcceptorConfig)config).isReuseAddress());
				backlog = ((SocketAcceptorConfig)config).getBacklog();
			}
			channel.socket().bind(address, backlog);
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
		final Binding binding = new Binding();
		binding.channel = channel;
		binding.handler = handler;
		binding.config = config;
		binding.address = address == null || ((InetSocketAddress)address).getPort() == 0 ? channel.socket().getLocalSocketAddress() : address;
		bindings.put(binding.address, binding);
		inWorker(new Runnable()
		{
			public void run()
			{
				try
				{
					binding.channel.register(selector, SelectionKey.OP_ACCEPT, binding);
				}
				catch (IOException e)
				{
					ExceptionMonitor.getInstance().exceptionCaught(e);
				}
			}
		});
		getListeners().fireServiceActivated(this, binding.address, handler, config);
	}

	/**
	 * An address that is not bound is ignored here, because close returns null for it. MINA's
	 * SocketAcceptor throws IllegalArgumentException for such an address.
	 */
	public void unbind(SocketAddress address)
	{
		Binding binding = close(address);
		if (binding != null)
			getListeners().fireServiceDeactivated(this, binding.address, binding.handler, binding.config);
	}

	public void unbindAll()
	{
		for (SocketAddress address : bindings.keySet())
			unbind(address);
	}

	// Stops taking connections on the address; the sessions already open stay as they are.
	public void suspend(SocketAddress address)
	{
		close(address);
	}

	private Binding close(SocketAddress address)
	{
		final Binding binding = bindings.remove(address);
		if (binding == null)
			return null;
		// the channel closes in the worker after its key is deregistered: only then is the port free
		final CountDownLatch closed = new CountDownLatch(1);
		inWorker(new Runnable()
		{
			public void run()
			{
				try
				{
					SelectionKey key = binding.channel.keyFor(selector);
					if (key != null)
					{
						key.cancel();
						selector.selectNow();
					}
					binding.channel.close();
				}
				catch (IOException e)
				{
					ExceptionMonitor.getInstance().exceptionCaught(e);
				}
				closed.countDown();
			}
		});
		try
		{
			closed.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return binding;
	}

	private synchronized void inWorker(Runnable task)
	{
		try
		{
			if (selector == null)
				selector = Selector.open();
		}
		catch (IOException e)
		{
			ExceptionMonitor.getInstance().exceptionCaught(e);
			return;
		}
		pending.add(task);
		if (!workerRunning)
		{
			workerRunning = true;
			executor.execute(new Runnable()
			{
				public void run()
				{
					Thread.currentThread().setName(threadName);
					work();
				}
			});
		}
		selector.wakeup();
	}

	private void work()
	{
		while (true)
		{
			try
			{
				selector.select();
				Runnable task;
				while ((task = pending.poll()) != null)
					task.run();
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext())
				{
					SelectionKey key = keys.next();
					keys.remove();
					if (key.isValid() && key.isAcceptable())
						accept((Binding)key.attachment());
				}
				synchronized (this)
				{
					if (bindings.isEmpty() && pending.isEmpty())
					{
						selector.selectNow();
						workerRunning = false;
						return;
					}
				}
			}
			catch (Throwable e)
			{
				ExceptionMonitor.getInstance().exceptionCaught(e);
			}
		}
	}

	private void accept(Binding binding)
	{
		SocketChannel ch = null;
		try
		{
			ch = binding.channel.accept();
			if (ch == null)
				return;
			SocketIoProcessor processor = ioProcessors[processorDistributor++ % ioProcessors.length];
			SocketSessionImpl session = new SocketSessionImpl(this, processor, getListeners(), binding.config, ch, binding.handler, binding.address);
			getFilterChainBuilder().buildFilterChain(session.getFilterChain());
			binding.config.getFilterChainBuilder().buildFilterChain(session.getFilterChain());
			binding.config.getThreadModel().buildFilterChain(session.getFilterChain());
			session.getIoProcessor().addNew(session);
		}
		catch (Throwable e)
		{
			ExceptionMonitor.getInstance().exceptionCaught(e);
			try
			{
				if (ch != null)
					ch.close();
			}
			catch (IOException e2)
			{
				ExceptionMonitor.getInstance().exceptionCaught(e2);
			}
		}
	}
}
