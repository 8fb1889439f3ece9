package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * -1 means no track id has been set.
	 */
	private long trackId=-1;
	private long creationTime=0;
	private long modificationTime=0;
	private long duration=0;
	private int layer=0;
	private int alternateGroup=0;
	private int volume=0;
	private long trackWidth=0;
	private long trackHeight=0;
	private int flags=0;

	/**
	 * These Date fields hold the object's construction time until the matching setter runs. They
	 * do not start at the epoch.
	 */
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String aID, long aSize, long aOffset, long aDataSize)
	{
		super(aID, aSize, aOffset, aDataSize);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public String toString()
    {
		return FileChunk.split(898/232, "RPDrhe}ach-u{iaw)")+super.type+FileChunk.split(24 - 11, "!.`vwav`/")+super.offset+
		FileChunk.split(8 + 78, "zw+0 >f")+super.size+FileChunk.split(38 - -6, ",y|nsz[w.")+trackId+
		Base64.lastIndexOf("y>..<*6//x", 31 * 7)+duration+FileChunk.split(-6 - -35, "=}me`vjkkRnel0")+creationTimeDate+
		FileChunk.split(80 - 39, ")gdhdhfspfz{{B~u| ")+modificationTimeDate+Base64.lastIndexOf("~+2 !(\u0013,\"3 s", 36 + 58)+trackWidth+
		Base64.lastIndexOf("%ruijaCidigd+", 1020/199)+trackHeight+"}";
    }

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}


	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// Converts seconds on the file's epoch to Unix milliseconds. The file epoch is 2082844800
		// s earlier. Example: 2082844801 gives Date(1000). Values below the offset give dates
		// before the Unix epoch. The long arithmetic does not overflow for 32-bit inputs.
		this.creationTimeDate = new Date((creationTime-2082844800) * 1000);		
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}
	
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Same epoch shift as setCreationTime.
		this.modificationTimeDate = new Date((modificationTime-2082844800) * 1000);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags( int flags )
	{
		this.flags = flags;
	}

	public boolean isTrackEnabled()
	{
		// Each flag test looks at one bit, and the other bits in flags are ignored.
		return ( flags & 0x1 ) == 0x1;	
	}

	public boolean isTrackInMovie()
	{
		return ( flags & 0x2 ) == 0x2;	
	}

	public boolean isTrackInPreview()
	{
		return ( flags & 0x4 ) == 0x4;	
	}
	
	public boolean isTrackInPoster()
	{
		return ( flags & 0x8 ) == 0x8;	
	}
}
