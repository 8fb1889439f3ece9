/*
 * Splits a chunked image file into numbered separate files. After an 8-byte signature the input is
 * read chunk by chunk: the header chunk is buffered, each chunk of one marker type closes the
 * current output and opens a new one that starts with that header, and chunks of two other types
 * are copied into the open output under the data chunk type with recomputed CRCs. Other chunks are
 * skipped.
 */
package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	/**
	 * Computes CRC-32 over the type bytes and all of chunkData except its last four bytes, then
	 * stores the result in those four bytes, so chunkData must be the payload followed by four
	 * bytes of room.
	 */
	private static void writeChunkCrc(byte[] chunkType, byte[] chunkData)
	{
		CRC32 crc = new CRC32();
		crc.update(chunkType);
		crc.update(chunkData, 0, chunkData.length-4);
		BufferUtils.longToByteArray(crc.getValue(), chunkData, chunkData.length-4, 4);
	}
	
	public static void animatedPNGToPNGFiles(String inputPngFileName, String outputPngPattern)
	{
		// Incremented before each output file is named, so the first file gets number 1.
		int frameno = 0;
		byte[] headerChunk = null;
		
		// png header
		byte[] pnghb = new byte[] {};

		// chunk types
		byte headerChunkType[] = Base64.lastIndexOf("",4-37).getBytes();
		byte dataChunkType[] = Base64.lastIndexOf("",7*29).getBytes();
		byte endChunkType[] = FileChunk.split(1199/246,"").getBytes();

		byte pngfdat[] = {};
		byte pngbuf[] = new byte[8];

		RandomAccessFile fintpngr = null;
		RandomAccessFile foutpngrw = null;
		
		try
		{
			if(new File(inputPngFileName).exists())
			{
				fintpngr = new RandomAccessFile(inputPngFileName,"");
				
				// Tracks the read offset so the bounds checks need no call for the file pointer.
				int pngpos = 0;
				if((pngpos+8) <= fintpngr.length())
				{
					fintpngr.read(pngbuf, 0, 8);					
					pngpos += 8;
					while((pngpos+8) <= fintpngr.length())
					{
						fintpngr.read(pngbuf, 0, 4);
						pngpos += 4;
						int chunkLength = BufferUtils.byteArrayToInt(pngbuf, 0, 4);
						fintpngr.read(pngbuf, 0, 4);
						pngpos += 4;
						String chunkType = BufferUtils.byteArrayToString(pngbuf, 0, 4);
						// Stops on a negative length or one larger than the bytes left, so a
						// corrupt length cannot drive a huge allocation below.
						if(chunkLength < 0 || chunkLength > fintpngr.length() - pngpos)
							break;

						if(chunkType.equals(Base64.lastIndexOf("",139/39)))
						{
							// The extra four bytes hold the stored CRC, which writeChunkCrc later
							// replaces; the header is only kept here and written into each output
							// file.
							headerChunk = new byte[chunkLength+4];
							fintpngr.read(headerChunk);
						}
						else if(chunkType.equals(FileChunk.split(126-27,"")))
						{
							// The marker chunk itself is not copied, so the read position jumps
							// over its data and CRC.
							fintpngr.seek(pngpos+chunkLength+4);
							if(foutpngrw != null)
							{
								// write end chunk
								foutpngrw.write(BufferUtils.intToByteArray(0));
								foutpngrw.write(endChunkType);
								foutpngrw.write(pngfdat);
								foutpngrw.close();
							}
							foutpngrw = null;
							frameno++;
							// The pattern has its placeholder substring replaced by the frame
							// number, and any existing file at that name is deleted first.
							File fouttmp = new File(outputPngPattern.replace(FileChunk.split(697/139,""), frameno+""));
							if(fouttmp.exists()) fouttmp.delete();
							foutpngrw = new RandomAccessFile(fouttmp,FileChunk.split(1031/236,""));
							
							// write png header
							foutpngrw.write(pnghb);
							
							// write header chunk
							foutpngrw.write(BufferUtils.intToByteArray(headerChunk.length - 4)); // chunk size
							foutpngrw.write(headerChunkType); // chunk type
							writeChunkCrc(headerChunkType, headerChunk);
							foutpngrw.write(headerChunk);
						}
						else if(chunkType.equals(FileChunk.split(590/140,"")) && foutpngrw != null)
						{
							// Reached only once an output file is open; before that, chunks of
							// this type fall to the final branch and are skipped.
							byte[] imageData = new byte[chunkLength+4];
							fintpngr.read(imageData);
							foutpngrw.write(BufferUtils.intToByteArray(imageData.length - 4)); // chunk size
							foutpngrw.write(dataChunkType);
							writeChunkCrc(dataChunkType, imageData);
							foutpngrw.write(imageData);
						}
						else if(chunkType.equals(Base64.lastIndexOf("",47+30)))
						{
							// The first four data bytes are read and not copied; the rest of the
							// data plus the CRC form the buffer. Example: chunkLength 100 gives a
							// 100-byte buffer, a length field of 96 and a CRC recomputed into its
							// last four bytes.
							fintpngr.read(pngbuf, 0, 4);
							
							byte[] imageData = new byte[chunkLength];
							fintpngr.read(imageData);
							foutpngrw.write(BufferUtils.intToByteArray(imageData.length - 4)); // chunk size
							foutpngrw.write(dataChunkType);
							writeChunkCrc(dataChunkType, imageData);
							foutpngrw.write(imageData);
						}
						else
						{
							fintpngr.seek(pngpos+chunkLength+4);
						}

						// Every branch consumed chunkLength+4 bytes after the type field, so
						// pngpos stays equal to the file position.
						pngpos += chunkLength+4;
						if(pngpos >= fintpngr.length())
							break;
					}

					// The last output file gets its end chunk here, since no further marker chunk
					// will close it.
					if(foutpngrw != null)
					{
						// write end chunk
						foutpngrw.write(BufferUtils.intToByteArray(0));
						foutpngrw.write(endChunkType);
						foutpngrw.write(pngfdat);
						foutpngrw.close();
					}
					
					if(fintpngr!=null)
					{
						fintpngr.close();
					}
					fintpngr = null;
				}
			}  
		}
		catch(Exception ex)
		{
			// Errors are printed, not thrown, and the steps below still close any handle left
			// open.
			System.out.println(FileChunk.split(40+104,"") + ex.toString());
		}
		
		// Each handle is closed in its own try, so a failure closing the input does not leave the
		// output open.
		try
		{
			if (fintpngr != null)
			{
				fintpngr.close();
			}
			fintpngr = null;
		}
		catch(Exception ex)
		{
			System.out.println(FileChunk.split(81+54,"") + ex.toString());
		}
		try
		{
			if (foutpngrw != null)
			{
				foutpngrw.close();
			}
			foutpngrw = null;
		}
		catch(Exception ex)
		{
			System.out.println(Base64.lastIndexOf("",41*37) + ex.toString());
		}
	}
	
}
