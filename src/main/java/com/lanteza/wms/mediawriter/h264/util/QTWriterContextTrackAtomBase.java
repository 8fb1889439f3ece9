/*
 * Base for a sample table that fills a fixed-size block of rows in memory and spills each full
 * block to the context's shared temporary file. Subclasses write rows at currRow and call
 * flushBlock when the block fills. savedBlocks records where each spilled block lies, and getBlock
 * returns those blocks in order, then the partly filled one.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// Example: 4096 rows of 8 bytes give a 32768-byte block.
		block = new byte[this.rowsPerBlock*this.bytesPerRow];
	}
	

	public void insertBlock(int idx, String typeStr, long offset, int size)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, size);
		savedBlocks.add(idx, item);
	}

	/**
	 * Appends an 8-byte header (typeStr's first four bytes, then size) and size bytes of block,
	 * recording the position after the header. Locking the shared file stops different tables'
	 * seeks and writes from interleaving. On any exception the block is logged and not recorded.
	 */
	protected void flushBlock(byte block[], String typeStr, int size)
	{
		try
		{
			byte[] typeBytes = new byte[8];
			// typeStr must encode to at least four bytes.
			System.arraycopy(typeStr.getBytes(), 0, typeBytes, 0, 4);
			BufferUtils.intToByteArray(size, typeBytes, 4, 4);
	
			long filePos = 0;
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized (tmpOut)
			{
				tmpOut.seek(tmpOut.length());
				tmpOut.write(typeBytes);
				filePos = tmpOut.getFilePointer();
				tmpOut.write(block, 0, size);
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem item = new QTWriterTmpItem(typeStr, filePos, size); 
			savedBlocks.add(item);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.lastIndexOf("", 241/75)+e.toString());
		}
	}
	
	protected byte[] getSavedBlock(int idx)
	{
		byte[] buff = null;
		if (idx >= savedBlocks.size())
			return null;
		
		QTWriterTmpItem item = savedBlocks.get(idx);
		try
		{
			buff = new byte[item.getSize()];

			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized (tmpOut)
			{
				tmpOut.seek(item.getOffset());
				tmpOut.readFully(buff);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.split(704/126,"")+e.toString());
		}
		
		return buff;
	}
	
	/**
	 * Indexes below savedBlocks.size() are read back from the file. Any higher index returns a
	 * copy of the first currRow rows, or null when the current block is empty.
	 */
	public byte[] getBlock(int idx)
	{
		byte[] buff = null;
		if (idx < savedBlocks.size())
		{
			return getSavedBlock(idx);
		}
		if (currRow > 0)
		{
			int size = currRow*bytesPerRow;
			buff = new byte[size];
			System.arraycopy(block, 0, buff, 0, size);
		}
		return buff;
	}
	
	public int getBlockCount()
	{
		return savedBlocks.size() + (currRow > 0 ? 1 : 0);
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	public void flush()
	{
		
	}
	
	public int getAppendCount()
	{
		return appendCount;
	}
	
	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}
	
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}
	
	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
