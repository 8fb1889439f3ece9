/*
 * Builds QuickTime/MP4-style atom trees in a RandomAccessFile and reopens an existing output file
 * so that new media can be appended to it. Each atom is written by reserving an 8-byte header with
 * startAtom, writing the body, and then calling stopAtom, which seeks back, fills in the real size
 * and type, and returns to the end of the body. Container atoms that stay open across calls keep
 * their body start on a stack in QTWriterContext: each writeStartXXX pushes and each writeStopXXX
 * pops, so they must nest strictly. Appending runs in two passes over a copy of the old movie
 * header held in a second file: loadForAppend does a PARSETEMP_OPEN pass that collects timescales,
 * durations, sample descriptions and the first table counts, and flushForAppend does a
 * PARSETEMP_CLOSE pass for the remaining sample tables just before the header is rebuilt.
 * writeMOOVAtom then writes each track's tables with the appended entries placed ahead of the
 * newly recorded ones.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;

/**
 * Static helpers only; all state lives in the QTWriterContext and QTWriterContextTrack objects
 * passed to each call.
 */
public class QTWriterUtils
{
	
	/**
	 * Chunk size of 49,152 bytes (8192*6), used by loadForAppend to copy the old movie header atom
	 * into the second file piece by piece.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 8192*6;
	
    // Writes the header of an atom opened by startAtom; atoms over 4GB use a 64-bit size header
    public static void stopAtom(RandomAccessFile out, QTWriterContext context, String type, long startLocation)
    {
        try
        {       	
			long currentLocation = out.getFilePointer();
            // Body length, because startLocation is the position just after the 8 reserved header
            // bytes.
            long atomSize = currentLocation - startLocation;		
			// The shared work buffer from the context is reused for every header, so this method
			// is not meant to run for two atoms at once on the same context.
			byte[] workBuffer = context.getWorkBuffer();
            // The 32-bit size field holds body plus 8 header bytes; a body of 4,294,967,288 bytes
            // gives exactly 0xFFFFFFFF and still takes the short header, one byte more switches to
            // the 64-bit form.
            if ((atomSize + 8) > 0xFFFFFFFFL)
            {
            	// Lands at startLocation - 12: the type field of the 8-byte atom written just in
            	// front of this atom's reserved header.
            	out.seek(out.getFilePointer() - atomSize - 16 + 4);
            	byte[] buf = new byte[4];
				out.read(buf, 0, 4);
				String atomNameCheck = FileChunk.split(57, "");
				try {
					// If the decode throws, atomNameCheck keeps the fallback value assigned just
					// above, which then goes into the comparison below.
					atomNameCheck = new String(buf, Base64.lastIndexOf("", 29));
				} catch(Exception e) {}
				// After the 4-byte read the pointer is at startLocation - 8; going back 8 more
				// puts it at startLocation - 16, the start of the preceding 8-byte atom.
				out.seek(out.getFilePointer() - 8);
				
				// Only when the preceding atom has one of the two accepted type names are its 8
				// bytes and the reserved header merged into one 16-byte header: size field 1,
				// type, then the 64-bit size including all 16 header bytes.
				if(atomNameCheck.equals(Base64.lastIndexOf("", 4)) || atomNameCheck.equals(Base64.lastIndexOf("", 567))) {
	                BufferUtils.intToByteArray(1, workBuffer, 0, 4);
					System.arraycopy(type.getBytes(), 0, workBuffer, 4, 4);
					BufferUtils.longToByteArray((atomSize + 16), workBuffer, 8, 8);
					out.write(workBuffer, 0, 16);
					// Returns the pointer to the end of the body so the caller continues writing
					// where it left off.
					out.seek(out.getFilePointer()+atomSize);
				}
				else {
					// From startLocation - 16 this moves to startLocation + atomSize, the end of
					// the body, leaving the header bytes untouched.
					out.seek(out.getFilePointer()+atomSize+16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(112, "") + context.getOutPath() + FileChunk.split(1, "") + atomNameCheck);
				}
            }
            else
            {
            	// Back to the start of the 8 reserved header bytes.
            	out.seek(out.getFilePointer() - atomSize - 8);
                    		
				// Size counts the header, e.g. a 100-byte body is written with size 108.
				BufferUtils.intToByteArray((int)(atomSize + 8), workBuffer, 0, 4);
                System.arraycopy(type.getBytes(), 0, workBuffer, 4, 4);
                out.write(workBuffer, 0, 8);
                // Moves the pointer back to the end of the body.
                out.seek(out.getFilePointer()+atomSize);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 161)+context.getOutPath()+Base64.lastIndexOf("", 84) + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Pass selectors for the loadForAppendParse methods: OPEN is the pass run by loadForAppend,
	 * CLOSE is the pass run by flushForAppend, and each table branch acts in only one of them.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;

	// Reserves 8 bytes for the atom header and returns the position of the atom body
	public static long startAtom(RandomAccessFile out, QTWriterContext context)
    {
        // Stays 0 if the write fails, so callers then get 0 as the body start.
        long startLocation = 0;
        try
        {
            // Eight zero bytes hold the place of the size and type that stopAtom writes later; the
            // returned position is the first byte of the body.
            out.writeLong(0);
            startLocation = out.getFilePointer();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(725, "")+context.getOutPath()+Base64.lastIndexOf("", 4) + e.toString());
            e.printStackTrace();
        }
        return startLocation;
    }

	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startLocation = startAtom(out, context);
			
			// Body is the major brand, its version as a 4-byte integer, then each compatible brand
			// in array order.
			out.write(context.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			
			String[] brands = context.getCompatibleBrands();
			for(int i=0; i< brands.length; i++)
				out.write(brands[i].getBytes());
			stopAtom(out, context, Base64.lastIndexOf("", -9), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 5)+context.getOutPath()+FileChunk.split(3, "") + e.toString());
		}
	}
	
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// Opening and closing at once makes an 8-byte atom with an empty body;
			// writeNewFileHeader places it directly in front of the media data header so the
			// over-4GB paths can take over its bytes.
			long startLocation = startAtom(out, context);
			stopAtom(out, context, FileChunk.split(3, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(5, "")+context.getOutPath()+FileChunk.split(111, "") + e.toString());
		}
	}
	
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// The media data atom stays open while samples are written, so its body start goes on
			// the context stack for writeStopMDAT to pop.
			context.pushStartLoc(startAtom(out, context));
			// Records where sample data begins, which is the same position startAtom just
			// returned.
			context.setMdatLocation(out.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 86)+context.getOutPath()+Base64.lastIndexOf("", 6) + e.toString());
		}
	}

	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// Current end of the file, which is the end of the appended media data.
			long mdatEnd = out.getFilePointer();
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if(mdatAppendAtom != null) {
				// Measured from the atom's own offset, so the value already includes its header;
				// e.g. an atom at 32 with the end at 1,000,032 gives 1,000,000.
				long mdatSize = mdatEnd - mdatAppendAtom.getOffset(); 
				
				// An existing 64-bit header keeps its shape; only the 8-byte large size after the
				// size and type fields is rewritten.
				if(mdatAppendAtom.getHeaderSize() > 8) {
					out.seek(mdatAppendAtom.getOffset()+8);
					byte[] buf8 = new byte[8];
					BufferUtils.longToByteArray(mdatSize, buf8, 0, 8);
					out.write(buf8);
				}
				else if(mdatSize > 0xFFFFFFFFL) {

					// Reads the type field of the 8-byte atom that sits just before the media data
					// header, to check it can be taken over.
					out.seek(mdatAppendAtom.getOffset()-4);
					byte[] buf = new byte[4];
					out.read(buf, 0, 4);
					
					String atomNameCheck = Base64.lastIndexOf("", 149);
					try {
						atomNameCheck = new String(buf, Base64.lastIndexOf("", 1769));
					} catch(Exception e) {}

					buf = new byte[16];
					// After the read the pointer is at the atom offset; stepping back 8 moves it
					// to the start of the preceding 8-byte atom.
					out.seek(out.getFilePointer()-8);
	            	
					// With an accepted preceding atom, 16 bytes are written from 8 bytes before
					// the old header: size field 1, type, then a 64-bit size of mdatSize + 8
					// because the atom now starts 8 bytes earlier.
					if(atomNameCheck.equals(Base64.lastIndexOf("", -19)) || atomNameCheck.equals(Base64.lastIndexOf("", -74))) {
		                BufferUtils.intToByteArray(1, buf, 0, 4);
						System.arraycopy(Base64.lastIndexOf("", -57).getBytes(), 0, buf, 4, 4);
						BufferUtils.longToByteArray((mdatSize + 8), buf, 8, 8);
						out.write(buf, 0, 16);
					}
					else {
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(165, "")+context.getOutPath()+Base64.lastIndexOf("", 2655) + atomNameCheck);
					}
				}
				else {
					// Still fits in 32 bits, so only the 4-byte size at the atom offset is
					// replaced.
					out.seek(mdatAppendAtom.getOffset());	                		
					byte[] buf4 = new byte[4];
					BufferUtils.longToByteArray(mdatSize, buf4, 0, 4);
					out.write(buf4);
				}
			}
			// Always returns to the end of the data so later writes go after it.
			out.seek(mdatEnd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(6, "")+context.getOutPath()+Base64.lastIndexOf("", 5) + e.toString());
		}
	}

	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// Pops the body start pushed by writeStartMDAT; this only matches if every container
			// opened after it has been closed.
			stopAtom(out, context, FileChunk.split(4, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", -33)+context.getOutPath()+FileChunk.split(85, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// Pushes the body start; writeStopMOOV pops it after all tracks have been closed.
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 42)+context.getOutPath()+Base64.lastIndexOf("", 4) + e.toString());
		}
	}

	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context)
	{	
		try
		{
			QTWriterUtils.stopAtom(out, context, FileChunk.split(38, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(109, "")+context.getOutPath()+FileChunk.split(6, "") + e.toString());
		}
	}	
	
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);		
			
			long timeMS = context.getTime();
			long duration = context.getDuration();
			// Version 1 is chosen only when the duration needs more than 32 bits; that version
			// widens the creation, modified and duration fields to 8 bytes.
			int atomVersion = duration >= 0x100000000L ? 1 : 0;
			
			// The context keeps the highest version used by any header so writeMOOVAtom can log a
			// warning once the whole header is done.
			context.updateHighestAtomVersion(atomVersion);

			out.write(atomVersion);
			out.write(BufferUtils.intToByteArray(0, 3)); // atom flags

			if(atomVersion > 0) {
				out.write(BufferUtils.longToByteArray(timeMS)); // creation
				out.write(BufferUtils.longToByteArray(timeMS)); // modified
			}
			else {
				out.write(BufferUtils.longToByteArray(timeMS, 4)); // creation
				out.write(BufferUtils.longToByteArray(timeMS, 4)); // modified
			}
			
			// The movie timescale is stored as a 32-bit field, so the long value is narrowed here.
			out.write(BufferUtils.intToByteArray((int)context.getTimescale())); // time scale
			
			if(atomVersion > 0) {
				out.write(BufferUtils.longToByteArray(duration));  // duration
			}
			else {
				out.write(BufferUtils.longToByteArray(duration, 4));  // duration
			}
			// 0x00010000 is 1.0 in 16.16 fixed point; the volume below is 1.0 in 8.8.
			out.write(BufferUtils.intToByteArray(0x00010000)); // rate
			out.write(BufferUtils.intToByteArray(0x0100, 2)); // volume
			out.write(BufferUtils.intToByteArray(0x0000, 2)); // reserved
			out.write(BufferUtils.intToByteArray(0x00000000)); // reserved
			out.write(BufferUtils.intToByteArray(0x00000000)); // reserved
			// matrix
			out.write(BufferUtils.intToByteArray(0x00010000)); // m1
			out.write(BufferUtils.intToByteArray(0x00000000)); // m2
			out.write(BufferUtils.intToByteArray(0x00000000)); // m3
			out.write(BufferUtils.intToByteArray(0x00000000)); // m4
			out.write(BufferUtils.intToByteArray(0x00010000)); // m5
			out.write(BufferUtils.intToByteArray(0x00000000)); // m6
			out.write(BufferUtils.intToByteArray(0x00000000)); // m7
			out.write(BufferUtils.intToByteArray(0x00000000)); // m8
			// The last matrix element uses 2.30 fixed point, where 0x40000000 is 1.0; with m1 and
			// m5 at 1.0 this is the identity matrix.
			out.write(BufferUtils.intToByteArray(0x40000000)); // m9
			out.write(BufferUtils.intToByteArray(0x00000000)); // preview time
			out.write(BufferUtils.intToByteArray(0x00000000)); // preview duration
			out.write(BufferUtils.intToByteArray(0x00000000)); // poster time
			out.write(BufferUtils.intToByteArray(0x00000000)); // selection time
			out.write(BufferUtils.intToByteArray(0x00000000)); // selection duration
			out.write(BufferUtils.intToByteArray(0x00000000)); // current time
			// The next free track id comes from the context.
			out.write(BufferUtils.intToByteArray(context.getNextTrackId())); // next track id
			QTWriterUtils.stopAtom(out, context, FileChunk.split(-42, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(33, "")+context.getOutPath()+FileChunk.split(1015, "") + e.toString());
		}
	}

	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			// Every container with a Start/Stop pair uses the same push here and pop in its Stop
			// method; a missing Stop makes later pops return the wrong start position.
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 4)+context.getOutPath()+Base64.lastIndexOf("", 123) + e.toString());
		}
	}
	
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 1219), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 20)+context.getOutPath()+Base64.lastIndexOf("", 799) + e.toString());
		}
	}	
	
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo, int trackId)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			
			long timeMS = context.getTime();
			// The track duration is asked for in the movie timescale, unlike writeAtomMDHD, which
			// uses the track's own timescale.
			long duration = trackInfo.getDuration(context.getTimescale());
			int atomVersion = duration >= 0x100000000L ? 1 : 0;
			
			context.updateHighestAtomVersion(atomVersion);
			
			out.write(atomVersion);
			
			int atomFlags = 1; // enabled
			// Track types 0 and 1 get flags 7 (enabled, in movie, in preview); any other type only
			// gets flag 1.
			if(trackInfo.getTrackType() == 0 || trackInfo.getTrackType() == 1)
				atomFlags |= 6; // in movie / in preview
			
			out.write(BufferUtils.intToByteArray(atomFlags, 3));
			
			if(atomVersion > 0) {
				out.write(BufferUtils.longToByteArray(timeMS)); // creation
				out.write(BufferUtils.longToByteArray(timeMS)); // modified
			}
			else {
				out.write(BufferUtils.longToByteArray(timeMS, 4)); // creation
				out.write(BufferUtils.longToByteArray(timeMS, 4)); // modified
			}
			
			// Callers pass a 0-based index, and the header stores it 1-based; writeAtomSTSD uses
			// the same +1 for the elementary stream id.
			out.write(BufferUtils.intToByteArray(trackId+1)); // track id
			out.write(BufferUtils.intToByteArray(0x00000000)); // reserved
			
			if(atomVersion > 0) {
				out.write(BufferUtils.longToByteArray(duration)); // duration
			}
			else {
				out.write(BufferUtils.longToByteArray(duration, 4)); // duration
			}
			
			out.write(BufferUtils.intToByteArray(0x00000000)); // reserved
			out.write(BufferUtils.intToByteArray(0x00000000)); // reserved
			out.write(BufferUtils.intToByteArray(0x00000000)); // layer / alt group
			out.write(BufferUtils.intToByteArray(0x0100, 2)); // volume
			out.write(BufferUtils.intToByteArray(0x0000, 2)); // reserved
			
			// matrix
			out.write(BufferUtils.intToByteArray(0x00010000)); // m1
			out.write(BufferUtils.intToByteArray(0x00000000)); // m2
			out.write(BufferUtils.intToByteArray(0x00000000)); // m3
			out.write(BufferUtils.intToByteArray(0x00000000)); // m4
			out.write(BufferUtils.intToByteArray(0x00010000)); // m5
			out.write(BufferUtils.intToByteArray(0x00000000)); // m6
			out.write(BufferUtils.intToByteArray(0x00000000)); // m7
			out.write(BufferUtils.intToByteArray(0x00000000)); // m8
			out.write(BufferUtils.intToByteArray(0x40000000)); // m9
			
			if(trackInfo.getTrackType() == 0) {
				int videoWidth = trackInfo.getWidth();
				int videoHeight = trackInfo.getHeight();
				
				// Width and height are 16.16 fixed point, so 1280 becomes 0x05000000; every track
				// type other than 0 writes zeros.
				out.write(BufferUtils.intToByteArray(videoWidth<<16)); // width
				out.write(BufferUtils.intToByteArray(videoHeight<<16)); // height
			}
			else {
				out.write(BufferUtils.intToByteArray(0x00000000)); // width
				out.write(BufferUtils.intToByteArray(0x00000000)); // height
			}
			QTWriterUtils.stopAtom(out, context, FileChunk.split(-5, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 153)+context.getOutPath()+FileChunk.split(19, "") + e.toString());
		}
	}

	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(-43, "")+context.getOutPath()+Base64.lastIndexOf("", 6) + e.toString());
		}
	}
	
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 6), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 3)+context.getOutPath()+Base64.lastIndexOf("", 6) + e.toString());
		}
	}	

	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);		
			long timeMS = context.getTime();
			// Duration in the track's own timescale, which is written just below instead of the
			// movie timescale.
			long duration = trackInfo.getDuration();
			int atomVersion = duration >= 0x100000000L ? 1 : 0;
			
			context.updateHighestAtomVersion(atomVersion);

			out.write(atomVersion);
			out.write(BufferUtils.intToByteArray(0, 3)); // atom flags
			if(atomVersion > 0) {
				out.write(BufferUtils.longToByteArray(timeMS)); // creation
				out.write(BufferUtils.longToByteArray(timeMS)); // modified
			}
			else {
				out.write(BufferUtils.longToByteArray(timeMS, 4)); // creation
				out.write(BufferUtils.longToByteArray(timeMS, 4)); // modified
			}
			out.write(BufferUtils.intToByteArray((int)trackInfo.getTimescale())); // time scale
			
			if(atomVersion > 0) {
				out.write(BufferUtils.longToByteArray(duration)); // duration
			}
			else {
				out.write(BufferUtils.longToByteArray(duration, 4)); // duration
			}
			
			out.write(BufferUtils.intToByteArray(0x15C7, 2)); // language
			out.write(BufferUtils.intToByteArray(0x0000, 2)); // quality
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 3), startLocation);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 40)+context.getOutPath()+Base64.lastIndexOf("", 69) + e.toString());
		}
	}
	
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			// Version byte and three flag bytes, then a 4-byte zero field before the handler type.
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));
			out.write(BufferUtils.intToByteArray(0));
			// The handler type string depends on the track type, with one default string for every
			// type other than 0 and 1.
			switch(trackInfo.getTrackType()) {
				case 0:
					out.write(Base64.lastIndexOf("", 87).getBytes());
					break;
				case 1:
					out.write(Base64.lastIndexOf("", 87).getBytes());
					break;
				default:
					out.write(FileChunk.split(1701, "").getBytes());
					break;
			}
			// Three reserved 32-bit zeros, then the handler name and a single zero byte ending it.
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(Base64.lastIndexOf("", 55).getBytes());
			out.write(0);
			QTWriterUtils.stopAtom(out, context, FileChunk.split(5, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 210)+context.getOutPath()+Base64.lastIndexOf("", 9) + e.toString());
		}		
	}

	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(25, "")+context.getOutPath()+FileChunk.split(108, "") + e.toString());
		}
	}
	
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 5), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 136)+context.getOutPath()+FileChunk.split(3, "") + e.toString());
		}
	}
	
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			// Version/flags, then a 2-byte balance and 2 reserved bytes, all zero.
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));
			out.write(BufferUtils.intToByteArray(0, 2));		
			out.write(BufferUtils.intToByteArray(0, 2));
			QTWriterUtils.stopAtom(out, context, FileChunk.split(4, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 54)+context.getOutPath()+FileChunk.split(-13, "") + e.toString());
		}
	}
	
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			out.write(0);
			// Flags value 1, followed by a 2-byte graphics mode and three 2-byte color values, all
			// zero.
			out.write(BufferUtils.intToByteArray(1, 3));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 150), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 65)+context.getOutPath()+FileChunk.split(-34, "") + e.toString());
		}
	}
	
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			// The body holds only zero version and flags.
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 6), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(33, "")+context.getOutPath()+FileChunk.split(6, "") + e.toString());
		}
	}

	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			// A second atom opens inside the first before anything is written, so the outer atom's
			// body starts with the inner atom's header.
			long dinfStart = QTWriterUtils.startAtom(out, context);
			
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));
			// Version/flags and an entry count of 1 for the single reference atom that follows.
			out.write(BufferUtils.intToByteArray(1));
			// The reference entry has flags 1, meaning the media data is in this same file, so it
			// carries no location string.
			long urlStart = QTWriterUtils.startAtom(out, context);
			out.write(0);
			out.write(BufferUtils.intToByteArray(0x000001, 3));
			// Closed innermost first: each stopAtom needs the pointer at the end of its own body
			// and returns it there, which is also the end of the enclosing body.
			QTWriterUtils.stopAtom(out, context, FileChunk.split(49, ""), urlStart);
			QTWriterUtils.stopAtom(out, context, FileChunk.split(11, ""), dinfStart);
			QTWriterUtils.stopAtom(out, context, FileChunk.split(4, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 65)+context.getOutPath()+Base64.lastIndexOf("", -4) + e.toString());
		}
	}

	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(176, "")+context.getOutPath()+Base64.lastIndexOf("", 6) + e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{
		try
		{
			QTWriterUtils.stopAtom(out, context, FileChunk.split(76, ""), context.popStartLoc());			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(169, "")+context.getOutPath()+FileChunk.split(92, "") + e.toString());
		}
	}
	
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo, int trackId)
	{		
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));
			// The entry count comes from the track's config count, while the loop below writes an
			// entry only for configs it can handle.
			out.write(BufferUtils.intToByteArray(trackInfo.getCodecConfigCount()));
			
			int configCount = 0;
			for(QTWriterContextTrackCodecConfig config : trackInfo.getCodecConfigs()) {
			    
                // Null entries write nothing and do not advance configCount.
                if (config == null) {
                    continue;
                } 
                else if (config.isPreFormatted()) {
                    out.write(config.getBytes());
                    continue;
                } 
                else if (   trackInfo.getSampleType() == 3
                		 || trackInfo.getSampleType() == 4) {
				
					// For sample types 3 and 4 each data type of the config becomes its own
					// minimal entry: 6 reserved bytes and a data reference index, with the data
					// type string used as the atom type.
					for(String textType : config.getDataTypes()) {
						
						long sdStart = startAtom(out, context);
						
						out.write(BufferUtils.intToByteArray(0));
						out.write(BufferUtils.intToByteArray(0, 2));
						// configCount + 1 is stored as the 2-byte data reference index, so the
						// first handled config gets 1.
						out.write(BufferUtils.intToByteArray((configCount+1), 2));
						
						QTWriterUtils.stopAtom(out, context, textType, sdStart);
					}
				}
                else if (trackInfo.getSampleType() == 0) {						
					
					String sampleDescriptionType = FileChunk.split(94, "");
					long sdStart = startAtom(out, context);
					
					// Video sample entry: 6 reserved bytes, the reference index, then 16 bytes of
					// zero version, revision and reserved fields before the picture size.
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray((configCount+1), 2));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(config.getVideoWidth(), 2));
					out.write(BufferUtils.intToByteArray(config.getVideoHeight(), 2));
					// 0x00480000 is 72.0 in 16.16 fixed point.
					out.write(BufferUtils.intToByteArray(0x00480000)); // dpi width
					out.write(BufferUtils.intToByteArray(0x00480000)); // dpi height
					out.write(BufferUtils.intToByteArray(0));
					// Frame count of 1 per sample.
					out.write(BufferUtils.intToByteArray(1, 2));
					String compressorName = Base64.lastIndexOf("", 4);
					// The compressor name field is a fixed 32 bytes: one length byte, then the
					// name characters, with the rest left zero.
					byte[] compressorNameBytes = new byte[32];
					compressorNameBytes[0] = (byte)(compressorName.length() & 0xFF);
					System.arraycopy(compressorName.getBytes(), 0, compressorNameBytes, 1, compressorName.length());
					out.write(compressorNameBytes);
					out.write(BufferUtils.intToByteArray(24, 2)); // depth
					// 65535 (-1 as a signed 16-bit value) means no color table follows.
					out.write(BufferUtils.intToByteArray(65535, 2)); // color table id
						
					// The H.264 decoder configuration is nested as a child atom inside the sample
					// entry, so it is closed before the entry itself.
					long avccStart = QTWriterUtils.startAtom(out, context);
					out.write(config.getH264CodecConfig());
					QTWriterUtils.stopAtom(out, context, FileChunk.split(84, ""), avccStart);
					
					QTWriterUtils.stopAtom(out, context, sampleDescriptionType, sdStart);
				}
                else if (trackInfo.getSampleType() == 1) {
					
					String sampleDescriptionType = FileChunk.split(4, "");
					long sdStart = startAtom(out, context);
					
					// Audio sample entry: 6 reserved bytes, the reference index, 2+2 bytes of
					// version and revision and a 4-byte vendor field, all zero apart from the
					// index.
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray((configCount+1), 2));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2)); // channel count
					out.write(BufferUtils.intToByteArray(16, 2)); // sample size
					out.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2)); // sample rate
					out.write(BufferUtils.intToByteArray(0, 2)); // reserved
					// The timescale in two bytes followed by two zero bytes forms a 16.16 value,
					// e.g. 44100 is written as 0xAC440000.
					out.write(BufferUtils.intToByteArray((int)trackInfo.getTimescale(), 2)); // sample rate
					out.write(BufferUtils.intToByteArray(0, 2)); // reserved
					
					// The elementary stream descriptor atom sits inside the sample entry and is
					// closed before it.
					long esdsStart = startAtom(out, context);
					
					out.write(BufferUtils.intToByteArray(0)); // version / flags
					
					// AAC DEC SPECIFIC CONFIG
					byte[] audioSpecificConfig = config.getAACCodecConfig();
					// Stays 0 when no AAC config is present, so the decoder-specific descriptor is
					// left out and the sizes below shrink to match.
					int audioSpecConfigSize = 0;
					if(audioSpecificConfig != null)
						audioSpecConfigSize = QTWriterUtils.descriptorSize(audioSpecificConfig.length);
					
					// 3 bytes of ES id and flags, plus the whole decoder config descriptor (13
					// fixed bytes plus the nested config), plus the 1-byte SL descriptor; for a
					// 2-byte config this gives 3 + 19 + 3 = 25.
					int esdDescOuterSize = 3 + QTWriterUtils.descriptorSize(13 + audioSpecConfigSize) + QTWriterUtils.descriptorSize(1);
					
					// elementary stream descriptor
					QTWriterUtils.writeDescriptor(out, 0x03, esdDescOuterSize);
					
					// The ES id is the 1-based track id, the same value writeAtomTKHD stores.
					out.write(BufferUtils.intToByteArray((trackId+1), 2));
					out.write(0x00); // no flags
					
					// DecoderConfigDescriptor
					QTWriterUtils.writeDescriptor(out, 0x04, 13 + audioSpecConfigSize);
					
					// 0x40 is the MPEG-4 audio object type.
					out.write(0x40); // object id value (extended)
					// Stream type 5 shifted left 2, with the upstream bit 0 and the reserved bit
					// 1, gives 0x15.
					out.write(0x15); // streamtype 0x05(audio << 2 incl reserved bits)
					// Buffer size takes 3 bytes; the two bitrates that follow take 4 bytes each,
					// so the fixed part totals 13 bytes.
					out.write(BufferUtils.intToByteArray((int)trackInfo.getAudESDSBufferSize(), 3)); // bufferSize 
					out.write(BufferUtils.intToByteArray((int)trackInfo.getAudESDSMaxRate())); // max bitrate
					out.write(BufferUtils.intToByteArray((int)trackInfo.getAudESDSAvgRate())); // average bitrate
					
					// The nested config is written only when present, matching how
					// audioSpecConfigSize was computed.
					if(audioSpecificConfig != null) {
						// DecSpecificInfoTag
						QTWriterUtils.writeDescriptor(out, 0x05, audioSpecificConfig.length);
						out.write(audioSpecificConfig);
					}
					
					// SLConfigDescrTag
					QTWriterUtils.writeDescriptor(out, 0x06, 1);
					// SL config payload byte 0x02.
					out.write(0x02);
					
					QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 5), esdsStart);
					QTWriterUtils.stopAtom(out, context, sampleDescriptionType, sdStart);
				}
                else if (trackInfo.getSampleType() == 2) {
					
					String sampleDescriptionType = Base64.lastIndexOf("", 3);
					long sdStart = startAtom(out, context);
					
					// Sample entry for sample type 2 (set by extractMP3CodecInfoFromPacket), with
					// a zero sample size and the sample rate in a 2-byte field.
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray((configCount+1), 2));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2)); // channel count
					out.write(BufferUtils.intToByteArray(0, 2)); // sample size
					out.write(BufferUtils.intToByteArray(0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(0, 2)); // reserved
					out.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2)); // sample rate
					out.write(BufferUtils.intToByteArray(0, 2)); // reserved
					QTWriterUtils.stopAtom(out, context, sampleDescriptionType, sdStart);
				}
				// Advanced only for configs that reach the type checks; null and raw entries leave
				// it alone.
				configCount++;
			}
			QTWriterUtils.stopAtom(out, context, FileChunk.split(-52, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 71)+context.getOutPath()+Base64.lastIndexOf("", 6) + e.toString());
			e.printStackTrace();
		}
    }
	
	// Total size of an MPEG-4 descriptor: tag byte, variable-length size field and payload
	static int descriptorSize(int length)
	{
        // l counts the 7-bit groups needed for the length, at least one.
        int l = 1;
		// E.g. length 100 needs one group (100 >> 7 is 0); length 200 needs two because 200 >> 7
		// is 1.
		while ((length >> (7 * l)) > 0)
			l++;
        // Payload plus one tag byte plus the size bytes: 100 gives 102, 200 gives 203.
        return length + 1 + l;		
	}
	
	// Writes a descriptor tag followed by its length in 7-bit groups
	static void writeDescriptor(RandomAccessFile out, int type, int length)
	{
		try
		{
	        // Equals l - 1, the number of size bytes that carry the 0x80 continuation bit.
	        int lengthLength = QTWriterUtils.descriptorSize(length) - length - 2;
			out.write(type);
			while(lengthLength > 0)
				out.write(0x80 | (length>>(7*lengthLength--)));
			// The last size byte has no continuation bit; for 200 it is 0x48, and 0x81 0x48
			// decodes as 1*128 + 72 = 200.
			out.write(0x7F & length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 180) + e.toString());
		}
	}
	
	
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{		
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTTS stts = trackInfo.getSTTS();
			
			boolean bAdjustAppendLast = false;
			
			long newLastBlockSamples = 0;
			long newLastBlockDuration = 0;
			int adjustAppendRepeat = 0;
			byte[] adjustAppendBlock = null;
			
			// need to insure timecodes to line up to new append position without jumps in timecode
			if(context.isAppend()) {
				// Only runs when the old file had samples and its time-to-sample table was
				// registered in the OPEN pass.
				if(trackInfo.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0) {
					long appendDuration = trackInfo.getAppendDuration();
					// Converts the old movie duration into this track's timescale, e.g. 10,000 at
					// movie scale 1000 and track scale 90,000 gives 900,000.
					long appendDurationShouldExpectedAtTimeMS = context.getAppendDuration() * trackInfo.getTimescale() / context.getTimescale();
					// Gap between where the old movie ends and where this track's old samples end;
					// with 897,000 already covered the gap is 3,000.
					long calculatedNewSignal = appendDurationShouldExpectedAtTimeMS - appendDuration; 
					// A negative gap is treated as none, so tracks that run long are never
					// shortened.
					if(calculatedNewSignal < 0) calculatedNewSignal = 0;
					if(calculatedNewSignal > 0) {
						bAdjustAppendLast = true;
						// Entries are 8 bytes each (sample count, then delta), so the last entry
						// of the last old block starts at (entryCount - 1) * 8.
						adjustAppendBlock = stts.getBlock(stts.getAppendBlockCount()-1);
						int entryCount = adjustAppendBlock.length/8;
						newLastBlockSamples = BufferUtils.byteArrayToLong(adjustAppendBlock, (entryCount-1)<<3, 4);
						newLastBlockDuration = BufferUtils.byteArrayToLong(adjustAppendBlock, ((entryCount-1)<<3)+4, 4);
						// With more than one sample, the last entry is split so only the final
						// sample gets the gap: (300, 3000) becomes (299, 3000) and (1, 6000).
						if(newLastBlockSamples > 1) {
							// The split adds one entry, which must be included in the entry count
							// written below.
							adjustAppendRepeat++;
							byte[] newAppendBlock = new byte[adjustAppendBlock.length + 8];
							System.arraycopy(adjustAppendBlock, 0, newAppendBlock, 0, adjustAppendBlock.length);
							adjustAppendBlock = newAppendBlock;
							BufferUtils.longToByteArray(newLastBlockSamples-1, adjustAppendBlock, ((entryCount-1)<<3)+0, 4);
							BufferUtils.longToByteArray(1, adjustAppendBlock, ((entryCount)<<3)+0, 4);
							BufferUtils.longToByteArray(newLastBlockDuration+calculatedNewSignal, adjustAppendBlock, ((entryCount)<<3)+4, 4);
						}
						else {
							// A single-sample entry just has the gap added to its delta.
							BufferUtils.longToByteArray(newLastBlockDuration+calculatedNewSignal, adjustAppendBlock, ((entryCount-1)<<3)+4, 4);
						}
					}
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 79) + context.getOutPath() + FileChunk.split(-27, "") + appendDuration + "" + appendDurationShouldExpectedAtTimeMS + "" + calculatedNewSignal + "" + trackInfo.getTrackType());
				}
			}

			// Entry count covers the current entries, the old file's entries and the extra split
			// entry if one was made.
			int totalItemCount = stts.getItemCount() + stts.getAppendCount() + adjustAppendRepeat;
			
			if(totalItemCount > 0 ) {
				out.write(BufferUtils.intToByteArray(totalItemCount));
				int totalBlockCount = stts.getBlockCount();
				int appendBlocks = stts.getAppendBlockCount();
				// Old blocks were inserted first, at indices 0 to appendBlocks - 1, so they are
				// written ahead of the current blocks.
				for(int b=0; b<totalBlockCount; b++) {
					byte[] block = stts.getBlock(b);
					if(block != null) {
						// The adjusted copy takes the place of the last old block; the stored
						// block is left unchanged.
						if(bAdjustAppendLast && b == (appendBlocks-1)) {
							out.write(adjustAppendBlock);
						}
						else {
							out.write(block);
						}
					}
				}
			}
			else {
				// An empty table still writes its 4-byte entry count of 0.
				out.write(BufferUtils.intToByteArray(0));
			}
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 4), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", -13)+context.getOutPath()+FileChunk.split(759, "") + e.toString());
		}
	}
	
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{		
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC stsc = trackInfo.getSTSC();
			// Old entries and current entries are written in block order under one combined count.
			int totalItemCount = stsc.getItemCount() + stsc.getAppendCount();
			out.write(BufferUtils.intToByteArray(totalItemCount));
			if(totalItemCount > 0) {
				int totalBlockCount = stsc.getBlockCount();
				for(int b=0; b<totalBlockCount; b++) {
					byte[] block = stsc.getBlock(b);
					if(block != null)
						out.write(block);
				}
			}
			QTWriterUtils.stopAtom(out, context, FileChunk.split(5, ""), startLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(6, "")+context.getOutPath()+Base64.lastIndexOf("", 65) + e.toString());
		}
	}
	
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{		
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSZ stsz = trackInfo.getSTSZ();
			// Set in the CLOSE pass when the old file used one fixed sample size that the current
			// table cannot share, so every old sample must get its own size entry.
			if(stsz.isAppendNeedToExpand()) {
				
				trackInfo.getSTTS();
				
				long defaultSampleSize = 0;
				
				// Count is the current explicit entries plus one entry per old sample; the default
				// size is 0 so readers use the table.
				int totalItemCount = (int)(stsz.getItemCount() + trackInfo.getAppendSampleCount());
				out.write(BufferUtils.intToByteArray((int)defaultSampleSize));
				out.write(BufferUtils.intToByteArray(totalItemCount));
				
				// the appended file's samples all share one size, written out as explicit entries
				long appendSampleSize = stsz.getAppendSampleSize();
				// One 16,384-byte block with 4096 copies of the old fixed size, written as many
				// times as needed.
				byte[] sampleSizeBlock = new byte[4096*4];
				for(int i=0; i<4096; i++)
					BufferUtils.longToByteArray(appendSampleSize, sampleSizeBlock, i<<2, 4);
								
				long appendSamples = trackInfo.getAppendSampleCount();
				long totalWrittenSampleSizes = 0;
				// E.g. 10,000 old samples are written as 4096, 4096 and 1808 entries; with 0 old
				// samples one empty write happens.
				do {
					long writeBlockSamples = appendSamples;
					if(writeBlockSamples > 4096)
						writeBlockSamples = 4096;
					out.write(sampleSizeBlock, 0, (int)(writeBlockSamples*4));
					totalWrittenSampleSizes += writeBlockSamples;
					appendSamples -= writeBlockSamples;
				} while(appendSamples > 0);		 
				
				// The current explicit sizes follow the old ones, in the same order as the other
				// tables.
				int totalBlockCount = stsz.getBlockCount();
				for(int b=0; b<totalBlockCount; b++) {
					byte[] block = stsz.getBlock(b);
					if(block != null)
						out.write(block);
				}
			}
			else {
				
				long defaultSampleSize = 0;
				int totalItemCount = stsz.getItemCount() + stsz.getAppendCount();
				
				// When every sample shares one size, only that size and the total count are
				// stored, e.g. size 1024 with 500 current and 300 old samples gives count 800 and
				// no table.
				if(stsz.isAllSameSize()) {
					defaultSampleSize = stsz.getFixedSize();
					totalItemCount = (int)(stsz.getItemCount() + trackInfo.getAppendSampleCount());
				}
				
				out.write(BufferUtils.intToByteArray((int)defaultSampleSize));
				out.write(BufferUtils.intToByteArray(totalItemCount));
				// Blocks are written only when there is no shared size and at least one entry.
				if(defaultSampleSize == 0 && totalItemCount > 0) {
					int totalBlockCount = stsz.getBlockCount();
					for(int b=0; b<totalBlockCount; b++) {
						byte[] block = stsz.getBlock(b);
						if(block != null)
							out.write(block);
					}
				}
			}
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 118), startLocation);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(137, "")+context.getOutPath()+FileChunk.split(156, "") + e.toString());
		}
	}

	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{		
		try
		{
			boolean usePrimaryType = true;
			long startLocation = QTWriterUtils.startAtom(out, context);
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTCO stco = trackInfo.getSTCO();

			// Widening is needed when appending and the old chunk offsets were 32-bit; this branch
			// writes every entry as 8 bytes.
			boolean changeAppend64 = context.isAppend() && !stco.isAppend64Bit();

			int totalItemCount = stco.getItemCount() + stco.getAppendCount();
			out.write(BufferUtils.intToByteArray(totalItemCount));
			if(totalItemCount > 0) {
				int totalBlockCount = stco.getBlockCount();
				for(int b=0; b<totalBlockCount; b++) {
					byte[] block = stco.getBlock(b);
					if(block != null) {
						if(changeAppend64 && b < stco.getAppendBlockCount()) {
							// widen 32-bit chunk offsets of the appended file to 64-bit
							int blockItems = block.length/4;
							// Each 4-byte entry is copied into 8 bytes with the same value, e.g. a
							// full block of 16,384 bytes becomes 32,768.
							byte[] block64 = new byte[blockItems*8];
							for(int i=0; i<blockItems; i++) {
								long curLong = BufferUtils.byteArrayToLong(block, i<<2, 4);
								BufferUtils.longToByteArray(curLong, block64, i<<3, 8);
							}
							out.write(block64);
						}
						else {
							out.write(block);
						}
					}
				}
			}
			QTWriterUtils.stopAtom(out, context, usePrimaryType?FileChunk.split(3, ""):Base64.lastIndexOf("", 1431), startLocation);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 3135)+context.getOutPath()+Base64.lastIndexOf("", 29) + e.toString());
		}
	}
	
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{		
		try
		{
			long startLocation = QTWriterUtils.startAtom(out, context);
			out.write(0);
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS stss = trackInfo.getSTSS();
			
			int totalItemCount = stss.getItemCount() + stss.getAppendCount();
			out.write(BufferUtils.intToByteArray(totalItemCount));
			
			if(totalItemCount > 0) {
				int totalBlockCount = stss.getBlockCount();
				for(int b=0; b<totalBlockCount; b++) {
					byte[] block = stss.getBlock(b);
					if(block != null)
						out.write(block);
				}
			}
			QTWriterUtils.stopAtom(out, context, Base64.lastIndexOf("", 735), startLocation);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 207)+context.getOutPath()+Base64.lastIndexOf("", 12) + e.toString());
		}
	}
	
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack trackInfo)
	{		
		try
		{
			QTWriterContextTrackCTTS ctts = trackInfo.getCTTS();
			
			// The atom is left out entirely when no old entries were loaded and all current
			// offsets are zero.
			if(ctts.getAppendCount() != 0 || !ctts.isAllZero()) {
				
				long startLocation = QTWriterUtils.startAtom(out, context);
	
				int totalItemCount = ctts.getItemCount() + ctts.getAppendCount();
				
				boolean bAppendOffset = false;
				trackInfo.getSTTS();
				// The old file had samples but no offset table, so one leading entry is needed to
				// cover those samples before the current entries.
				if(context.isAppend() && ctts.getAppendCount() == 0 && trackInfo.getAppendSampleCount() > 0)
					bAppendOffset = true;
				
				if(bAppendOffset)
					totalItemCount++;
	
				// 8 bytes: zero version / flags followed by the entry count
				out.write(BufferUtils.longToByteArray(totalItemCount));
				
				if(totalItemCount > 0) {
					
					if(bAppendOffset) {
						// The leading entry holds the old sample count and a zero offset; the last
						// four bytes of buf stay zero.
						byte[] buf = new byte[8];
						BufferUtils.longToByteArray(trackInfo.getAppendSampleCount(), buf, 0, 4);
						out.write(buf);
					}
					
					int totalBlockCount = ctts.getBlockCount();
					for(int b=0; b<totalBlockCount; b++) {
						byte[] block = ctts.getBlock(b);
						if(block != null)
							out.write(block);
					}
				}
				QTWriterUtils.stopAtom(out, context, FileChunk.split(1617, ""), startLocation);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 34)+context.getOutPath()+Base64.lastIndexOf("", 125) + e.toString());
		}
	}
	
	public static boolean loadForAppendParseSTBL(int version, RandomAccessFile in, long length, QTWriterContextTrack trackInfo)
	{
		boolean result = true;
		try
		{
			// Counts header and body bytes of each child so the loop stops once the parent's body
			// length is used up.
			long stblParsed = 0;
			do
			{
				long origLocation;
				
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				stblParsed += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(3127, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", -46) + atom.toString());
				if(atom.getType().equals(Base64.lastIndexOf("", 20))) {
					if(version == PARSETEMP_OPEN) {						
						// Every branch saves the position just after the child header and seeks
						// back to it afterwards, so the skip below always moves over exactly the
						// child's body.
						origLocation = in.getFilePointer();
						// Skips the 4 bytes of version and flags to reach the entry count.
						in.seek(origLocation + 4);
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						long itemCount = BufferUtils.byteArrayToLong(buf4, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(63, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 6) + itemCount);
						QTWriterContextTrackSTTS stts = trackInfo.getSTTS();
						
						long blockOffset = 0;
						long remainingItems = itemCount;
						// Position of the first entry; blocks are registered by their offset in
						// this file rather than copied.
						long dataOffset = in.getFilePointer();
						byte[] dataBlock = new byte[4*4096*2];
						long appendSampleCount = 0;
						// Entries are registered in blocks of at most 4096, 8 bytes each; an empty
						// table still registers one zero-length block, leaving the block count at
						// 1.
						do {
							long writeBlockItems = remainingItems;
							if(writeBlockItems > 4096)
								writeBlockItems = 4096;
							// Block n starts at dataOffset + n * 32,768 bytes, i.e. 4096 entries
							// of 8 bytes.
							stts.insertBlock((int)blockOffset, FileChunk.split(4, ""), dataOffset+(blockOffset*4096*2*4), (int)(writeBlockItems*8));
							in.readFully(dataBlock, 0, (int)(writeBlockItems*8));
							
							// The first 4 bytes of each entry are its sample count; their sum is
							// the number of samples in the old track.
							for(int j=0; j<writeBlockItems; j++)
								appendSampleCount += BufferUtils.byteArrayToLong(dataBlock, j<<3, 4);
							
							blockOffset++;
							remainingItems -= writeBlockItems;
						} while(remainingItems > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(6, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 63) + appendSampleCount);
						// This total is what writeAtomSTTS, writeAtomCTTS, writeAtomSTSZ and the
						// chunk count in loadForAppendParseMOOV rely on.
						trackInfo.setAppendSampleCount(appendSampleCount);
						stts.setAppendCount((int)itemCount);
						stts.setAppendBlockCount((int)blockOffset);
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(Base64.lastIndexOf("", 1961))) {
					if(version == PARSETEMP_CLOSE) {
						origLocation = in.getFilePointer();
						in.seek(origLocation + 4);
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						long itemCount = BufferUtils.byteArrayToLong(buf4, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 6) + trackInfo.getContext().getOutPath() + FileChunk.split(7, "") + itemCount);
						QTWriterContextTrackSTSS stss = trackInfo.getSTSS();
						
						long blockOffset = 0;
						long remainingItems = itemCount;
						long dataOffset = in.getFilePointer();
						do {
							long writeBlockItems = remainingItems;
							if(writeBlockItems > 4096)
								writeBlockItems = 4096;
							// Sync-sample entries are 4 bytes each, so block n starts at
							// dataOffset + n * 16,384 and nothing needs to be read.
							stss.insertBlock((int)blockOffset, FileChunk.split(28, ""), dataOffset+(blockOffset*4096*4), (int)(writeBlockItems*4));
							blockOffset++;
							remainingItems -= writeBlockItems;
						} while(remainingItems > 0);
						stss.setAppendCount((int)itemCount);
						stss.setAppendBlockCount((int)blockOffset);
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(Base64.lastIndexOf("", 1015))) {
					if(version == PARSETEMP_OPEN) {
						origLocation = in.getFilePointer();
						// Tracks how many body bytes have been consumed, so the loop can stop when
						// the parent's data size is reached.
						int stsdParsed = 0;
						in.seek(origLocation + 4);			// skip version / flags
						stsdParsed += 4;
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						stsdParsed += 4;
						int sampleCnt = BufferUtils.byteArrayToInt(buf4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 2205) + trackInfo.getContext().getOutPath() + FileChunk.split(1295, "") + sampleCnt);
						
						for(int s=0; s<sampleCnt; s++) {
							
							QTAtom stsdAtom = QTUtils.readAtomHeader(in);
							if (stsdAtom == null)
								break;
							stsdParsed += stsdAtom.getHeaderSize();
	
							// Only the first entry's type decides the track's sample type (0 to 4,
							// matching the branches of writeAtomSTSD); other types only log a
							// warning.
							if(s == 0) {
								String sampleType = stsdAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 4) + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 127) + sampleType);
								if(sampleType.equals(FileChunk.split(4, "")))
									trackInfo.setSampleType(0);
								else if(sampleType.equals(FileChunk.split(225, "")))
									trackInfo.setSampleType(1);
								else if(sampleType.equals(FileChunk.split(1073, "")))
									trackInfo.setSampleType(2);
								else if(sampleType.equals(FileChunk.split(5, "")))
									trackInfo.setSampleType(3);
								else if(sampleType.equals(Base64.lastIndexOf("", 2065)))
									trackInfo.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(345, "") + trackInfo.getContext().getOutPath() + FileChunk.split(-44, "") + sampleType);
							}
							
							// An entry claiming more data than the whole parent body stops the
							// loop before allocating a buffer for it.
							if(stsdAtom.getDataSize() > atom.getDataSize())
								break;
							
							// Rebuilds each entry with a fresh 8-byte header (32-bit size, type)
							// so it can be written back as a complete atom.
							byte[] atomBuf = new byte[(int)stsdAtom.getDataSize()+8];
							BufferUtils.longToByteArray(8+stsdAtom.getDataSize(), atomBuf, 0, 4);
							System.arraycopy(stsdAtom.getType().getBytes(), 0, atomBuf, 4, 4);
							in.readFully(atomBuf, 8, (int)stsdAtom.getDataSize());
							
							stsdParsed += atomBuf.length;

							QTWriterContextTrackCodecConfig trackCodecConfig = new QTWriterContextTrackCodecConfig();
							trackCodecConfig.setBytes(atomBuf);
							trackInfo.addCodecConfig(trackCodecConfig);
							
							// Stops once the consumed bytes reach the parent's data size, even if
							// fewer entries than the stated count have been read.
							if(stsdParsed >= atom.getDataSize())
								break;
						}
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(Base64.lastIndexOf("", -9))) {
					if(version == PARSETEMP_CLOSE) {
						origLocation = in.getFilePointer();
						in.seek(origLocation + 4);
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						long defaultSampleSize = BufferUtils.byteArrayToLong(buf4, 0, 4);
						
						long itemCount = 0;
						// The entry count is read only when the default size is 0; with a fixed
						// size, itemCount stays 0 because no table follows.
						if(defaultSampleSize == 0) {
							in.readFully(buf4);
							itemCount = BufferUtils.byteArrayToLong(buf4, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(4, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 39) + itemCount + "" + defaultSampleSize);
						QTWriterContextTrackSTSZ stsz = trackInfo.getSTSZ();
						// An old fixed size can be kept only if the current table also uses one
						// fixed size with the same value; otherwise writeAtomSTSZ is told to
						// expand the old samples into explicit entries.
						if(defaultSampleSize != 0) {
							if(stsz.isAllSameSize()) {
								if(stsz.getFixedSize() != defaultSampleSize) {
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else {
								stsz.setAppendNeedToExpand(true);
							}
						}
						else {
							// An old explicit table rules out a shared size for the whole track,
							// and its 4-byte entries are registered in blocks of 4096.
							stsz.setIsAllSameSize(false);
							long blockOffset = 0;
							long remainingItems = itemCount;
							long dataOffset = in.getFilePointer();
							do {
								long writeBlockItems = remainingItems;
								if(writeBlockItems > 4096)
									writeBlockItems = 4096;
								stsz.insertBlock((int)blockOffset, FileChunk.split(5, ""), dataOffset+(blockOffset*4096*4), (int)(writeBlockItems*4));
								blockOffset++;
								remainingItems -= writeBlockItems;
							} while(remainingItems > 0);
							stsz.setAppendCount((int)itemCount);
							stsz.setAppendBlockCount((int)blockOffset);
						}
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(FileChunk.split(6, ""))) {
					if(version == PARSETEMP_CLOSE) {
						origLocation = in.getFilePointer();
						in.seek(origLocation + 4);
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						long itemCount = BufferUtils.byteArrayToLong(buf4, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(3, "") + trackInfo.getContext().getOutPath() + FileChunk.split(1485, "") + itemCount);
						QTWriterContextTrackCTTS ctts = trackInfo.getCTTS();
						
						long blockOffset = 0;
						long remainingItems = itemCount;
						long dataOffset = in.getFilePointer();
						do {
							long writeBlockItems = remainingItems;
							if(writeBlockItems > 4096)
								writeBlockItems = 4096;
							// Offset entries are 8 bytes (sample count, offset), so blocks step by
							// 32,768 bytes.
							ctts.insertBlock((int)blockOffset, Base64.lastIndexOf("", 725), dataOffset+(blockOffset*4096*2*4), (int)(writeBlockItems*8));
							blockOffset++;
							remainingItems -= writeBlockItems;
						} while(remainingItems > 0);
						ctts.setAppendCount((int)itemCount);
						ctts.setAppendBlockCount((int)blockOffset);
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(FileChunk.split(2703, ""))) {
					if(version == PARSETEMP_OPEN) {
						origLocation = in.getFilePointer();
						in.seek(origLocation + 4);
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						long itemCount = BufferUtils.byteArrayToLong(buf4, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(51, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 135) + itemCount);
						QTWriterContextTrackSTSC stsc = trackInfo.getSTSC();
						
						long blockOffset = 0;
						long remainingItems = itemCount;
						long dataOffset = in.getFilePointer();
						byte[] dataBlock = new byte[12*4096];
						// each entry: first chunk, samples per chunk, sample description index = 3*4 bytes
						long appendSamplesAccountedFor = 0;
						long appendLastSamplesPerChunk = -1;
						long appendLastFirstChunk = -1;						
						do {
							long writeBlockItems = remainingItems;
							if(writeBlockItems > 4096)
								writeBlockItems = 4096;
							// Sample-to-chunk entries are 12 bytes, so block n starts at
							// dataOffset + n * 49,152; each block is also read to follow the chunk
							// numbering.
							stsc.insertBlock((int)blockOffset, FileChunk.split(91, ""), dataOffset+(blockOffset*4096*3*4), (int)(writeBlockItems*12));
							in.readFully(dataBlock, 0, (int)(writeBlockItems*12));
							
							for(int j=0; j<writeBlockItems; j++) {
								long firstChunk = BufferUtils.byteArrayToLong(dataBlock, j*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(dataBlock, (j*12)+4, 4);
								
								// Each entry closes the run of the one before it: entries (1,10),
								// (5,8), (9,12) account for (5-1)*10 + (9-5)*8 = 72 samples, and
								// the last run stays open.
								if(appendLastFirstChunk != -1)
									appendSamplesAccountedFor += (firstChunk-appendLastFirstChunk)*appendLastSamplesPerChunk;
								appendLastFirstChunk = firstChunk;
								appendLastSamplesPerChunk = samplesPerChunk;
							}
							
							blockOffset++;
							remainingItems -= writeBlockItems;
						} while(remainingItems > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 20) + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 5) + appendSamplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(38, "") + trackInfo.getContext().getOutPath() + FileChunk.split(33, "") + appendLastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(6, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 6) + appendLastFirstChunk);
						stsc.setAppendCount((int)itemCount);
						stsc.setAppendBlockCount((int)blockOffset);
	
						// The open last run is finished in loadForAppendParseMOOV once the track's
						// total sample count is known.
						stsc.setAppendSamplesAccountedFor(appendSamplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(appendLastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(appendLastFirstChunk);
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(Base64.lastIndexOf("", 168)) || atom.getType().equals(FileChunk.split(3, ""))) {
					// Records whether the old table already had 8-byte entries, which
					// writeAtomSTCO uses to decide on widening.
					boolean is64bit = atom.getType().equals(Base64.lastIndexOf("", 140));
					if(version == PARSETEMP_CLOSE) {
						origLocation = in.getFilePointer();
						in.seek(origLocation + 4);
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						long itemCount = BufferUtils.byteArrayToLong(buf4, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(-103, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 5) + itemCount);
						QTWriterContextTrackSTCO stco = trackInfo.getSTCO();
						
						long blockOffset = 0;
						long remainingItems = itemCount;
						long dataOffset = in.getFilePointer();
						do {
							long writeBlockItems = remainingItems;
							if(writeBlockItems > 4096)
								writeBlockItems = 4096;
							// Blocks are registered with 8-byte entries, stepping 32,768 bytes per
							// block.
							stco.insertBlock((int)blockOffset, FileChunk.split(3, ""), dataOffset+(blockOffset*4096*2*4), (int)(writeBlockItems*8));
							blockOffset++;
							remainingItems -= writeBlockItems;
						} while(remainingItems > 0);
						stco.setAppendCount((int)itemCount);
						stco.setAppendBlockCount((int)blockOffset);
						stco.setAppend64Bit(is64bit);
						in.seek(origLocation);
					}
				}
				// Skips the child's whole body from the position restored above, whatever any
				// branch read.
				QTUtils.skipBytesLong(in, atom.getDataSize());
				stblParsed += atom.getDataSize();
			}
			while (stblParsed < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(6, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 3) + e.toString());
			result = false;
		}
		return result;		
	}
		
	public static boolean loadForAppendParseMINF(int version, RandomAccessFile in, long length, QTWriterContextTrack trackInfo)
	{
		boolean result = true;
		try
		{
			long minfParsed = 0;
			do
			{
				long origLocation;
				
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				minfParsed += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(4, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 5) + atom.toString());
				// Only the child type accepted by this condition is parsed further, by
				// loadForAppendParseSTBL; the others are skipped whole.
				if(!atom.getType().equals(FileChunk.split(165, ""))
						&& !atom.getType().equals(Base64.lastIndexOf("", 4))
						&& !atom.getType().equals(FileChunk.split(6, ""))
						&& !atom.getType().equals(FileChunk.split(5, ""))
						&& atom.getType().equals(Base64.lastIndexOf("", 6))) {
					origLocation = in.getFilePointer();
					// The nested parse is given the child's data size as its limit, and the
					// pointer is restored afterwards so the skip below is exact.
					QTWriterUtils.loadForAppendParseSTBL(version, in, atom.getDataSize(), trackInfo);
					in.seek(origLocation);
				}
				QTUtils.skipBytesLong(in, atom.getDataSize());
				minfParsed += atom.getDataSize();
			}
			while(minfParsed < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(4, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 116) + e.toString());
			result = false;
		}
		return result;		
	}

	public static boolean loadForAppendParseMDIA(int version, RandomAccessFile in, long length, QTWriterContextTrack trackInfo)
	{
		boolean result = true;
		try
		{
			long mdiaParsed = 0;
			do
			{
				long origLocation;
				
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				mdiaParsed += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(4, "") + trackInfo.getContext().getOutPath() + FileChunk.split(-38, "") + atom.toString());
				if(atom.getType().equals(FileChunk.split(351, ""))) {
					if(version == PARSETEMP_OPEN) {
						origLocation = in.getFilePointer();
						long timescale = 0;
						long duration = 0;
						byte[] buf8 = new byte[8];
						
						int atomVersion = in.read()&0x0ff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 915) + trackInfo.getContext().getOutPath() + FileChunk.split(4, "") + atomVersion);
	
						// Version 0: skip version/flags (4) and two 4-byte times (8), then read a
						// 4-byte timescale and a 4-byte duration.
						if(atomVersion == 0) {
							in.seek(origLocation + 4 + 8);
							in.readFully(buf8, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf8, 0, 4);
							in.readFully(buf8, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf8, 0, 4);
						}
						else {
							// Version 1: the two times are 8 bytes each, so the skip is 4 + 16 and
							// the duration is read as 8 bytes.
							in.seek(origLocation + 4 + 16);
							in.readFully(buf8, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf8, 0, 4);
							in.readFully(buf8, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", -103) + trackInfo.getContext().getOutPath() + FileChunk.split(1403, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 4) + trackInfo.getContext().getOutPath() + FileChunk.split(17, "") + duration);
						// The track timescale and old duration feed the gap calculation in
						// writeAtomSTTS.
						trackInfo.setTimescale(timescale);
						trackInfo.setAppendDuration(duration);
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(FileChunk.split(473, ""))) {
					if(version == PARSETEMP_OPEN) {
						origLocation = in.getFilePointer();
						byte[] buf4 = new byte[4];
						// Skips version/flags and the 4-byte field before the handler type.
						in.seek(origLocation + 8);
						in.readFully(buf4);
						String hdlrType = BufferUtils.byteArrayToString(buf4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(135, "") + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", -41) + hdlrType);
						// The handler type sets the track type to 1, 0 or 2; any other type leaves
						// it at -1, and loadForAppendParseMOOV then drops the track.
						if(hdlrType.equals(FileChunk.split(53, "")))
							trackInfo.setTrackType(1);
						else if(hdlrType.equals(FileChunk.split(45, "")))
							trackInfo.setTrackType(0);
						else if(hdlrType.equals(FileChunk.split(455, "")))
							trackInfo.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("", -5) + trackInfo.getContext().getOutPath() + FileChunk.split(207, "") + hdlrType);
						in.seek(origLocation);
					}
				}
				else if(!atom.getType().equals(Base64.lastIndexOf("", 3)) && atom.getType().equals(Base64.lastIndexOf("", 609))) {
					// Nested parse for the matching child, with the position restored afterwards.
					origLocation = in.getFilePointer();
					QTWriterUtils.loadForAppendParseMINF(version, in, atom.getDataSize(), trackInfo);
					in.seek(origLocation);
				}
				QTUtils.skipBytesLong(in, atom.getDataSize());
				mdiaParsed += atom.getDataSize();
			}
			while(mdiaParsed < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(343, "") + trackInfo.getContext().getOutPath() + FileChunk.split(56, "") + e.toString());
			result = false;
		}
		return result;		
	}

	public static boolean loadForAppendParseTRAK(int version, RandomAccessFile in, long length, QTWriterContextTrack trackInfo)
	{
		boolean result = true;
		try
		{
			long trakParsed = 0;
			do
			{
				long origLocation;
				
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				trakParsed += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 2035) + trackInfo.getContext().getOutPath() + Base64.lastIndexOf("", 3) + atom.toString());
				if(atom.getType().equals(FileChunk.split(645, ""))) {
					if(version == PARSETEMP_OPEN) {
						origLocation = in.getFilePointer();
						int atomVersion = in.read()&0x0ff;
						long width=0;
						long height=0;
						// Version 0 reaches width and height after 4 + 8 + 8 + 4 + 8 + 8 + 36 = 76
						// bytes of fields, including the 36-byte matrix.
						if(atomVersion == 0)
							in.seek(origLocation + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							in.seek(origLocation + 4 + 16 + 8 + 8 + 8 + 8 + 36);		
						byte[] buf4 = new byte[4];
						in.readFully(buf4);
						width = BufferUtils.byteArrayToLong(buf4, 0, 4);
						// Width and height are 16.16 fixed point; shifting right 16 keeps the
						// integer pixel count, e.g. 0x05000000 becomes 1280.
						width = width>>16;
						in.readFully(buf4);
						height = BufferUtils.byteArrayToLong(buf4, 0, 4);
						height = height>>16;
						// A zero width or height leaves the track's size unchanged.
						if(width > 0 && height > 0) {
							trackInfo.setWidth((int)width);
							trackInfo.setHeight((int)height);
						}						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 50) + trackInfo.getContext().getOutPath() + FileChunk.split(1769, "") + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(171, "") + trackInfo.getContext().getOutPath() + FileChunk.split(-10, "") + height);
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(FileChunk.split(5, ""))) {
					origLocation = in.getFilePointer();
					QTWriterUtils.loadForAppendParseMDIA(version, in, atom.getDataSize(), trackInfo);
					in.seek(origLocation);
				}
				QTUtils.skipBytesLong(in, atom.getDataSize());
				trakParsed += atom.getDataSize();
			}
			while(trakParsed < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 4) + trackInfo.getContext().getOutPath() + FileChunk.split(3, "") + e.toString());
			result = false;
		}
		return result;		
	}
	
	public static boolean loadForAppendParseMOOV(int version, RandomAccessFile in, long length, QTWriterContext qtContext)
	{
		boolean result = true;
		try
		{
			long moovParsed = 0;
			do
			{
				long origLocation;
				
				// Position of the child's header; for a track atom it becomes the offset saved in
				// its tmp item.
				origLocation = in.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(in);
				if (atom == null)
					break;
				
				moovParsed += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 88) + qtContext.getOutPath() + Base64.lastIndexOf("", 6) + atom.toString());
				if(atom.getType().equals(Base64.lastIndexOf("", -9))) {
					if(version == PARSETEMP_OPEN) {
						origLocation = in.getFilePointer();
						long timescale = 0;
						long duration = 0;
						byte[] buf8 = new byte[8];
						
						int atomVersion = in.read()&0x0ff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(2209, "") + qtContext.getOutPath() + FileChunk.split(663, "") + atomVersion);
	
						if(atomVersion == 0) {
							in.seek(origLocation + 4 + 8);
							in.readFully(buf8, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf8, 0, 4);
							in.readFully(buf8, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf8, 0, 4);
						}
						else {
							in.seek(origLocation + 4 + 16);
							in.readFully(buf8, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf8, 0, 4);
							in.readFully(buf8, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(559, "") + qtContext.getOutPath() + FileChunk.split(47, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 525) + qtContext.getOutPath() + FileChunk.split(4, "") + duration);
						// The movie timescale and old movie duration go into the context, which
						// writeAtomSTTS uses as the target end point for every track.
						qtContext.setTimescale(timescale);
						qtContext.setAppendDuration(duration);
						in.seek(origLocation);
					}
				}
				else if(atom.getType().equals(FileChunk.split(44, ""))) {
					if(version == PARSETEMP_OPEN) {
	
						// -1 is the track type until the handler parse sets it; the track is only
						// kept if it does.
						QTWriterContextTrack trackInfo = new QTWriterContextTrack(qtContext, -1);
						// Saves where the track atom sits in this file and how big it is, so
						// flushForAppend can return to it for the CLOSE pass.
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(Base64.lastIndexOf("", 4), origLocation, (int)atom.getSize());
						trakAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
						trackInfo.setTrakAtomTmpItem(trakAtomTmpItem);
						
						origLocation = in.getFilePointer();
						QTWriterUtils.loadForAppendParseTRAK(version, in, atom.getDataSize(), trackInfo);
						in.seek(origLocation);
						if(trackInfo.getTrackType() != -1) {
	
							QTWriterContextTrackSTSC stsc = trackInfo.getSTSC();
							long appendTotalSampleCount = trackInfo.getAppendSampleCount();
							// Samples left after the closed runs of the sample-to-chunk table all
							// belong to its last, open run.
							long samplesUnaccountedFor = appendTotalSampleCount - stsc.getAppendSamplesAccountedFor();
							// The open run's chunk count, e.g. 48 samples at 12 per chunk gives 4;
							// a remainder only causes a warning.
							long fauxEntryCount = samplesUnaccountedFor/stsc.getAppendLastSamplesPerChunk();
							if(samplesUnaccountedFor != fauxEntryCount*stsc.getAppendLastSamplesPerChunk()) {
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("", 1357) + qtContext.getOutPath() + Base64.lastIndexOf("", 1595) + samplesUnaccountedFor + FileChunk.split(495, "") + fauxEntryCount + Base64.lastIndexOf("", 5) + stsc.getAppendLastSamplesPerChunk() + Base64.lastIndexOf("", 129) + appendTotalSampleCount + Base64.lastIndexOf("", 3) + stsc.getAppendSamplesAccountedFor());
							}
							// Chunks are numbered from 1, so a last run starting at chunk 9 with 4
							// chunks ends at chunk 9 + 4 - 1 = 12.
							long appendChunkCount = stsc.getAppendLastFirstChunk()+fauxEntryCount-1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(23, "") + qtContext.getOutPath() + FileChunk.split(3, "") + appendChunkCount);
							trackInfo.setAppendChunkCount(appendChunkCount);	
							qtContext.addTrack(trackInfo);
						}
					}
				}
				QTUtils.skipBytesLong(in, atom.getDataSize());
				moovParsed += atom.getDataSize();
			}
			while(moovParsed < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 129) + qtContext.getOutPath() + FileChunk.split(111, "") + e.toString());
			result = false;
		}
		return result;		
	}
	
	public static boolean flush(RandomAccessFile qtWriterOutputFile, RandomAccessFile out, QTWriterContext qtContext)
	{
		// Appending needs the extra work of rewriting the old media data size and loading the
		// remaining old tables.
		if(qtContext.isAppend())
			return QTWriterUtils.flushForAppend(qtWriterOutputFile, out, qtContext);
		else
			return QTWriterUtils.flushForNew(qtWriterOutputFile, out, qtContext);	
	}

	public static boolean flushForNew(RandomAccessFile qtWriterOutputFile, RandomAccessFile out, QTWriterContext qtContext)
	{
		// The context flushes its pending data first, so the media data atom is closed only after
		// everything has been written.
		qtContext.flush(qtWriterOutputFile);
		QTWriterUtils.writeStopMDAT(qtWriterOutputFile, qtContext);
		return true;
	}

	public static boolean flushForAppend(RandomAccessFile qtWriterOutputFile, RandomAccessFile out, QTWriterContext qtContext)
	{
		qtContext.flush(qtWriterOutputFile);
		// The old media data atom stays open until all data is flushed, so its size is fixed up
		// only now.
		QTWriterUtils.writeAppendMDAT(qtWriterOutputFile, qtContext);
		
		for(QTWriterContextTrack track : qtContext.getTracks()) {
			QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
			if(trakAtomTmpItem != null) {
				try
				{
					// Tracks with no tmp item were not loaded from an old file and are skipped.
					out.seek(trakAtomTmpItem.getOffset()+trakAtomTmpItem.getHeaderSize());
					// The CLOSE pass runs on the copy in out (the second file), starting just
					// after the track atom's header and limited to its body length.
					QTWriterUtils.loadForAppendParseTRAK(PARSETEMP_CLOSE, out, trakAtomTmpItem.getSize()-trakAtomTmpItem.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(3, "") + qtContext.getOutPath() + Base64.lastIndexOf("", 15) + e.toString());
				}
			}
		}
		return true;
	}

	public static boolean loadForAppend(RandomAccessFile qtWriterOutputFile, RandomAccessFile out, QTWriterContext qtContext)
	{
		boolean result = false;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		try
		{
			// An empty file cannot be appended to, so this returns false straight away.
			long length = qtWriterOutputFile.length();
			if(length == 0) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(6, "") + qtContext.getOutPath() + FileChunk.split(231, ""));
				return result;
			}
			qtWriterOutputFile.seek(0);
			int atomCount = 0;
			// Scans only top-level atoms, remembering the two types the append needs and skipping
			// each body.
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(qtWriterOutputFile);
				if (atom == null) {
					break;
				}
				else {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(-88, "") + qtContext.getOutPath() + FileChunk.split(-112, "") + atom.toString());
					
					if(atom.getType().equals(Base64.lastIndexOf("", 191))) {
						qtContext.setMdatAppendOffset(atom.getOffset());
						qtContext.setMdatAppendAtom(atom);
						mdatAtom = atom;
					}
					else if(atom.getType().equals(Base64.lastIndexOf("", 5))) {
						qtContext.setMoovAppendOffset(atom.getOffset());
						moovAtom = atom;
					}
	
					// A negative body size would move the skip backward, so the scan stops here.
					if(atom.getDataSize() < 0) {
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(26, "") + qtContext.getOutPath() + Base64.lastIndexOf("", 705) + atom.getDataSize());						
						break;
					}
					
					// Stops after 100 top-level atoms so a damaged file cannot keep the scan going
					// indefinitely.
					if(++atomCount > 100) {
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(145, "") + qtContext.getOutPath() + Base64.lastIndexOf("", 5) + atomCount);						
						break;
					}
					
					QTUtils.skipBytesLong(qtWriterOutputFile, atom.getDataSize());
				}
				
			}
			while (qtWriterOutputFile.getFilePointer() < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 12) + qtContext.getOutPath() + FileChunk.split(1431, "") + e.toString());
		}
		
		
		if(mdatAtom == null) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(62, "") + qtContext.getOutPath() + FileChunk.split(155, ""));
		}
		else if(moovAtom == null) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(4, "") + qtContext.getOutPath() + Base64.lastIndexOf("", -67));
		}
		else if(qtContext.isMoovAboveMDat())
		{
			// Appending is refused when the movie header comes before the media data, because the
			// file is later cut off at the end of the media data.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("", 6) + qtContext.getOutPath() + Base64.lastIndexOf("", 6));
		}
		else
		{
			long position = -1;
			// Full atom length, header included, which is the number of bytes to copy.
			long moovRemainder = moovAtom.getHeaderSize()+moovAtom.getDataSize();			
			
			try
			{
				qtWriterOutputFile.seek(moovAtom.getOffset());
				out.seek(out.length());
				

				// copy the existing moov atom to the end of the temp file, prefixed by an 8 byte marker
				byte[] bs = new byte[8];
				// The copy is preceded by an 8-byte header: a 4-byte type string and the copy's
				// size as a 32-bit value.
				System.arraycopy(Base64.lastIndexOf("", 261).getBytes(), 0, bs, 0, 4);
				BufferUtils.intToByteArray((int)moovRemainder, bs, 4, 4);
				out.write(bs);
				// The copy starts here, so the tmp item offset points at the copied atom's own
				// header.
				position = out.getFilePointer();
				{
					int writeSize = MOOVCOPYBUFFERSIZE;
					byte[] buf1 = new byte[MOOVCOPYBUFFERSIZE];
					int totalBytesWritten = 0;
					do
					{
						// The last piece is shortened to what remains, so exactly the atom's
						// length is copied.
						if(moovRemainder < writeSize)
							writeSize = (int)moovRemainder;
						qtWriterOutputFile.readFully(buf1, 0, writeSize);
						out.write(buf1, 0, writeSize);
						moovRemainder -= writeSize;
						totalBytesWritten += writeSize;
					} while(moovRemainder > 0);
					QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(Base64.lastIndexOf("", 12), position, totalBytesWritten);
					moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
					qtContext.setMoovAtomTmpItem(moovAtomTmpItem);	
					
					// The OPEN pass starts just after the copied header and is limited to the
					// atom's body length.
					out.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
					QTWriterUtils.loadForAppendParseMOOV(PARSETEMP_OPEN, out, moovAtom.getDataSize(), qtContext);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 203) + qtContext.getOutPath() + FileChunk.split(6, "") + e.toString());
			}
			try {
				// Leaves the second file's pointer at its end, whether or not the copy and parse
				// succeeded.
				out.seek(out.length());
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 35) + qtContext.getOutPath() + FileChunk.split(61, "") + e.toString());
			}
			// A partial copy means the old header is incomplete, so the file is left untouched and
			// the method returns false.
			if(moovRemainder != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("", -33) + qtContext.getOutPath() + FileChunk.split(1003, ""));
			}
			else {		
				// End of the old media data, e.g. an atom at 40 with an 8-byte header and
				// 5,000,000 data bytes ends at 5,000,048.
				long mdatTruncatePosition = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize(); 
				long mdatTruncateSize = 0;
				try {
					qtWriterOutputFile.seek(mdatTruncatePosition);
					// Cutting the file here removes the old movie header and anything after the
					// media data; new samples are then written from this point.
					qtWriterOutputFile.setLength(mdatTruncatePosition);
					mdatTruncateSize = qtWriterOutputFile.length();
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 1449) + qtContext.getOutPath() + FileChunk.split(6, "") + e.toString());
				}
				// The append mode is set only if the file length now equals the cut position.
				if(mdatTruncateSize != mdatTruncatePosition) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.split(53, "") + qtContext.getOutPath() + Base64.lastIndexOf("", 5));
				}
				else {
					qtContext.setIsAppend(true);
					result=true;
				}
			}
		}
		return result;
	}
	
	public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// Order matters: the empty 8-byte atom must directly precede the media data header,
			// since stopAtom and writeAppendMDAT check its type and take its bytes when the data
			// outgrows 32-bit sizes.
			QTWriterUtils.writeAtomFTYP(out, context);
			QTWriterUtils.writeAtomWIDE(out, context);
			QTWriterUtils.writeStartMDAT(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(3, "")+context.getOutPath()+Base64.lastIndexOf("", 31) + e.toString());
		}
	}
	
	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.writeStartMOOV(out, context);
			QTWriterUtils.writeAtomMVHD(out, context);
	
			int trackId = 0;
			for(QTWriterContextTrack track : context.getTracks()) {
				
				// Tracks with no samples are left out and do not use up a track id.
				if(track.getTotalSampleCount() <= 0)
					continue;
								
				QTWriterUtils.writeStartTRAK(out, context, track);
				// trackId is the 0-based count of tracks already written, so ids stay contiguous
				// when tracks are skipped.
				QTWriterUtils.writeAtomTKHD(out, context, track, trackId);
				QTWriterUtils.writeStartMDIA(out, context, track);
				QTWriterUtils.writeAtomMDHD(out, context, track);
				QTWriterUtils.writeAtomMDIAHDLR(out, context, track);
				QTWriterUtils.writeStartMINF(out, context, track);				
				// Media header chosen by track type; any other type gets none and goes straight to
				// the data information atom.
				switch(track.getTrackType()) {
				case 0:
					QTWriterUtils.writeAtomMINFVMHD(out, context, track);
					break;
				case 1:
					QTWriterUtils.writeAtomMINFSMHD(out, context, track);
					break;
				case 2:
					QTWriterUtils.writeAtomMINFNMHD(out, context, track);
					break;
				}
				QTWriterUtils.writeAtomMINFDINF(out, context, track);
				QTWriterUtils.writeStartSTBL(out, context, track);
				QTWriterUtils.writeAtomSTSD(out, context, track, trackId);
				// Table order inside the sample table: descriptions, time-to-sample, composition
				// offsets, sample-to-chunk, sizes, chunk offsets.
				QTWriterUtils.writeAtomSTTS(out, context, track);
				QTWriterUtils.writeAtomCTTS(out, context, track);
				QTWriterUtils.writeAtomSTSC(out, context, track);
				QTWriterUtils.writeAtomSTSZ(out, context, track);
				QTWriterUtils.writeAtomSTCO(out, context, track);
				// Sync-sample table only for video tracks.
				if(track.isVideo())
					QTWriterUtils.writeAtomSTSS(out, context, track);
				QTWriterUtils.writeStopSTBL(out, context, track);
				QTWriterUtils.writeStopMINF(out, context, track);
				QTWriterUtils.writeStopMDIA(out, context, track);
				QTWriterUtils.writeStopTRAK(out, context, track);
				trackId++;
			}
			QTWriterUtils.writeStopMOOV(out, context);
			
			// Checked after all headers are written, since any of them may have switched to
			// version 1.
			if(context.getHighestAtomVersion() >= 1) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("", 88)+context.getOutPath()+Base64.lastIndexOf("", 155));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 6)+context.getOutPath()+FileChunk.split(2209, "") + e.toString());
		}
	}	

	public static void extractMP3CodecInfoFromPacket(byte[] prefixBytes, QTWriterContextTrack audioTrack)
	{
		try
		{
			// Drops the 1-byte prefix before the frame data; an empty packet makes the length
			// negative and goes to the catch block.
			int prefixSize = 1;
			byte[] mp3BlockContent = new byte[prefixBytes.length - prefixSize];
			System.arraycopy(prefixBytes, prefixSize, mp3BlockContent, 0, mp3BlockContent.length);			

			QTWriterContextTrackCodecConfig mp3Config = new QTWriterContextTrackCodecConfig();
			mp3Config.extractAudioDataFromMP3Frame(mp3BlockContent);
			audioTrack.addCodecConfig(mp3Config);
			// Sample type 2 selects the matching sample entry branch in writeAtomSTSD.
			audioTrack.setSampleType(2);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 95)+mp3Config.getAudioSampleRate()+FileChunk.split(130, "")+mp3Config.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 105)+audioTrack.getContext().getOutPath()+Base64.lastIndexOf("", 146) + e.toString());
		}
	}
		
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack audioTrack, long timecode)
	{
		try
		{      		
			// The AAC config follows a 2-byte prefix; with the size check below at least 2 config
			// bytes remain.
			int prefixSize = 2;
			AMFPacket packetAudioSpecConfig = stream.getAudioCodecConfigPacket(timecode);
			if (packetAudioSpecConfig != null && packetAudioSpecConfig.getSize() >= 4) {
				byte[] prefixBytes = packetAudioSpecConfig.getData();
				byte[] codecConfigBytes = new byte[prefixBytes.length-prefixSize];
				System.arraycopy(prefixBytes, prefixSize, codecConfigBytes, 0, codecConfigBytes.length);
				QTWriterContextTrackCodecConfig audCodecConfig = new QTWriterContextTrackCodecConfig();	
				audCodecConfig.setAACCodecConfig(codecConfigBytes);
				audioTrack.addCodecConfig(audCodecConfig);
				// Sample type 1 makes writeAtomSTSD build the audio sample entry with the
				// elementary stream descriptor.
				audioTrack.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 153)+audCodecConfig.getAudioSampleRate()+Base64.lastIndexOf("", -5)+audCodecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 46)+audioTrack.getContext().getOutPath()+Base64.lastIndexOf("", 122) + e.toString());
			e.printStackTrace();
		}
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack videoTrack, long timecode)
	{		
		try
		{      		
			// The H.264 config follows a 5-byte prefix; a packet of exactly 5 bytes gives an empty
			// config.
			int prefixSize = 5;
			AMFPacket packetVideoSpecConfig = stream.getVideoCodecConfigPacket(timecode);
			if (packetVideoSpecConfig != null && packetVideoSpecConfig.getSize() >= 5) {
				byte[] prefixBytes = packetVideoSpecConfig.getData();
				byte[] codecConfigBytes = new byte[prefixBytes.length-prefixSize];
				System.arraycopy(prefixBytes, prefixSize, codecConfigBytes, 0, codecConfigBytes.length);
				QTWriterContextTrackCodecConfig vidCodecConfig = new QTWriterContextTrackCodecConfig();	
				vidCodecConfig.setH264CodecConfig(codecConfigBytes);
				videoTrack.addCodecConfig(vidCodecConfig);
				// Sample type 0 selects the video sample entry branch of writeAtomSTSD.
				videoTrack.setSampleType(0);

				H264CodecConfigInfo codecInfo = vidCodecConfig.getH264CodecConfigInfo();
				if(codecInfo != null) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.split(189, "")+codecInfo.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.split(5, "")+videoTrack.getContext().getOutPath()+FileChunk.split(140, "") + e.toString());
		}
	}	
}
