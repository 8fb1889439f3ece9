/*
 * Shadows org.farng.mp3.MP3File of jid3lib 0.5.4 with only the members the server calls, from a modified build:
 * the ID3v2 and ID3v1 tags of a file read through an IRandomAccessReader. The tag bytes are copied into a
 * temporary file that jid3lib's tag readers parse.
 */
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.ID3v1;
import org.farng.mp3.id3.ID3v1_1;
import org.farng.mp3.id3.ID3v2_2;
import org.farng.mp3.id3.ID3v2_3;
import org.farng.mp3.id3.ID3v2_4;

public class MP3File
{
	private AbstractID3v2 id3v2tag = null;
	private ID3v1 id3v1tag = null;

	public MP3File(IRandomAccessReader reader, boolean writeable) throws IOException
	{
		byte[] v2 = new byte[0];
		byte[] header = new byte[10];
		reader.seek(0);
		if (reader.read(header, 0, 10) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			int size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
			v2 = new byte[10 + size];
			System.arraycopy(header, 0, v2, 0, 10);
			reader.read(v2, 10, size);
		}
		byte[] v1 = new byte[0];
		long length = reader.length();
		if (length >= 128 + v2.length)
		{
			v1 = new byte[128];
			reader.seek(length - 128);
			reader.read(v1, 0, 128);
		}
		reader.seek(0);

		File tmp = File.createTempFile("id3tag", ".mp3");
		RandomAccessFile file = new RandomAccessFile(tmp, "rw");
		try
		{
			file.write(v2);
			file.write(v1);
			if (v2.length > 0)
			{
				try
				{
					// One parser is chosen by the major version byte, with anything but 2 or 3
					// going to ID3v2_4, and a failure leaves no tag. jid3lib's MP3File tries
					// ID3v2_4, then ID3v2_3, then ID3v2_2 until one reads.
					switch (v2[3])
					{
					case 2:
						id3v2tag = new ID3v2_2(file);
						break;
					case 3:
						id3v2tag = new ID3v2_3(file);
						break;
					default:
						id3v2tag = new ID3v2_4(file);
						break;
					}
				}
				catch (TagException e)
				{
					id3v2tag = null;
				}
			}
			if (v1.length > 0)
			{
				try
				{
					id3v1tag = new ID3v1_1(file);
				}
				catch (TagNotFoundException e)
				{
					try
					{
						id3v1tag = new ID3v1(file);
					}
					catch (TagNotFoundException e2)
					{
						id3v1tag = null;
					}
				}
			}
		}
		finally
		{
			file.close();
			tmp.delete();
		}
	}

	public boolean hasID3v2Tag()
	{
		return id3v2tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1tag != null;
	}

	public ID3v1 getID3v1Tag()
	{
		return id3v1tag;
	}
}
