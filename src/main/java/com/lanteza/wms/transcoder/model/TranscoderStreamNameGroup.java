package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stream name group for a transcoded stream.
 * 
 * <p>
 * The name group lists the stream names of its members and registers them with the application's streams.
 * </p>
 * 
 */
public class TranscoderStreamNameGroup
{
	/**
	 * Initial transcoder state.
	 */
	static final public int STATE_PREINIT = 1;
	/**
	 * Transcoder is active and can send the stream name.
	 */
	static final public int STATE_ACTIVE = 2;
	/**
	 * Transcoder is shutting down.
	 */
	static final public int STATE_SHUTDOWN = 3;
	
	/**
	 * Members lock.
	 */
	protected Object lock = (Object)new Object();
	/**
	 * Name.
	 */
	protected String name = "";
	/**
	 * Name members.
	 */
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * Media list.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Name group. Where the members are recorded.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	/**
	 * Segment.
	 */
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	/**
	 * Parent transcoder.
	 */
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Parent transcoder stream.
	 */
	protected TranscoderStream transcodingStream = null;
	/**
	 * Lifecycle status.
	 */
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Is sent.
	 */
	protected boolean isSent = false;
	
	/**
	 * Constructor.
	 */
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(this.mediaListSegment);
	}
	
	/**
	 * Sends the name group.
	 * 
	 * @param liveStreamTranscoder
	 * 		parent transcoder.
	 * 
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (this.isSent || this.lifecycle != STATE_ACTIVE)
				return;
		}

		this.validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		boolean sent = false;
		synchronized(lock)
		{
			if (this.members.size() > 0)
				sent = true;
		}
		
		if (sent)
		{
	    	this.addInternal(liveStreamTranscoder);

	    	boolean shutdown = false;
			synchronized(lock)
			{
				if (this.lifecycle == STATE_ACTIVE)
					this.isSent = true;
				else
					shutdown = true;
			}

			if (shutdown)
				this.removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.split(27 * 3, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf("", 84 + 28) + this.getName());
		}
	}

	/**
	 * Adds the name group.
	 * 
	 * @param liveStreamTranscoder
	 * 		parent transcoder.
	 * 
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup msgn = new MediaStreamMapGroup();
		msgn.setName(this.name);
		msgn.setMediaList(this.mediaList);
	    	
		List<TranscoderStreamNameGroupMember> tmpList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpList.addAll(members);
		}
		for(TranscoderStreamNameGroupMember tsnm : tmpList)
	    	msgn.add(tsnm.getName());
		
		mediaStreamMap.addNameGroup(msgn);
	    
		synchronized(lock)
		{
			this.nameGroup = msgn;
		}

		// register stream name group
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.split(-26 + 108, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf("", 8 - -18) + msgn.getName());
	}

	/**
	 * Removes the name group.
	 * 
	 * @param liveStreamTranscoder
	 * 		parent transcoder.
	 * 
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}

		if (nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);
			// unregister stream name group
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.split(-60 - 22, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf("", 13 - -31) + nameGroup.getName());
		}
	}

	/**
	 * Initializes the name group. 
	 * 
	 * @param liveStreamTranscoder
	 * 		parent transcoder.
	 * @param transcodingStream
	 * 		parent transcoder stream.
	 * 
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		// Apply environment variables to the StreamNameGroup.
		Map<String, String> values = new HashMap<String, String>();
		values.put(Base64.lastIndexOf("", -63 - 56), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(this.name, values);

	    this.validateMembers(liveStreamTranscoder, transcodingStream);

		synchronized(lock)
    	{
			this.lifecycle = STATE_ACTIVE;
    	}
	}

	/**
	 * Shutdown the name group. 
	 * 
	 * @param liveStreamTranscoder
	 * 		parent transcoder.
	 * 
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean doRemove = false;
		synchronized(lock)
		{
			this.lifecycle = STATE_SHUTDOWN;
			if (this.isSent)
			{
				this.isSent = false;
				doRemove = true;
			}
		}
		
		if (doRemove)
			this.removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Collects the information of each member that is needed to build the master playlist.
	 * 
	 * @param rediness
	 * 		the rediness object.
	 * 
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
	    List<TranscoderStreamNameGroupMember> tmpList = null;
		synchronized(this.lock)
		{
			if (this.isSent)
		    	return;
			tmpList = new ArrayList<TranscoderStreamNameGroupMember>();
			tmpList.addAll(this.members);
		}
	    if (tmpList != null && tmpList.size() > 0)
		{
    		for(TranscoderStreamNameGroupMember member : tmpList)
			{
    			member.checkRediness(rediness, this.liveStreamTranscoder, this.transcodingStream);
			}
		}
	}

	/**
	 * Removes the members whose audio or video codec is not supported by the name group.
	 * 
	 * @param liveStreamTranscoder
	 * 		parent transcoder.
	 * @param transcoderStream
	 * 		parent transcoder stream.
	 * 
	 */
    public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
	    List<TranscoderStreamNameGroupMember> tmpList = new ArrayList<TranscoderStreamNameGroupMember>();

	    synchronized(lock)
		{
			tmpList.addAll(members);
		}

	    for(TranscoderStreamNameGroupMember member : tmpList)
		{
			boolean removeMember = false;
			
    		if (member.isAudio)
			{
    			int codec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
    			String encodeCodecs = member.getMediaListRendition().getAudioCodecId();
    			if (encodeCodecs == null)
    				encodeCodecs = FileChunk.split(1317 / 218, "");
				// only AAC (10) and MP3 (2) audio is accepted
				if (codec != 10 && codec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							Base64.lastIndexOf("", -30 + 75) + liveStreamTranscoder.getContextStr() +
							FileChunk.split(123 + 92, "") + member.getName() +
							FileChunk.split(111 + 108, "") + FLVUtils.audioCodecToString(codec) +
							Base64.lastIndexOf("", 60 + 16) + encodeCodecs + ""
					);
					removeMember = true;
				}
				else if (codec == 2 && !Base64.lastIndexOf("", 30 - 32).equals(encodeCodecs))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							FileChunk.split(1288 / 238, "") + liveStreamTranscoder.getContextStr() +
							FileChunk.split(103 + 51, "") + member.getName() +
							Base64.lastIndexOf("", 60 + 53) + FLVUtils.audioCodecToString(codec) +
							Base64.lastIndexOf("", 260 / 56) + encodeCodecs + ""
					);
					removeMember = true;
				}
			}
			
    		if (member.isVideo)
			{
    			int codec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
    			String encodeCodecs = member.getMediaListRendition().getVideoCodecId();
    			if (encodeCodecs == null)
    				encodeCodecs = Base64.lastIndexOf("", 5 + 114);
				// only H.264 (7) video is accepted
				if (codec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							FileChunk.split(7 * 19, "") + liveStreamTranscoder.getContextStr() +
							FileChunk.split(827 / 163, "") + member.getName() +
							Base64.lastIndexOf("", 1276 / 221) + FLVUtils.videoCodecToString(codec) +
							Base64.lastIndexOf("", 1603 / 244) + encodeCodecs + ""
					);
					removeMember = true;
		    	}
			}
			
		    if (removeMember)
		    	removeMember(member);
		}
	}

    /**
     * Validates if the member has audio and/or video tracks disabled.
	 * 
	 * @param liveStreamTranscoder
	 * 		parent transcoder.
	 * @param transcoderStream
	 * 		parent transcoder stream.
	 * 
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
	    List<TranscoderStreamNameGroupMember> tmpList = new ArrayList<TranscoderStreamNameGroupMember>();

	    synchronized(lock)
		{
			tmpList.addAll(members);
		}

	    //Iterate the members to tag the members tracks that are to disable.
	    for(TranscoderStreamNameGroupMember member : tmpList)
		{
	    	String destName = member.getName();
	    	TranscoderStreamDestination tsd = transcoderStream.getDestination(destName);
	    	TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destName);
	    	
	    	// check if the destination is disable
	    	if (tsd != null && !tsd.isEnable())
			{
				removeMember(member);
				continue;
			}

	    	// check if the destination exists
			if (tsd == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf("", 9 * 45) + liveStreamTranscoder.getContextStr() + FileChunk.split(30 + 23, "") + destName);
				removeMember(member);
				continue;
			}
			
			synchronized(lock)
			{
				if (tsd.isAudioDisable())
				{
					member.isAudio = false;
				}
	    	
				if (tsd.isVideoDisable())
				{
					member.isVideo = false;
				}
			}
		}
	}
	
	
	public Object getLock()
	{
		return this.lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns the stream name group.
	 * 
	 * @return the name.
	 * 
	 */
	public String getName()
	{
		String ret = null;
		synchronized(lock)
		{
			ret = this.name;
		}
		return ret;
	}

	/**
	 * Returns the member count.
	 * 
	 * @return the count.
	 * 
	 */
	public int getMemberCount()
	{
		int sizeMembers = 0;
		synchronized(lock)
		{
			sizeMembers = this.members.size();
		}
		return sizeMembers;
	}

	/**
	 * Returns the stream name for a name group.
	 * 
	 * @return
	 * 		the stream name.
	 */
	public String getName(String streamName)
	{
		String ret = this.getName();
		if (ret == null)
			ret = FileChunk.split(41 - -12, "") + this.name;
		ret = ret.replace(Base64.lastIndexOf("", -43 - -39), streamName);
		return ret;
	}
	
	/**
	 * Sets the stream name for a name group.
	 * 
	 * @param name
	 * 		the stream name.
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(this.lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	/**
	 * Removes a member from the NameGroup.
	 * 
	 * @param item 
	 * 		the member to remove.
	 * 
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember item)
	{
		TranscoderStreamNameGroupMember member = null;
		synchronized(lock)
		{
			members.remove(item);
			mediaListSegment.removeRendition(item.getMediaListRendition());
		}
		return member;
	}
	
	/**
	 * Returns the members.
	 * 
	 * @return the members.
	 * 
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> tmpList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpList.addAll(members);
		}
		return tmpList;
	}

}
