/*
 * Runs a reader seek on its own thread, then publishes the outcome into a shared PlaylistCursor.
 * seek, called by the requester, marks the cursor as seeking and records the target; if run is
 * already active it sets a flag so that run repeats with the newest target instead of publishing a
 * stale result. run reads the target under this object's lock, seeks without holding it, and
 * rechecks the flag under the lock. When no newer request arrived, it writes the cursor fields
 * inside a lock on the stream. seek should set the target before run starts, because run reads it
 * only at the start and on a repeat.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
    private boolean running = false;
    private boolean finished = false;
    private long seekTarget;
    private boolean reseekRequested = false;
    
    private IMediaReader reader = null;
    private PlaylistCursor cursor = null;
    private int seekType = 0;
    private IMediaStream stream = null;
    
    public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
    {
        super();
        this.stream = stream;
        this.reader = reader;
        this.cursor = cursor;
    }

    public void run()
    {
        long resLocation=0;
        
        long seekLoc;
        synchronized(this)
        {
            running = true;
            seekLoc = this.seekTarget;
            reseekRequested = false;
        }
        
        while(true)
        {
            // A seekType of 2 is passed to the reader as mode 1; every other type is passed as
            // mode 3.
            PlaylistSeekResult seekRes = reader.seek(seekLoc, (seekType==2)?1:3);
                        
            // A null result rewinds the reader and reports location 0, so playback restarts from
            // the beginning.
            if (seekRes==null)
            {
                resLocation=0;    
                reader.rewind();
                WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.split(5 * 11, ""));
            }
            else
            {
                resLocation=seekRes.getResultTimecode();
                WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.split(11 * 43, "") + seekRes.getResultTimecode()); 
            }
            
            // The reseek check and the clearing of running share one lock with seek, so a request
            // arriving after this block sees running false, sets no flag, and needs a new run to
            // take effect.
            synchronized(this)
            {
                if (reseekRequested)
                {
                    seekLoc = this.seekTarget;
                    reseekRequested = false;
                    continue;
                }
                
                running = false;
                finished = false;
                
                // The cursor is updated under the stream's lock so code that also locks the stream
                // reads the whole result together: seeking off, play interrupted, requested and
                // resulting locations stored, absolute timecodes to be resent, and playback
                // restarted with a buffer fill.
                synchronized(stream)
                {
                    cursor.setSeeking(false);
                    cursor.setInterruptPlay();
                    cursor.setSeekType(seekType);
                    cursor.addSeekType(seekType);
                    cursor.setSeekReqLocation(seekLoc);
                    cursor.setSeekResLocation(resLocation);
                    cursor.setSendAbsVideoTC(true);
                    cursor.setSendAbsBroadcastTC(true);
                    cursor.setSendAbsAudioTC(true);
                    cursor.setStartPlaying(true);
                    cursor.setFillBuffer(true);
                }
                
            }
            
            break;
        }
    }
    
    /**
     * The cursor is marked as seeking at once, before the background seek finishes; run clears the
     * mark when it publishes.
     */
    public synchronized void seek(long seekTarget, int seekType)
    {
        this.cursor.setSeeking(true);
        this.seekTarget = seekTarget;
        this.seekType = seekType;
        if (running)
            this.reseekRequested = true;
    }
}
