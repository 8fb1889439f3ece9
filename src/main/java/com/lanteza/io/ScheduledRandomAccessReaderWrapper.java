/*
 * Serves reads from in-memory blocks: currentBlock holds the data being read, and nextBlock an
 * optional read of the following block on a pool thread. read asks getBlock for the block holding
 * pos. getBlock reuses currentBlock, promotes nextBlock once its read finishes, or reads a new
 * block synchronously at pos. Every use of the wrapped reader locks on it, and the background read
 * restores the reader's position, so foreground seeks are not disturbed.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Buffers an IRandomAccessReader in blocks of readAheadSize bytes. Once the read position passes readAheadTrigger
 * bytes into the current block, the next block is read on the virtual host's IOScheduler. The wrapped reader is
 * left at the wrapper's position after each read or seek. Opening and closing the wrapper only resets its blocks:
 * the wrapped reader is opened and closed by its owner.
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	/**
	 * One block read. run fills the chunk with up to its limit from the chunk's position and then
	 * marks it complete. Other threads wait on the block's monitor until that happens.
	 */
	class ReadAheadBlock implements Runnable
	{
		FileChunk chunk = null;
		boolean complete = false;

		ReadAheadBlock(long pos, int size)
		{
			chunk = new FileChunk(pos, size);
		}

		public void run()
		{
			try
			{
				chunk.allocate();
				int len = 0;
				synchronized (reader)
				{
					long savePos = reader.getFilePointer();
					reader.seek(chunk.getPos());
					len = reader.read(chunk.getBuffer(), 0, chunk.getLimit());
					reader.seek(savePos);
				}
				// A -1 end-of-file result becomes length 0.
				chunk.setLength(Math.max(len, 0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error("ScheduledRandomAccessReaderWrapper.read: " + e.toString());
			}
			// Also reached after a caught exception, so threads in waitForComplete are released.
			synchronized (this)
			{
				complete = true;
				notifyAll();
			}
		}

		void waitForComplete()
		{
			synchronized (this)
			{
				while (!complete)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		}

		boolean contains(long filePos)
		{
			// Before completion the block claims its whole requested range (limit), and afterwards
			// only the bytes actually read (length). For example, a 16384-byte block that got 1000
			// bytes at end of file no longer contains its start plus 1000.
			return filePos >= chunk.getPos() && filePos < chunk.getPos() + (complete ? chunk.getLength() : chunk.getLimit());
		}
	}

	protected IMediaStream stream = null;
	protected IRandomAccessReader reader = null;
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = 8192;
	protected long pos = 0;
	protected int direction = 1;
	protected ReadAheadBlock currentBlock = null;
	protected ReadAheadBlock nextBlock = null;
	protected boolean open = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		// A non-positive size keeps the 16384 default. The trigger is used as given: 0 schedules
		// the next block right after the first read, and a value above the block size never
		// schedules one.
		this.readAheadSize = readAheadSize > 0 ? readAheadSize : this.readAheadSize;
		this.readAheadTrigger = readAheadTrigger;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.stream = stream;
	}

	public void open() throws IOException
	{
		// Starts at wherever the wrapped reader currently is.
		pos = reader.getFilePointer();
		currentBlock = null;
		nextBlock = null;
		open = true;
	}

	public void close() throws IOException
	{
		// Waits for a pending background read, so it is not still using the wrapped reader after
		// close.
		if (nextBlock != null)
			nextBlock.waitForComplete();
		currentBlock = null;
		nextBlock = null;
		open = false;
	}

	public boolean isOpen()
	{
		return open;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// Blocks are kept: if the new position still falls inside currentBlock or nextBlock,
		// getBlock reuses them.
		this.pos = pos < 0 ? 0 : pos;
		synchronized (reader)
		{
			reader.seek(this.pos);
		}
	}

	private void schedule(ReadAheadBlock block)
	{
		try
		{
			// Without a stream, stream list or virtual host there is no IOScheduler, so the block
			// is read on this thread.
			if (stream != null && stream.getStreams() != null && stream.getStreams().getVHost() != null)
			{
				stream.getStreams().getVHost().getIOScheduler().executeRaw(block);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error("ScheduledRandomAccessReaderWrapper.schedule: " + e.toString());
		}
		block.run();
	}

	private ReadAheadBlock getBlock(long filePos)
	{
		if (currentBlock != null && currentBlock.contains(filePos))
			return currentBlock;

		if (nextBlock != null && nextBlock.contains(filePos))
		{
			// Waits for the background read, then checks again, because a short read near end of
			// file can leave filePos outside the block.
			nextBlock.waitForComplete();
			if (nextBlock.contains(filePos))
			{
				currentBlock = nextBlock;
				nextBlock = null;
				return currentBlock;
			}
		}

		// A pending read is awaited before it is dropped. The new block is then read synchronously
		// starting exactly at filePos.
		if (nextBlock != null)
			nextBlock.waitForComplete();
		nextBlock = null;
		currentBlock = new ReadAheadBlock(filePos, readAheadSize);
		currentBlock.run();
		return currentBlock;
	}

	public int read(byte[] buf, int off, int size)
	{
		int total = 0;
		while (total < size)
		{
			FileChunk chunk = getBlock(pos).chunk;
			int blockOffset = (int)(pos - chunk.getPos());
			int avail = chunk.getLength() - blockOffset;
			// An empty or exhausted block means end of file. read returns what it has, which is 0
			// rather than -1 when nothing was read.
			if (avail <= 0)
				break;
			int len = Math.min(avail, size - total);
			System.arraycopy(chunk.getBuffer(), blockOffset, buf, off + total, len);
			total += len;
			pos += len;

			// Schedules the following block only when reading forward, nothing is pending, the
			// block was filled completely (so it is not at end of file) and pos is
			// readAheadTrigger bytes into it. Example with size 16384 and trigger 8192: reading
			// 8192 bytes from 0 leaves pos at 8192 and schedules a block at 16384, which getBlock
			// later promotes.
			if (direction >= 0 && nextBlock == null && chunk.getLength() == chunk.getLimit() && pos - chunk.getPos() >= readAheadTrigger)
			{
				nextBlock = new ReadAheadBlock(chunk.getPos() + chunk.getLength(), readAheadSize);
				schedule(nextBlock);
			}
		}
		// Leaves the wrapped reader at the wrapper's position for its other users.
		synchronized (reader)
		{
			reader.seek(pos);
		}
		return total;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	/**
	 * Name and file queries pass straight to the wrapped reader.
	 */
	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
