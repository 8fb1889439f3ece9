/*
 * Tracks the health of one media stream by sampling its play packet list each time monitor() runs
 * and checking packet timecodes and arrival times against configurable limits. init() or
 * setStream() attaches the stream, and monitor() then walks only packets whose sequence numbers
 * are newer than the last one it saw. Each pass updates the last timecode and last-seen time for
 * each packet type and adds to running counts of timecode jumps. It then settles on a single
 * health state code, which stays until reset() returns the monitor to not-started. Settings,
 * counters and the attached stream are read and written inside one lock object, which getLock()
 * exposes.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * When true, monitor() logs a summary line after each pass; init() only ever turns it on, when
	 * the class logger has debug enabled.
	 */
	public boolean debugLog = false;
	
	/**
	 * Code 0 means healthy and 1 means not started; codes 2 and up are failure states that
	 * monitor() sets and that stay in place until reset() or another failure replaces them.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Shared monitor for every synchronized block in this class; getLock() hands it out so callers
	 * can group several calls atomically.
	 */
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;
	
	protected int healthState = MONITORSTATE_NOTSTARTED;
	
	/**
	 * Sequence number of the newest packet already processed; -1 means none, so the next pass
	 * starts at index 0 of the packet list.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecode of the last data, audio or video packet seen; -1 means no packet of that
	 * type since tracking was last cleared, which also drives the per-track start timeouts.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock milliseconds of the monitor pass that last saw a packet of each type, compared
	 * with the per-track timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last pass that found new packets; the stream timeout is measured from
	 * it.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first and the latest monitor() call since reset; stream, video and
	 * audio start timeouts count from the first.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;

	/**
	 * Set once any pass finds a non-empty packet list and kept until reset().
	 */
	protected boolean isStreamStarted = false;
	/**
	 * Running totals of out-of-tolerance events; they grow whether or not the matching enable flag
	 * is set, and only reset() clears them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0;

	// properties
    protected int streamMonitorStreamStartTimeout = 20000;
    /**
     * Milliseconds without new packets after start before STREAMTIMEOUT, like the start timeout
     * above it measured in milliseconds; a value of 0 or less turns the check off.
     */
    protected int streamMonitorStreamTimeout = 12000;

    /**
     * Per-track timeouts default to 0, which disables them; start timeouts count from
     * firstMonitorTC, the others from the last pass that saw that track.
     */
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;
    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;

    /**
     * A jump between consecutive video timecodes above the positive limit or below the negative
     * one counts as out of tolerance; the enable flag only decides whether that changes the health
     * state.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;
    
    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;
    
    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;

    /**
     * Limit on the absolute gap between the latest video and audio timecodes.
     */
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Stores the stream outside the lock, unlike setStream().
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream outside the lock; later passes then find no packets, so a started stream
	 * can fall into STREAMTIMEOUT.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Clears only the per-packet tracking; health state, counters, started flag and monitor times
	 * are kept.
	 */
	private final void resetTracking()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Returns the monitor to its initial state so all start timeouts count again from the next
	 * monitor() call.
	 */
	public void reset()
	{
		// Logs with the stream context before taking the lock.
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(com.lanteza.io.FileChunk.split(392 / 69, "")+getStreamContext()+"");
		
		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;

			resetTracking();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			
			isStreamStarted = false; 

			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
       		dataOutOfToleranceCount = 0;
            avSyncOutOfToleranceCount = 0;
		}
		
	}

	/**
	 * Uses the stream's context string, or a fixed fallback string when no stream is attached.
	 */
	private final String getStreamContext()
	{
		return(stream == null ? com.lanteza.util.Base64.lastIndexOf("", -42 - -3) : stream.getContextStr() );
	}
	
	/**
	 * Intended to be called repeatedly; each call scans newly arrived packets and then picks at
	 * most one state code for this pass.
	 */
	public void monitor()
	{
		// One timestamp serves every comparison in this pass, so all timeouts use the same "now".
		long currentTime = System.currentTimeMillis();
			
		long monitorDelta = 0;
		// Milliseconds since the previous pass, 0 on the first; used only in the debug summary.
		if (lastMonitorTC > 0)
			monitorDelta = currentTime - lastMonitorTC;
		
		// These two fields are written before the lock is taken.
		lastMonitorTC = currentTime;
		if (firstMonitorTC < 0)
			firstMonitorTC = currentTime;

		// Sequence range of the packets processed in this pass, kept for the debug summary.
		long seqStart = -1;
		long seqLast = -1;
		try
		{
			boolean hasPackets = false;
			boolean hasNewPackets = false;
			boolean hasVideoTimecodeOutOfPosTolerance = false;
			boolean hasAudioTimecodeOutOfPosTolerance = false;
			boolean hasDataTimecodeOutOfPosTolerance = false;
			boolean hasVideoTimecodeOutOfNegTolerance = false;
			boolean hasAudioTimecodeOutOfNegTolerance = false;
			boolean hasDataTimecodeOutOfNegTolerance = false;
            boolean hasAVSyncOutOfTolerance = false;
	
			int newPacketsCount = 0;
			int audioPacketsCount = 0;
			int videoPacketsCount = 0;
			int dataPacketsCount = 0;
			long audioTimecodeDelta = 0;
			long videoTimecodeDelta = 0;
			long dataTimecodeDelta = 0;
			
			// -1 means no failure found yet; later checks test it so that a timeout stops the
			// remaining checks.
			int state = -1;
			
			synchronized (lock)
			{
				if (stream != null)
				{
					// The newest packet is taken to be the last element, with sequence numbers
					// rising by one along the list.
					List<AMFPacket> amfPackets = stream.getPlayPackets();
					
					if (amfPackets != null)
					{
						int len = amfPackets.size();
						if (len > 0)
						{
							hasPackets = true;
							
							AMFPacket amfPacket = amfPackets.get(len - 1);
							
							// New packets are the tail of the list after lastSeq; for example len
							// 10, newest seq 105 and lastSeq 102 give startIndex 7, so seqs 103 to
							// 105 are read, while lastSeq equal to the newest seq gives startIndex
							// 10 and the loop does nothing.
							int startIndex = 0;
							if (lastSeq >= 0)
								startIndex = (int)(len - (amfPacket.getSeq() - lastSeq));
							
							// The list has moved past more packets than it holds (for example len
							// 10, newest 150, lastSeq 102 gives -38), so tracking is cleared and
							// the whole list is read; the missing gap is then not counted as a
							// timecode jump.
							if (startIndex < 0)
							{
								resetTracking();
								startIndex = 0;
							}
								
							for (int i = startIndex; i < len; i++)
							{
								amfPacket = amfPackets.get(i);
								
								// Updated per packet so that after the loop it holds the newest
								// sequence number processed.
								lastSeq = amfPacket.getSeq();
								
								newPacketsCount++;
								
								int pktTp = amfPacket.getType();
								long curTc = amfPacket.getAbsTimecode();
								
								if (seqStart < 0)
									seqStart = lastSeq;

								seqLast = lastSeq;
								
								// Other packet types still count as new packets and advance
								// lastSeq but touch no timecode state.
								switch (pktTp)
								{
									// data
									case 15:
									case 18:
										// The first packet of a type after a tracking reset is
										// never judged; for example lastDataTC 1000 and curTc 4500
										// give 3500, above 3000, while curTc 400 gives -600, below
										// -500; only the last offending delta in a pass is kept
										// for logging.
										if (lastDataTC >= 0)
										{
	                                        if ((curTc - lastDataTC) > streamMonitorDataTCPosTolerance)
	                                        {
	                                        	hasDataTimecodeOutOfPosTolerance = true;
	                                            dataTimecodeDelta = (curTc - lastDataTC);
	                                            dataOutOfToleranceCount++;
	                                        }
	                                        else if ((curTc - lastDataTC) < streamMonitorDataTCNegTolerance)
	                                        {
	                                        	hasDataTimecodeOutOfNegTolerance = true;
	                                            dataTimecodeDelta = (curTc - lastDataTC);
	                                            dataOutOfToleranceCount++;
	                                        }						    
										}
	
										lastDataTC = curTc;
							            lastDataRT = currentTime;
							            
							            dataPacketsCount++;

								    	break;

								    // audio
								    case 8:
										// Same rule as for data, using the audio limits.
										if (lastAudioTC >= 0)
										{
	                                        if ((curTc - lastAudioTC) > streamMonitorAudioTCPosTolerance)
	                                        {
	                                            hasAudioTimecodeOutOfPosTolerance = true;
	                                            audioTimecodeDelta = (curTc - lastAudioTC);
	                                            audioOutOfToleranceCount++;
	                                        }
	                                        else if ((curTc - lastAudioTC) < streamMonitorAudioTCNegTolerance)
	                                        {
	                                            hasAudioTimecodeOutOfNegTolerance = true;
	                                            audioTimecodeDelta = (curTc - lastAudioTC);
	                                            audioOutOfToleranceCount++;
	                                        }								    
										}
	
										lastAudioTC = curTc;
							            lastAudioRT = currentTime;
							            
							            audioPacketsCount++;
								    	break;

								    // video
								    case 9:
										// Same rule as for data, using the video limits.
										if (lastVideoTC >= 0)
										{
	                                        if ((curTc - lastVideoTC) > streamMonitorVideoTCPosTolerance)
	                                        {
	                                            hasVideoTimecodeOutOfPosTolerance = true;
	                                            videoTimecodeDelta = (curTc - lastVideoTC);
	                                            videoOutOfToleranceCount++;
	                                        }
	                                        else if ((curTc - lastVideoTC) < streamMonitorVideoTCNegTolerance)
	                                        {
	                                            hasVideoTimecodeOutOfNegTolerance = true;
	                                            videoTimecodeDelta = (curTc - lastVideoTC);
	                                            videoOutOfToleranceCount++;
	                                        }								    
										}
		
	                                    lastVideoTC = curTc;
							            lastVideoRT = currentTime;
					    
							            videoPacketsCount++;
								    	break;
								}
	
								// Checked after every audio or video packet once both tracks
								// exist; for example video 10000 and audio 8000 differ by 2000,
								// above 1500, and a lasting drift adds one count per such packet.
								if (lastVideoTC >= 0 && lastAudioTC >= 0 && (pktTp == 9 || pktTp == 8))
								{
									if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										hasAVSyncOutOfTolerance = true;
										avSyncOutOfToleranceCount++;
									}
								}
							}
	
							if (newPacketsCount>0)
								hasNewPackets = true;
						}
					}
				}
				
	        	// A non-empty list marks the start even without new packets; with no packets the
	        	// start timeout fires once now - firstMonitorTC exceeds it, for example 20001
	        	// against 20000.
	        	if (!isStreamStarted)
	        	{
			        // check start timeout
			        if (hasPackets)
			        	isStreamStarted = true;
			        else if (streamMonitorStreamStartTimeout > 0 && (currentTime - firstMonitorTC) > streamMonitorStreamStartTimeout)
		            	state = MONITORSTATE_STREAMSTARTUPTIMEOUT;
	        	}
	
	        	// Skipped when the start timeout fired, so only one kind of failure is reported
	        	// per pass.
	        	if (isStreamStarted && state < 0)
	        	{
			        // check timeout
			        if (hasNewPackets)
			        	lastNewPacketsRT = currentTime;
			        else if (streamMonitorStreamTimeout > 0 && (currentTime - lastNewPacketsRT) > streamMonitorStreamTimeout)
		            	state = MONITORSTATE_STREAMTIMEOUT;
		
			        if (state < 0)
			        {
		        	
				        // No video seen yet, so the video start timeout is measured from the first
				        // monitor pass.
				        if (lastVideoTC < 0)
				        {
				        	if (streamMonitorVideoStartTimeout > 0 && (currentTime - firstMonitorTC) > streamMonitorVideoStartTimeout)
				            	state = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
				        }
				        else
				        {
				        	// Video has been seen but not in this pass, so the silence is measured
				        	// from the pass that last saw it.
				        	if (videoPacketsCount <= 0)
				        	{
				        		if (streamMonitorVideoTimeout > 0 && (currentTime - lastVideoRT) > streamMonitorVideoTimeout)
				        			state = MONITORSTATE_VIDEOTIMEOUT;
				        	}
				        }

				        if (state < 0)
				        {
					        // Same two audio checks, run only when no video failure was found.
					        if (lastAudioTC < 0)
					        {
					        	if (streamMonitorAudioStartTimeout > 0 && (currentTime - firstMonitorTC) > streamMonitorAudioStartTimeout)
					            	state = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
					        }
					        else
					        {
					        	if (audioPacketsCount <= 0)
					        	{
					        		if (streamMonitorAudioTimeout > 0 && (currentTime - lastAudioRT) > streamMonitorAudioTimeout)
					        			state = MONITORSTATE_AUDIOTIMEOUT;
					        	}
					        }
				        	
					        if (state < 0)
					        {
						        // Enabled tolerance checks run in turn and each one that fires
						        // overwrites the last, so AV sync outranks data, data outranks
						        // audio and audio outranks video; within a type the negative jump
						        // wins over the positive one.
						        if (streamMonitorVideoTCToleranceEnable)
						        {
						            if (hasVideoTimecodeOutOfNegTolerance)
						            	state = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
						            else if (hasVideoTimecodeOutOfPosTolerance)
						            	state = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
						        }
						        
						        if (streamMonitorAudioTCToleranceEnable)
						        {
						            if (hasAudioTimecodeOutOfNegTolerance)
						            	state = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
						            else if (hasAudioTimecodeOutOfPosTolerance)
						            	state = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
						        }
						        
						        if (streamMonitorDataTCToleranceEnable)
						        {
						            if (hasDataTimecodeOutOfNegTolerance)
						            	state = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
						            else if (hasDataTimecodeOutOfPosTolerance)
						            	state = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
						        }
	
						        if (streamMonitorAVSyncToleranceEnable && hasAVSyncOutOfTolerance)
					            	state = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
					        }
				        }
			        }
	        	}
	        	
		        // A pass without failure only promotes not-started to healthy; an earlier failure
		        // state is left as it is.
		        if (state >= 0)
		        	healthState = state;
		        else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
		        	healthState = MONITORSTATE_HEALTHY;

		        // Builds one summary line covering timing, sequence range, state, packet counts
		        // and tolerance counters.
		        if (debugLog)
		        {
		        	StringBuffer sb = new StringBuffer();
		        	
		        	sb.append(com.lanteza.util.Base64.lastIndexOf("", 63*61)+getStreamContext()+com.lanteza.io.FileChunk.split(610/167, "") );
		        
		        	sb.append(com.lanteza.io.FileChunk.split(27*13, "")+monitorDelta);
		        
		        	sb.append(com.lanteza.util.Base64.lastIndexOf("", -58 - 50)+seqStart+""+seqLast+""+lastSeq);
		        
		        	sb.append(com.lanteza.io.FileChunk.split(41*21, "")+healthState);
		        
		        	sb.append(com.lanteza.io.FileChunk.split(63*35, "")+newPacketsCount+""+audioPacketsCount+""+videoPacketsCount+""+dataPacketsCount);
		        
		        	sb.append(com.lanteza.util.Base64.lastIndexOf("", 17 + 120)+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioTimecodeDelta);
		        
		        	sb.append(com.lanteza.util.Base64.lastIndexOf("", 89+-59)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoTimecodeDelta);
		        
		        	sb.append(com.lanteza.io.FileChunk.split(5 * 55, "")+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataTimecodeDelta);
		        
		        	sb.append(com.lanteza.util.Base64.lastIndexOf("", 102+-50)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
		        	
		        	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
		        }
			}
		}
		catch (Exception e)
		{
			// An exception ends the pass with a logged error instead of reaching the caller;
			// fields already updated in the pass keep their new values.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(com.lanteza.io.FileChunk.split(-47-0-28, "")+e.toString());
		}
	}

	/**
	 * Latest state code that monitor() set; healthStateToName() turns it into text.
	 */
	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}

	/**
	 * Static and lock-free; codes it does not know keep the default string chosen first.
	 */
	public static String healthStateToName(int healthState)
	{
		String healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 1096 / 208);
    	
    	switch (healthState)
    	{
	    	case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
	    		healthStateStr = com.lanteza.io.FileChunk.split(38 + 84, "");
	    		break;
	    	case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
	    		healthStateStr = com.lanteza.io.FileChunk.split(744 / 119, "");
	    		break;
	    	case MONITORSTATE_HEALTHY:
	    		healthStateStr = com.lanteza.io.FileChunk.split(29 + 61, "");
	    		break;
	    	case MONITORSTATE_NOTSTARTED:
	    		healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 28-(-50-5));
	    		break;
	    	case MONITORSTATE_STREAMSTARTUPTIMEOUT:
	    		healthStateStr = com.lanteza.io.FileChunk.split(825/21/8, "");
	    		break;
	    	case MONITORSTATE_STREAMTIMEOUT:
	    		healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 67 + 20);
	    		break;
	    	case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
	    		healthStateStr = com.lanteza.io.FileChunk.split(61 * 63, "");
	    		break;
	    	case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
	    		healthStateStr = com.lanteza.io.FileChunk.split(-29-41, "");
	    		break;
	    	case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
	    		healthStateStr = com.lanteza.io.FileChunk.split(50 + 123, "");
	    		break;
	    	case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
	    		healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 48 + 110);
	    		break;
	    	case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
	    		healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 68 - 67);
	    		break;
	    	case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
	    		healthStateStr = com.lanteza.io.FileChunk.split(85+28-16, "");
	    		break;
	    	case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
	    		healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 121 - 10);
	    		break;
	    	case MONITORSTATE_AUDIOTIMEOUT:
	    		healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 364 / 84);
	    		break;
	    	case MONITORSTATE_VIDEOTIMEOUT:
	    		healthStateStr = com.lanteza.util.Base64.lastIndexOf("", 1015 / 176);
	    		break;
    	}
    	
    	return(healthStateStr);
	}
	
    /**
     * Each accessor takes the lock, so a changed setting applies in full from the next monitor()
     * pass.
     */
    public int getStreamMonitorStreamStartTimeout()
    {
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
    }

    /**
     * A value of 0 or less disables the stream start timeout check.
     */
    public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
    {
		synchronized (lock)
		{
	    	this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
    }
    
    public int getStreamMonitorStreamTimeout()
    {
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
    }

    /**
     * A value of 0 or less disables the stream timeout check.
     */
    public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
    {
		synchronized (lock)
		{
	    	this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
    }

    public boolean isStreamMonitorVideoTCToleranceEnable()
    {
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
    }

    /**
     * Counting of video jumps goes on while this is false; only the state change is switched.
     */
    public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
    {
		synchronized (lock)
		{
	    	this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
    }
    
    public int getStreamMonitorVideoTCPosTolerance()
    {
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
    }

    /**
     * Compared with a strict greater-than against the difference between consecutive video
     * timecodes.
     */
    public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
    {
		synchronized (lock)
		{
	    	this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
    }
    
    public int getStreamMonitorVideoTCNegTolerance()
    {
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
    }

    /**
     * Expected to be negative; a difference strictly below it counts as a backward jump.
     */
    public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
    {
		synchronized (lock)
		{
	    	this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
    }

    public boolean isStreamMonitorAudioTCToleranceEnable()
    {
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
    }

    public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
    {
		synchronized (lock)
		{
	    	this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
    }
    
    public int getStreamMonitorAudioTCPosTolerance()
    {
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
    }

    public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
    {
		synchronized (lock)
		{
	    	this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
    }
    
    public int getStreamMonitorAudioTCNegTolerance()
    {
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
    }

    public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
    {
		synchronized (lock)
		{
	    	this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
    }

    public boolean isStreamMonitorDataTCToleranceEnable()
    {
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
    }

    public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
    {
		synchronized (lock)
		{
	    	this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
    }
    
    public int getStreamMonitorDataTCPosTolerance()
    {
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
    }

    public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
    {
		synchronized (lock)
		{
	    	this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
    }

    public int getStreamMonitorDataTCNegTolerance()
    {
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
    }

    public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
    {
		synchronized (lock)
		{
	    	this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
    }
    
    public boolean isStreamMonitorAVSyncToleranceEnable()
    {
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
    }

    public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
    {
		synchronized (lock)
		{
	    	this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
    }
    
    public int getStreamMonitorAVSyncTolerance()
    {
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
    }

    /**
     * Compared with a strict greater-than against the absolute gap between video and audio
     * timecodes.
     */
    public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
    {
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
    }

	/**
	 * -1 before the first monitor() call or after reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * Counts events since the last reset(), whether or not the matching check is enabled.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}
	
	/**
	 * Leaves tracking and counters as they are, so the next pass compares the old lastSeq with the
	 * new stream's sequence numbers.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}
    
    /**
     * Milliseconds after the first monitor pass with no video before VIDEOSTARTUPTIMEOUT; 0 or
     * less disables it.
     */
    public int getStreamMonitorVideoStartTimeout()
    {
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
    }

    public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
    {
		synchronized (lock)
		{
	    	this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
    }

    public int getStreamMonitorVideoTimeout()
    {
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
    }

    /**
     * Milliseconds since the last pass that saw video before VIDEOTIMEOUT; 0 or less disables it.
     */
    public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
    {
		synchronized (lock)
		{
	    	this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
    }

    public int getStreamMonitorAudioStartTimeout()
    {
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
    }

    /**
     * Milliseconds after the first monitor pass with no audio before AUDIOSTARTUPTIMEOUT; 0 or
     * less disables it.
     */
    public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
    {
		synchronized (lock)
		{
	    	this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
    }

    public int getStreamMonitorAudioTimeout()
    {
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
    }

    /**
     * Milliseconds since the last pass that saw audio before AUDIOTIMEOUT; 0 or less disables it.
     */
    public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
    {
		synchronized (lock)
		{
	    	this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
    }
}
