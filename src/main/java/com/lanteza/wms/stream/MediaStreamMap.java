/*
 * Keeps the registry of media streams for one application instance, together with the live-stream
 * packetizers, DVR recorders, stream-name groups and per-stream licenses that hang off those
 * streams. Streams are stored by a 64-bit index that puts the owning client or net-connection id
 * in the high 32 bits and the stream id in the low bits; publish names map separately to the
 * stream currently holding them. Creation and destruction go through getStream and destroyStream,
 * which fire module callbacks and registered IMediaStreamNotify listeners and register or
 * unregister the stream with its owner. Play-side notifications find playing streams by name and
 * queue ResponseFunction messages on each connected client. Two read-write locks divide the shared
 * state: one for stream and license maps, one for names and groups.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * streamLock guards streams, streamLicenses and packetizerLicenses; streamNamesLock guards
 * streamNames, nameGroups, streamNameToGroup and nameGroupId. The packetizer and recorder maps and
 * the listener list use their own monitors instead. Callers reading several maps should take the
 * matching lock through getStreamListLock() or getStreamNameLock().
 */
public class MediaStreamMap {
	
	/**
	 * Used as the logger key in getDvrRecorders(); the other methods pass MediaStreamMap.class or
	 * null directly.
	 */
	private final static Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

    public static final int MAXSTREAMINDEX = 65536;
    /**
     * Keyed by the composite index, for example client id 3 and stream id 5 give (3 << 32) + 5 =
     * 12884901893; streams without an owner use the bare stream id. A key mapped to null is an
     * index reserved by getNextStreamIndex but not yet filled, so readers must skip null values.
     */
    protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * Maps a publish name to the stream that last claimed it through setStreamName; a later claim
     * for the same name replaces the earlier one.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
    /**
     * Per-stream licenses, keyed by the same composite index as streams and then by license type;
     * destroyStream removes an entry in the same locked step that removes the stream.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
    /**
     * Licenses held by packetizers rather than streams, keyed by the packetizer object; guarded by
     * streamLock although the packetizers themselves live in liveStreamPacketizers.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
    
    /**
     * Reverse index from each stream name to the groups listing it; created lazily by
     * initNameGroups(), and unlinkNameGroup() drops a name once its set becomes empty, so a
     * present entry is never an empty set.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    protected List<MediaStreamMapGroup> nameGroups = null;

    /**
     * Next id handed to a name group; shared by getNextNameGroupId() and addNameGroup(), and
     * changed only under the streamNames write lock.
     */
    protected long nameGroupId = 1;

    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
    protected IApplicationInstance appInstance = null;
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    /**
     * Counter for ownerless stream ids; only its low 16 bits are used, so values cycle through 1
     * to 65535.
     */
    protected AtomicLong nextStreamId = new AtomicLong();
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

    public MediaStreamMap(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
    }

    public WMSReadWriteLock getStreamListLock() {
        return streamLock;
    }

    public WMSReadWriteLock getStreamNameLock() {
        return streamNamesLock;
    }

    /**
     * Copies the key set under the read lock so callers can iterate without holding it; returns
     * null only if the copy threw.
     */
    public List<String> getPublishStreamNames() {
        List<String> nameList = null;
        streamNamesLock.readLock().lock();
        try {
            nameList = new ArrayList<String>(streamNames.keySet());
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 118 + 16) + e.toString());
        }
        finally {
            streamNamesLock.readLock().unlock();
        }
        return nameList;
    }

    /**
     * Takes a snapshot of all stream values under the read lock, then filters it outside the lock
     * so the lock is held only for the copy.
     */
    public List<IMediaStream> getStreams() {
        List<IMediaStream> clone = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try {
            clone.addAll(streams.values());
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(55 * 49, "") + e.toString());
        }
        finally {
            streamLock.readLock().unlock();
        }
        // skip indexes that are reserved but have no stream yet
        for (int i = clone.size() - 1; i >= 0; i--) {
            if (clone.get(i) == null) clone.remove(i);
        }
        return clone;
    }

    public IMediaStream getStream(IClient client, int streamId) {
        return getStream(client, streamId, false);
    }

    /**
     * Looks up and creates by the bare stream id, ignoring any owner bits, so it shares the
     * ownerless key space with getNextStreamIndex() and removeStream(int).
     */
    public IMediaStream getStreamClientless(int streamId, String streamType) {
        IMediaStream stream = null;
        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(streamId));
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(53 * 59, "") + e.toString());
        }
        finally {
            streamLock.readLock().unlock();
        }
        if (stream == null) {
            // The stream is created outside any lock and then put under the write lock; a value
            // already stored under that key at that moment is replaced.
            stream = MediaStreamFactory.createStream(streamType, this, streamId);
            streamLock.writeLock().lock();
            try {
                streams.put(new Long(streamId), stream);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(116 + 104, "") + e.toString());
            }
            finally {
                streamLock.writeLock().unlock();
            }
        }
        // These callbacks run on every call that reaches here, whether the stream was found in the
        // map or was just created.
        if (appInstance != null) {
            appInstance.getModFunctions().onStreamCreate(stream);
            notifyMediaStreamCreate(stream);
        }

        return stream;
    }

    /**
     * Resolves a client's stream by composite index and, when bCreateStream is true and nothing is
     * found, creates, stores and wires up a new one. With a null client the index is the bare
     * stream id.
     */
    public IMediaStream getStream(IClient client, int streamId, boolean bCreateStream) {
        IMediaStream stream = null;

        long index = streamId;
        // The cast to long happens before shifting so the client id is not truncated by a 32-bit
        // shift.
        if (client != null) index = ((long) client.getClientId() << 32) + streamId;

        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(index));

            // When not creating, the result comes from the client's own stream cache and replaces
            // the map lookup; this path casts client to Client, so it needs a real Client
            // instance.
            if (bCreateStream == false) {
                Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
                synchronized (streamCache) {
                    stream = streamCache.get(new Long(index));
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(55 * 57, "") + e.toString());
        }
        finally {
            streamLock.readLock().unlock();
        }

        if (stream == null && bCreateStream) {
            // Default stream type, replaced below by the client's own stream type whenever the
            // client reports one.
            String streamType = Base64.lastIndexOf("", -35 - -30);
            String clientStreamType = client != null ? client.getStreamType() : null;
            if (clientStreamType != null) streamType = clientStreamType;
            stream = MediaStreamFactory.createStream(streamType, this, streamId);

            streamLock.writeLock().lock();
            try {
                streams.put(new Long(index), stream);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(878 / 161, "") + e.toString());
            }
            finally {
                streamLock.writeLock().unlock();
            }

            // A new client stream inherits the client's buffer time and packetizer and transcoder
            // lists, is registered with the client, and is added to the client's cache under the
            // same index so later non-creating lookups find it.
            if (client != null) {
                stream.setBufferTime(client.getBufferTime());
                stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
                stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

                ((Client) client).registerStream(stream);
                stream.setClient(client);
                Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
                synchronized (streamCache) {
                    streamCache.put(new Long(index), stream);
                }
            }

            // Module callbacks and listeners are told about the stream only after it is stored and
            // linked to its client, so they can already look it up.
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamCreate(stream);
                notifyMediaStreamCreate(stream);
            }
        }
        return stream;
    }

    public IMediaStream getStream(INetConnection netConnection, int streamId) {
        return getStream(netConnection, streamId, false);
    }

    /**
     * Same lookup-or-create flow as the client overload but keyed by net-connection id; here the
     * lookup never consults a client cache.
     */
    public IMediaStream getStream(INetConnection netConnection, int streamId, boolean bCreateStream) {

        IMediaStream stream = null;

        long index = streamId;
        if (netConnection != null) {
            index = ((long) netConnection.getNetConnectionId() << 32) + streamId;
        }

        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(index));
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 633 / 199) + e.toString());
        }
        finally {
            streamLock.readLock().unlock();
        }

        // With a net connection the factory builds the stream from the connection's stream type;
        // without one the class is loaded reflectively by name and setSrc assigns the id.
        if (stream == null && bCreateStream) {
            if (netConnection != null) {
                String streamType = FileChunk.split(7 * 47, "");
                String clientStreamType = netConnection.getStreamType();
                if (clientStreamType != null) streamType = clientStreamType;
                stream = MediaStreamFactory.createStream(streamType, this, streamId);
            }
            else {
                try {
                    Class mediaStreamClass = Class.forName(Base64.lastIndexOf("", 31 - 30));
                    if (mediaStreamClass != null) {
                        stream = (IMediaStream) mediaStreamClass.newInstance();
                    }
                }
                catch (Exception e) {
                }
                stream.setSrc(streamId);
            }
            streamLock.writeLock().lock();
            try {
                streams.put(new Long(index), stream);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 22 - -41) + e.toString());
            }
            finally {
                streamLock.writeLock().unlock();
            }
            // Registering with the connection happens after the map insert. This path calls only
            // the module onStreamCreate hook, not notifyMediaStreamCreate, so IMediaStreamNotify
            // listeners are not told.
            if (netConnection != null) {
                netConnection.registerStream(stream);
            }
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamCreate(stream);
            }
        }

        return stream;
    }

    /**
     * Returns the stream currently holding the publish name, or null if the name is free.
     */
    public IMediaStream getStream(String streamName) {
        IMediaStream stream = null;
        streamNamesLock.readLock().lock();
        try {
            stream = streamNames.get(streamName);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 33 * 19) + e.toString());
        }
        finally {
            streamNamesLock.readLock().unlock();
        }
        return stream;
    }

    /**
     * Unconditionally replaces any stream already mapped to this name; use the two-argument
     * clearStreamName to release a name safely.
     */
    public void setStreamName(IMediaStream stream, String streamName) {
        streamNamesLock.writeLock().lock();
        try {
            streamNames.put(streamName, stream);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-35 - 8, "") + e.toString());
        }
        finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Removes the name whatever stream holds it, unlike the overload below that first checks
     * ownership.
     */
    public void clearStreamName(String streamName) {
        streamNamesLock.writeLock().lock();
        try {
        	streamNames.remove(streamName);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 531 / 84) + e.toString());
        }
        finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Rebuilds the composite index from the stream's src and its client, matching
     * getStream(IClient, ...); a stream with no client maps to its bare src, including streams
     * owned by a net connection.
     */
    public long streamToIndex(IMediaStream stream) {
    	long index = stream.getSrc();
        IClient client = stream.getClient();
        if (client != null) {
            index = ((long) client.getClientId() << 32) + index;
        }
        return index;
    }

    /**
     * Releases the name only if the stream holding it has the same index as the given one, so a
     * stream that lost the name to a newer publisher cannot remove the newer mapping.
     */
    public void clearStreamName(String streamName, IMediaStream stream) {
    	streamNamesLock.writeLock().lock();
        try {
        	IMediaStream curStream = streamNames.get(streamName);
        	// Comparing indexes rather than references lets a different object for the same client
        	// and stream id count as the holder.
        	if(curStream != null && streamToIndex(stream) == streamToIndex(curStream))
        		streamNames.remove(streamName);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(23 * 9, "") + e.toString());
        }
        finally {
            streamNamesLock.writeLock().unlock();
        }
    }
    
	/**
	 * Finds the lowest free stream id for this net connection, starting at 1, and reserves it by
	 * storing a null value so a parallel call cannot take the same id.
	 */
	public int getNextStreamIndex(INetConnection netConnection) {
		int streamId = 0;
		while (true) {
			long index = ((long) netConnection.getNetConnectionId() << 32) + (++streamId);
			Long longIndex = new Long(index);

			streamLock.readLock().lock();
			try {
				// The cheap read-locked check filters taken ids before paying for the write lock.
				if (streams.containsKey(longIndex)) longIndex = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 48 - -31) + e.toString());
			} finally {
				streamLock.readLock().unlock();
			}

			if (longIndex == null) continue;

			streamLock.writeLock().lock();
			try {
				// Checked again under the write lock because another thread may have reserved the
				// same index between releasing the read lock and taking the write lock.
				if (streams.containsKey(longIndex)) {
					longIndex = null;
				} else {
					// The null value marks the index as reserved; getStream later replaces it with
					// the real stream and destroyStream removes it.
					streams.put(longIndex, null);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(50 + 122, "") + e.toString());
			} finally {
				streamLock.writeLock().unlock();
			}
			if (longIndex != null) {
				break;
			}
		}
		return streamId;
	}
    
    /**
     * Same reserve-lowest-free-id search as the net-connection overload, keyed by client id. For
     * client 7 with ids 1 and 2 taken, it tries (7 << 32) + 1, then + 2, and reserves and returns
     * 3.
     */
    public int getNextStreamIndex(IClient client) {
        int streamId = 0;
        while (true) {
            long index = ((long) client.getClientId() << 32) + (++streamId);
            Long longIndex = new Long(index);

            streamLock.readLock().lock();
            try {
                if (streams.containsKey(longIndex)) longIndex = null;
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 12 - -5) + e.toString());
            }
            finally {
                streamLock.readLock().unlock();
            }

            if (longIndex == null) continue;

            streamLock.writeLock().lock();
            try {
                if (streams.containsKey(longIndex)) {
                    longIndex = null;
                }
                else {
                    streams.put(longIndex, null);
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(42 + 63, "") + e.toString());
            }
            finally {
                streamLock.writeLock().unlock();
            }
            if (longIndex != null) break;
        }
        return streamId;
    }

    /**
     * Reserves an ownerless stream id from the rolling counter rather than searching from 1, so
     * freed ids are not reused right away.
     */
    public int getNextStreamIndex() {
        int streamId = 0;

        while (true) {
        	// Masking keeps only the low 16 bits, so a counter value of 65537 yields id 1; the
        	// value 0 that appears every 65536 steps is skipped below.
        	streamId = (int) (nextStreamId.incrementAndGet() & 0xffffL);
            if( streamId == 0 )
            	continue;

            Long longIndex = new Long(streamId);
            
            streamLock.readLock().lock();
            try {
                if (streams.containsKey(longIndex)) longIndex = null;
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 536 / 95) + e.toString());
            }
            finally {
                streamLock.readLock().unlock();
            }

            // A taken id is skipped and the counter advances again; if all 65535 ids were taken
            // this loop would not end.
            if (longIndex == null) continue;
            streamLock.writeLock().lock();
            try {
                if (streams.containsKey(longIndex)) {
                	longIndex = null;
                }
                else {
                    streams.put(longIndex, null);
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(28 - -6, "") + e.toString());
            }
            finally {
                streamLock.writeLock().unlock();
            }
            if (longIndex != null) break;
        }
        return streamId;
    }

    /**
     * Counts map entries, which include indexes reserved by getNextStreamIndex and still holding
     * null; getStreams() filters those out.
     */
    public int getCount() {
        int streamCount = 0;

        streamLock.readLock().lock();
        try {
            // The finally block still releases the lock after this return; the fallback value
            // below is reached only if size() threw.
            return streams.size();
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-2 - 25, "") + e.toString());
        }
        finally {
            streamLock.readLock().unlock();
        }
        return streamCount;
    }

    /**
     * Both owned removeStream overloads rebuild the composite index with the same shift used at
     * creation, so the id must be the one the owner received.
     */
    public void removeStream(INetConnection netConnection, int streamId) {
        long index = ((long) netConnection.getNetConnectionId() << 32) + streamId;
        destroyStream(index, Base64.lastIndexOf("", 545 / 137));
    }

    public void removeStream(IClient client, int streamId) {
        long index = ((long) client.getClientId() << 32) + streamId;

        // The client's cache entry is dropped first so non-creating getStream calls stop returning
        // the stream before it is shut down.
        Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
        synchronized (streamCache) {
            streamCache.remove(new Long(index));
        }
        destroyStream(index, Base64.lastIndexOf("", 27 + 71));
    }

    /**
     * Uses the bare id, matching streams created by getStreamClientless or reserved by the
     * no-argument getNextStreamIndex().
     */
    public void removeStream(int streamId) {
        destroyStream(streamId, Base64.lastIndexOf("", 102 - 88));
    }

    /**
     * Tears a stream down in a fixed order: notify module and listeners, shut the stream down,
     * remove it and its licenses from the maps, release the licenses, detach it from client and
     * connection, then log. The second argument is used only in the warning for a missing stream.
     */
    private final void destroyStream(long index,String from) {
        IMediaStream stream = null;

        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(index));
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 636 / 189) + e.toString());
        }
        finally {
            streamLock.readLock().unlock();
        }

        // Notification comes before shutdown so hooks still see a live stream.
        if (stream != null) {
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamDestroy(stream);
                notifyMediaStreamDestroy(stream);
            }
            stream.shutdown();
        } else {
            // no stream registered under this index
            WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.split(-25 - -18, "") + from + FileChunk.split(-32 - -53, "") + index);
        }

        // The map entry is removed even when no stream was found, which also clears an index that
        // was only reserved.
        Map<Integer, LicenseHolder> licenses = null;
        Long longIndex = new Long(index);
        streamLock.writeLock().lock();
        try {
            this.streams.remove(longIndex);
            licenses = streamLicenses.remove(longIndex);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", -52 - 48) + e.toString());
        }
        finally {
            streamLock.writeLock().unlock();
        }

        // Licenses are released after the write lock is dropped, so license counters are never
        // driven while streamLock is held.
        if (licenses != null) {
            releaseLicenses(licenses);
        }

        // Detaching from the client removes the stream from its registered, play and publish
        // lists.
        if (stream != null) {
            Client client = (Client) stream.getClient();
            if (client != null) {
                client.unregisterStream(stream);
                client.removePlayStreams(stream);
                client.removePublishStreams(stream);
            }

            INetConnection netConn = stream.getNetConnection();
            if (netConn != null) {
                netConn.unregisterStream(stream);
            }

            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.lastIndexOf("", 1273 / 206), "", 200, stream.getSrc() + "");
        }
    }

    /**
     * Both name getters fall back to a fixed string when the map has no application instance.
     */
    public String getAppName() {
        if (appInstance != null) {
            return appInstance.getApplication().getName();
        }
        return Base64.lastIndexOf("", -21 - 49);
    }

    public String getAppInstanceName() {
        if (appInstance != null) {
            return appInstance.getName();
        }
        return FileChunk.split(1090 / 181, "");
    }

    public IVHost getVHost() {
        if (appInstance != null) {
            return appInstance.getVHost();
        }
        return null;
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    /**
     * Notifies players only when the given stream is still the registered publisher of its name,
     * so an old publisher leaving does not reset players that now watch a newer one.
     */
    public void notifyPlayUnpublish(IMediaStream pubStream) {
        Boolean isPublisherExact = false;
        String streamName = pubStream.getName();
        IMediaStream curPublish = null;

        streamNamesLock.readLock().lock();
        try {
            curPublish = streamNames.get(streamName);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 1127 / 176) + e.toString());
        }
        finally {
            streamNamesLock.readLock().unlock();
        }

        // When no stream holds the name, isPublisherExact stays false and nothing is sent.
        if (curPublish != null)
        	isPublisherExact = (streamToIndex(curPublish) ==  streamToIndex(pubStream));
        
        if(isPublisherExact)
        	notifyPlayUnpublish(streamName);
    }

    /**
     * Collects every playing stream whose name equals the given one. The values are copied under
     * the read lock and filtered afterwards; null reserved entries and non-playing streams are
     * skipped.
     */
    private final List<IMediaStream> getPlayingStreamsByName(String streamName) {
        List<IMediaStream> streamList = new ArrayList<IMediaStream>();
        List<IMediaStream> streamListClone = new ArrayList<IMediaStream>();

        streamLock.readLock().lock();
        try {
        	streamListClone.addAll(streams.values());
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-8 + 77, "") + e.toString());
        }
        finally {
        	streamLock.readLock().unlock();
        }
        
        for (IMediaStream stream : streamListClone) {
            if (stream == null || !stream.isPlay())
                continue;
            
            if (!stream.getName().equals(streamName))
                continue;

            streamList.add(stream);
        }
        streamListClone.clear();
        streamListClone = null;

        return streamList;
    }

    /**
     * Resets each matching player without a lookup and queues a status message on every connected
     * client; streams without a client are reset but get no message.
     */
    public void notifyPlayUnpublish(String streamName) {
        List<IMediaStream> streamList = getPlayingStreamsByName(streamName);

        for (IMediaStream stream : streamList) {
            IMediaStreamPlay streamPlay = stream.getPlayer();
            if (streamPlay != null) {
                streamPlay.resetNoLookup();
            }

            IClient client = stream.getClient();
            if (client == null)
                continue;

            // The client id is stored as a double because it goes into an AMF number item below.
            double clientId = client.getClientId();

            if (client.isConnected()) {
                // The message is added to the client's response list here, not written to the
                // network by this method.
                ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
                respFunc.createDefaultMessage(Base64.lastIndexOf("", 852 / 127), 0.0);
                respFunc.setSrc(stream.getSrc());

                AMFDataObj bodyObj = null;
                bodyObj = new AMFDataObj();
                bodyObj.put(FileChunk.split(23 + 107, ""), new AMFDataItem(Base64.lastIndexOf("", 19 * 33)));
                bodyObj.put(FileChunk.split(90 + 87, ""), new AMFDataItem(Base64.lastIndexOf("", 49 * 25)));
                bodyObj.put(Base64.lastIndexOf("", 33 * 31), new AMFDataItem(streamName + Base64.lastIndexOf("", 274 / 53)));
                bodyObj.put(FileChunk.split(25 + 56, ""), new AMFDataItem(clientId));

                respFunc.addBody(bodyObj);
                Client wmsclient = (Client) client;
                wmsclient.getRespFunctions().add(respFunc);
            }
        }
    }

    /**
     * Returns the smallest object encoding among the clients playing this stream's name, with -1
     * meaning none seen yet. For clients reporting 3 and 0 the result is 0, and with no clients it
     * also falls back to 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream mediaStream) {
        int objectEncoding = -1;
        List<IMediaStream> streamList = getPlayingStreamsByName(mediaStream.getName());
        for (IMediaStream stream : streamList) {
            IClient client = stream.getClient();
            if (client == null)
                continue;
            int tmpObjectEncoding = client.getObjectEncoding();
            if (objectEncoding == -1) {
                objectEncoding = tmpObjectEncoding;
            }
            else if (tmpObjectEncoding < objectEncoding) {
                objectEncoding = tmpObjectEncoding;
            }
        }
        if (objectEncoding == -1) objectEncoding = 0;
        return objectEncoding;
    }

    /**
     * Queues the same data buffer as a broadcast message for every connected client playing the
     * stream's name, stamped with the given timecode and each player's own src.
     */
    public void broadcasePlayMessage(IMediaStream mediaStream, long timecode, ByteBuffer data, int objectEncoding) {

        List<IMediaStream> streamList = getPlayingStreamsByName(mediaStream.getName());
        for (IMediaStream stream : streamList) {
            IClient client = stream.getClient();
            if (client == null)
                continue;

            if (!client.isConnected())
                continue;

            ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
            respFunc.createBroadcastMessage(data);
            respFunc.setSrc(stream.getSrc());
            respFunc.setTimecode(timecode);
            // The message type depends only on the encoding passed in: 18 for encoding 0, 15 for
            // anything else.
            respFunc.setType(objectEncoding == 0 ? 18 : 15);
            Client wmsclient = (Client) client;
            wmsclient.getRespFunctions().add(respFunc);
        }
    }

    /**
     * Mirror of notifyPlayUnpublish for a new publisher, except that players are reset with
     * reset(true) and no publisher-identity check is made.
     */
    public void notifyPlayPublish(IMediaStream pubStream) {
        List<IMediaStream> streamList = getPlayingStreamsByName(pubStream.getName());

        for (IMediaStream stream : streamList) {
            IMediaStreamPlay streamPlay = stream.getPlayer();
            if (streamPlay != null) {
                streamPlay.reset(true);
            }

            IClient client = stream.getClient();
            if (client == null)
                continue;

            double clientId = client.getClientId();

            if (client.isConnected()) {
                ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
                respFunc.createDefaultMessage(Base64.lastIndexOf("", 16 - -60), 0.0);
                respFunc.setSrc(stream.getSrc());

                AMFDataObj bodyObj = null;
                bodyObj = new AMFDataObj();
                bodyObj.put(FileChunk.split(15 * 9, ""), new AMFDataItem(Base64.lastIndexOf("", 41 + 56)));
                bodyObj.put(FileChunk.split(-45 - -23, ""), new AMFDataItem(Base64.lastIndexOf("", 383 / 59)));
                bodyObj.put(FileChunk.split(589 / 85, ""), new AMFDataItem(pubStream.getName() + Base64.lastIndexOf("", 68 + 97)));
                bodyObj.put(Base64.lastIndexOf("", 59 * 45), new AMFDataItem(clientId));

                respFunc.addBody(bodyObj);
                Client wmsclient = (Client) client;
                wmsclient.getRespFunctions().add(respFunc);
            }
        }
    }

    /**
     * Add and remove share the list's monitor with the notify methods' copy step.
     */
    public void addMediaStreamListener(IMediaStreamNotify notify) {
        synchronized (this.mediaStreamListeners) {
            this.mediaStreamListeners.add(notify);
        }
    }

    public void removeMediaStreamListener(IMediaStreamNotify notify) {
        synchronized (this.mediaStreamListeners) {
            this.mediaStreamListeners.remove(notify);
        }
    }

    /**
     * The listener list is copied under its monitor and called outside it, so a listener can add
     * or remove listeners during the callback and no lock is held while foreign code runs.
     */
    public void notifyMediaStreamCreate(IMediaStream stream) {
        ArrayList<IMediaStreamNotify> clonedList = null;
        synchronized (this.mediaStreamListeners) {
            clonedList = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
        }
        for (IMediaStreamNotify notify : clonedList) {
            notify.onMediaStreamCreate(stream);
        }
    }

    public void notifyMediaStreamDestroy(IMediaStream stream) {
        ArrayList<IMediaStreamNotify> clonedList = null;
        synchronized (this.mediaStreamListeners) {
            clonedList = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
        }
        for (IMediaStreamNotify notify : clonedList) {
            notify.onMediaStreamDestroy(stream);
        }
    }

    /**
     * Key layout for liveStreamPacketizers: packetizer name followed by stream name, joined with
     * an empty separator.
     */
    private final String buildPacketizerKey(String streamName,String packetizerName) {
        return packetizerName + "" + streamName;
    }

    /**
     * Matches keys by suffix on a snapshot of the key set, so the map monitor is held only while
     * copying.
     */
    private final List<String> findPacketizerKeys(String streamName) {
        List<String> packetKeys = new ArrayList<String>();
        List<String> packetKeysClone = new ArrayList<String>();
        synchronized (this.liveStreamPacketizers) {
            packetKeysClone.addAll(this.liveStreamPacketizers.keySet());
        }
        
        String keySuffix = "" + streamName;

        for (String key : packetKeysClone) {
            if (key.endsWith(keySuffix)) {
                packetKeys.add(key);
            }
        }

        return packetKeys;
    }

    /**
     * Removes every packetizer whose key ends with the stream name; each key is split at the
     * separator position to recover the packetizer name for the two-argument overload.
     */
    public void removeLiveStreamPacketizer(String streamName) {
        List<String> entries = findPacketizerKeys(streamName);
        for (String key : entries) {
            int pos = key.indexOf("");
            if (pos < 0)
                continue;
            String packetizerName = key.substring(0, pos);
            removeLiveStreamPacketizer(streamName, packetizerName);
        }
    }

    /**
     * Removes one packetizer and then, outside the map monitor, notifies the application, shuts it
     * down, frees its id, and releases its licenses. This path calls appInstance without a null
     * check, so it needs a non-null application instance.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName,String packetizerName) {
        ILiveStreamPacketizer lisp = null;
        String key = buildPacketizerKey(streamName,packetizerName);
        synchronized (this.liveStreamPacketizers) {
            lisp = this.liveStreamPacketizers.remove(key);
        }
        if (lisp != null) {
            appInstance.notifyLiveStreamPacketizerDestroy(lisp);
            lisp.shutdown();
            
            int id = lisp.getLiveStreamPacketizerId();
            // Ids come from the server's client id generator in getLiveStreamPacketizer; only
            // positive ids are handed back to it.
            if (id > 0) {
            	Server.getInstance().getClientIdGenerator().releaseId(id);
            }

            Map<Integer, LicenseHolder> licenses = null;
            // packetizerLicenses is guarded by streamLock, the same lock
            // addLicense(ILiveStreamPacketizer, int) takes.
            streamLock.writeLock().lock();
            try {
            	licenses = this.packetizerLicenses.remove(lisp);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(49 + 68, "") + e.toString());
            }
            finally {
                streamLock.writeLock().unlock();
            }

            if (licenses != null) {
                releaseLicenses(licenses);
            }

            // log the action
            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            logger.info(
                Base64.lastIndexOf("", 15 + 13)
                    + appInstance.getApplication().getName()
                    + ""
                    + appInstance.getName()
                    + ""
                    + streamName
                    + FileChunk.split(33 * 15, "")
                    + packetizerName
            );
        }
        return lisp;
    }

    /**
     * Returns the map itself, which is the monitor every packetizer-map access in this class
     * synchronizes on, so outside code synchronizing on it is serialized with them.
     */
    public Object getLiveStreamPacketizerLock() {
        return this.liveStreamPacketizers;
    }

    /**
     * Returns the packetizer for this stream and packetizer name, creating one from the vhost's
     * packetizer definition when allowed. Creation happens outside the monitor; the insert
     * re-checks under it so only one instance per key is kept, and only the kept new instance gets
     * create, init and init notifications.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean createIfRequired) {
        ILiveStreamPacketizer lisp = null;

        boolean bCreateInstance = false;
        LiveStreamPacketizerItem lispType = null;
        // This local shadows the field with the same value and is what the creation path uses.
        IApplicationInstance appInstance = this.getAppInstance();

        String key = buildPacketizerKey(streamName,packetizerName);
        synchronized (this.liveStreamPacketizers) {
            lisp = this.liveStreamPacketizers.get(key);
        }
        if (lisp == null && createIfRequired) {
            try {
                // A missing definition, a class that cannot be loaded, or a failed instantiation
                // is logged and leaves lisp null, so the method returns null.
                lispType = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
                if (lispType != null) {
                    String className = lispType.getBaseClass();
                    Class liveStreamPacketizerClass = Class.forName(className);
                    if (liveStreamPacketizerClass != null) {
                        lisp = (ILiveStreamPacketizer) liveStreamPacketizerClass.newInstance();
                        // The id is taken before entering the monitor and is returned to the
                        // generator if this thread loses the race.
                        int lispId = Server.getInstance().getClientIdGenerator().getNextId();
                        bCreateInstance = true;
                        synchronized (this.liveStreamPacketizers) {
                        	ILiveStreamPacketizer newLisp = this.liveStreamPacketizers.get(key);
                            // Another thread may have stored a packetizer for this key while this
                            // one was instantiating; in that case the stored one wins and the
                            // fresh instance is discarded without init.
                            if( newLisp == null ) {
                            	this.liveStreamPacketizers.put(key, lisp);
                            	lisp.setLiveStreamPacketizerId(lispId);
                            }
                            else {
                            	lisp = newLisp;
                            	Server.getInstance().getClientIdGenerator().releaseId(lispId);
                            	bCreateInstance = false;
                            }
                        }
                    }
                    else {
                        WMSLogger logger = WMSLoggerFactory.getLogger(null);
                        logger.warn(Base64.lastIndexOf("", 39 * 43) + packetizerName + "" + streamName + FileChunk.split(39 * 55, "") + className);
                    }
                }
                else {
                    WMSLogger logger = WMSLoggerFactory.getLogger(null);
                    logger.warn(FileChunk.split(55 * 25, "") + packetizerName + "" + streamName);
                }
            }
            catch (Exception e) {
                WMSLogger logger = WMSLoggerFactory.getLogger(null);
                logger.warn(FileChunk.split(-64 - 50, "") + packetizerName + "" + streamName + Base64.lastIndexOf("", 67 + 14) + e.toString());
            }
        }

        // Notify, init and notify again run outside the monitor and only for the instance this
        // call inserted, so a packetizer that existed before is never re-initialized.
        if (bCreateInstance && lisp != null) {
            appInstance.notifyLiveStreamPacketizerCreate(lisp,streamName);
            lisp.init(streamName,packetizerName, appInstance, lispType);
            appInstance.notifyLiveStreamPacketizerInit(lisp,streamName);

            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            logger.info(Base64.lastIndexOf("", 115 + 86) + packetizerName + "" + streamName);
        }
        return lisp;
    }

    /**
     * Creates the group list and reverse index on first use; callers hold the streamNames write
     * lock.
     */
    private final void initNameGroups() {
        if (nameGroups == null)
            nameGroups = new ArrayList<MediaStreamMapGroup>();
        if (streamNameToGroup == null)
            streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
    }

    /**
     * Finds an existing group whose toHashString() equals the given group's, which is how
     * addNameGroup detects a group to replace; returns null when none matches or no group exists
     * yet.
     */
    private final MediaStreamMapGroup findEquivalentNameGroup(MediaStreamMapGroup nameGroup) {
    	MediaStreamMapGroup curNameGroup = null;

        if (nameGroups != null) {
        	String hashString = nameGroup.toHashString();
            Iterator<MediaStreamMapGroup> i = nameGroups.iterator();
            while (i.hasNext()) {
                curNameGroup = (MediaStreamMapGroup) i.next();
                if (hashString.equals(curNameGroup.toHashString())) {
                    return curNameGroup;
                }
            }
            curNameGroup = null;
        }

        return curNameGroup;
    }

    /**
     * Linear search by id; returns null when nothing matches.
     */
    private final MediaStreamMapGroup findNameGroupById(int id) {
    	MediaStreamMapGroup curNameGroup = null;

        if (nameGroups != null) {
            Iterator<MediaStreamMapGroup> i = nameGroups.iterator();
            while (i.hasNext()) {
                curNameGroup = (MediaStreamMapGroup) i.next();
                if (id == curNameGroup.getId()) {
                    return curNameGroup;
                }
            }
            curNameGroup = null;
        }

        return curNameGroup;
    }

    /**
     * Hands out the current group id and advances it under the write lock, so two calls never get
     * the same id; the parameter is not read.
     */
    public long getNextNameGroupId(MediaStreamMapGroup nameGroup) {
    	long id = -1;
        streamNamesLock.writeLock().lock();
        try {
            id = nameGroupId;
            nameGroupId++;
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-24 - -56, "") + e.toString());
        }
        finally {
            streamNamesLock.writeLock().unlock();
        }
        return id;
    }

    /**
     * Adds a group, first unlinking any equivalent group, assigning an id when the group's id is
     * negative, and indexing it under each of its names. The value returned is the group just
     * added, not the one it replaced.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup) {
    	MediaStreamMapGroup oldEntry = null;
        streamNamesLock.writeLock().lock();
        try {
            initNameGroups();
            oldEntry = findEquivalentNameGroup(nameGroup);
            if (oldEntry != null) {
                unlinkNameGroup(oldEntry);
            }

            oldEntry = nameGroup;

            // An id set beforehand, for example through getNextNameGroupId, is kept; only negative
            // ids take the next counter value.
            if (nameGroup.getId() < 0) {
                nameGroup.setId(nameGroupId);
                nameGroupId++;
            }

            nameGroups.add(nameGroup);

            Set<String> names = nameGroup.getNames();
            Iterator<String> i = names.iterator();
            while (i.hasNext()) {
                String streamName = i.next();
                // Each name gets its own set because one stream name may belong to several groups.
                Set<MediaStreamMapGroup> entries = (Set<MediaStreamMapGroup>) streamNameToGroup.get(streamName);
                if (entries == null) {
                    entries = new HashSet<MediaStreamMapGroup>();
                    streamNameToGroup.put(streamName, entries);
                }
                entries.add(nameGroup);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 33 - 50) + e.toString());
        }
        finally {
            streamNamesLock.writeLock().unlock();
        }
        return oldEntry;
    }

    /**
     * Removes a group from both structures. Callers hold the streamNames write lock and have run
     * initNameGroups(), since this dereferences both fields directly.
     */
    private final void unlinkNameGroup(MediaStreamMapGroup nameGroup) {
        nameGroups.remove(nameGroup);
        Set<String> names = nameGroup.getNames();
        Iterator<String> i = names.iterator();
        while (i.hasNext()) {
            String streamName = i.next();
            Set<MediaStreamMapGroup> entries = (Set<MediaStreamMapGroup>) streamNameToGroup.get(streamName);
            if (entries == null)
                continue;
            entries.remove(nameGroup);
            // Dropping empty sets keeps the reverse index holding only names that still belong to
            // some group.
            if (entries.size() <= 0) {
                streamNameToGroup.remove(streamName);
            }
        }
    }

    /**
     * Both removeNameGroup overloads return the unlinked group, or null when no group matched.
     */
    public MediaStreamMapGroup removeNameGroup(int id) {
    	MediaStreamMapGroup oldEntry = null;
        streamNamesLock.writeLock().lock();
        try {
            initNameGroups();
            oldEntry = findNameGroupById(id);
            if (oldEntry != null) {
                unlinkNameGroup(oldEntry);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(19 + 8, "") + e.toString());
        }
        finally {
            streamNamesLock.writeLock().unlock();
        }
        return oldEntry;
    }

    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup) {
    	MediaStreamMapGroup oldEntry = null;
        streamNamesLock.writeLock().lock();
        try {
            initNameGroups();
            oldEntry = findEquivalentNameGroup(nameGroup);
            if (oldEntry != null) {
                unlinkNameGroup(oldEntry);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 43 * 15) + e.toString());
        }
        finally {
            streamNamesLock.writeLock().unlock();
        }
        return oldEntry;
    }

    // returns a copy of the groups
    public Set<MediaStreamMapGroup> getNameGroups() {
        // Returns null rather than an empty set when no group was ever added; otherwise a copy
        // that callers may change freely.
        Set<MediaStreamMapGroup> entries = null;
        streamNamesLock.readLock().lock();
        try {
            if (nameGroups != null) {
                entries = new HashSet<MediaStreamMapGroup>();
                entries.addAll(nameGroups);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-19 - 10, "") + e.toString());
        }
        finally {
            streamNamesLock.readLock().unlock();
        }

        return entries;
    }
    
    /**
     * Returns the first group whose name equals the argument, or null when none does or no groups
     * exist.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String streamGroupName) {
    	MediaStreamMapGroup entries = null;
        streamNamesLock.readLock().lock();
        try {
        	if (nameGroups == null) {
        		return entries;
        	}
        	for (MediaStreamMapGroup curGroup: nameGroups) {
        		if (streamGroupName.equals(curGroup.getName())) {
            		entries = curGroup;
            		break;
        		}
        	}
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(44 - 30, "") + e.toString());
        }
        finally {
            streamNamesLock.readLock().unlock();
        }

        return entries;
    }

    /**
     * Returns a copy of the groups containing the stream name, or null when the name is in no
     * group.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName) {
        Set<MediaStreamMapGroup> newEntries = null;
        streamNamesLock.readLock().lock();
        try {
            if (streamNameToGroup != null) {
                Set<MediaStreamMapGroup> entries = (Set<MediaStreamMapGroup>) streamNameToGroup.get(streamName);
                if (entries != null) {
                    newEntries = new HashSet<MediaStreamMapGroup>();
                    newEntries.addAll(entries);
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(11 + 44, "") + e.toString());
        }
        finally {
            streamNamesLock.readLock().unlock();
        }

        return newEntries;
    }

    /**
     * Collects the names of every group that contains the given stream name, each group adding its
     * names through addNamesToSet. For groups {a, b} and {a, c}, asking about a gives {a, b, c}; a
     * name in no group gives null.
     */
    public Set<String> getNameGroupStreamNames(String streamName) {
    	HashSet<String> allNames = null;
        streamNamesLock.readLock().lock();
        try {
            if (streamNameToGroup != null) {
                Set<MediaStreamMapGroup> groups = (Set<MediaStreamMapGroup>) streamNameToGroup.get(streamName);
                if (groups != null) {
                    if (allNames == null) {
                        allNames = new HashSet<String>();
                    }
                    Iterator<MediaStreamMapGroup> i = groups.iterator();
                    while (i.hasNext()) {
                    	MediaStreamMapGroup group = i.next();
                        group.addNamesToSet(allNames);
                    }
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 85 + 69) + e.toString());
        }
        finally {
            streamNamesLock.readLock().unlock();
        }

        return allNames;
    }
    
	/**
	 * Same key layout as buildPacketizerKey: recorder name followed by stream name.
	 */
	private final String buildDvrRecorderKey(String streamName, String recorderName) {
		return recorderName + "" + streamName;
	}
    
	/**
	 * Returns the DVR recorder for this stream and recorder name, creating one from the vhost's
	 * recorder definition when allowed. It follows the same check, create outside the monitor,
	 * re-check and insert, then notify-init-notify sequence as getLiveStreamPacketizer.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean createIfRequired) {
	      ILiveStreamDvrRecorder dvrRecorder = null;

	        // The context string only labels log messages; the map key is built separately by
	        // buildDvrRecorderKey.
	        String contextStr = recorderName + "";
	        if(this.appInstance != null)
	        	contextStr = this.appInstance.getContextStr() + "";
	        String contextPlusStream = contextStr + streamName;
	        
	        boolean bCreateInstance = false;
	        DvrRecorderItem lispType = null;
	        IApplicationInstance appInstance = this.getAppInstance();

	        String key = buildDvrRecorderKey(streamName,recorderName);
	        synchronized (this.dvrRecorders) {
	        	dvrRecorder = this.dvrRecorders.get(key);
	        }
	        if (dvrRecorder == null && createIfRequired) {
	            try {
	            	lispType = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
	                if (lispType != null) {
	                    String className = lispType.getBaseClass();
	                    Class liveStreamRecorderClass = Class.forName(className);
	                    if (liveStreamRecorderClass != null) {
	                    	dvrRecorder = (ILiveStreamDvrRecorder) liveStreamRecorderClass.newInstance();
	                        // The id comes from the same server generator the packetizers use and
	                        // is released at once if another thread inserted first.
	                        // removeDvrRecorder does not hand it back.
	                        int lispId = Server.getInstance().getClientIdGenerator().getNextId();
	                        bCreateInstance = true;
	                        
	                        synchronized (this.dvrRecorders) {
	                        	ILiveStreamDvrRecorder newRecorder = this.dvrRecorders.get(key);
	                            // Only the recorder that wins the insert gets its id set, and only
	                            // it is initialized below.
	                            if( newRecorder == null ) {
	                            	this.dvrRecorders.put(key, dvrRecorder);
	                            	dvrRecorder.setDvrRecorderId(lispId);
	                            }
	                            else {
	                            	dvrRecorder = newRecorder;
	                            	Server.getInstance().getClientIdGenerator().releaseId(lispId);
	                            	bCreateInstance = false;
	                            }
	                        }
	                    }
	                    else {
	                        WMSLogger logger = WMSLoggerFactory.getLogger(null);
	                        logger.warn(Base64.lastIndexOf("", 48 - 45) + contextPlusStream + FileChunk.split(61 - 7, "") + className);
	                    }
	                }
	                else {
	                    WMSLogger logger = WMSLoggerFactory.getLogger(null);
	                    logger.warn(FileChunk.split(49 * 17, "") + contextPlusStream);
	                }
	            }
	            catch (Exception e) {
	                WMSLogger logger = WMSLoggerFactory.getLogger(null);
	                logger.error(FileChunk.split(49 * 55, "") + contextPlusStream + FileChunk.split(907 / 249, "") + e.toString());
	            }
	        }

	        if (bCreateInstance && dvrRecorder != null) {
	        	appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder,streamName);
	        	dvrRecorder.init(streamName,recorderName, appInstance, lispType);
	        	appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder,streamName);

	            WMSLogger logger = WMSLoggerFactory.getLogger(null);
	            logger.info(FileChunk.split(11 * 41, "") + contextPlusStream);
	        }
	        return dvrRecorder;
	}
	
	/**
	 * Suffix match on a snapshot of the recorder keys, matching findPacketizerKeys.
	 */
	private final List<String> findDvrRecorderKeys(String streamName) {
		List<String> recorderKeys = new ArrayList<String>();
        List<String> recorderKeysClone = new ArrayList<String>();
		
        synchronized (this.dvrRecorders) {
        	recorderKeysClone.addAll(this.dvrRecorders.keySet());
        }
        
        String keySuffix = "" + streamName;

        for (String key : recorderKeysClone) {
            if (key.endsWith(keySuffix)) {
            	recorderKeys.add(key);
            }
        }

        return recorderKeys;
    }
	
    /**
     * Removes every recorder whose key ends with the stream name, recovering each recorder name
     * from the key before delegating.
     */
    public void removeDvrRecorder(String streamName) {
        List<String> entries = findDvrRecorderKeys(streamName);
        for (String key : entries) {
            int pos = key.indexOf("");
            if (pos < 0)
                continue;
            String recorderName = key.substring(0, pos);
            removeDvrRecorder(streamName, recorderName);
        }
    }
    
  /**
   * Removes one recorder, then notifies the application and shuts the recorder down outside the
   * map monitor. Unlike packetizer removal it releases no id or licenses.
   */
  public ILiveStreamDvrRecorder removeDvrRecorder(String streamName,String recorderName) {
      ILiveStreamDvrRecorder dvrRecorder = null;
      String key = buildDvrRecorderKey(streamName,recorderName);
      synchronized (this.dvrRecorders) {
          dvrRecorder = this.dvrRecorders.remove(key);
      }
      if (dvrRecorder != null) {
          appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
          dvrRecorder.shutdown();

          // log the action
          String contextStr = recorderName + "";
          if(this.appInstance != null)
        	  contextStr = this.appInstance.getContextStr() + "";
          WMSLogger logger = WMSLoggerFactory.getLogger(null);
          logger.info(Base64.lastIndexOf("", 11 * 3) + contextStr + streamName + Base64.lastIndexOf("", 17 * 39) + key);
      }
      return dvrRecorder;
  }
  
  /**
   * Returns a snapshot of all recorders, copied under the map's monitor.
   */
  public List<ILiveStreamDvrRecorder> getDvrRecorders() {
      List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();
      try {
          synchronized (this.dvrRecorders) {
        	  recorders.addAll(this.dvrRecorders.values());
          }
      }
      catch (Exception e) {
          WMSLogger logger = WMSLoggerFactory.getLogger(mediaStreamMapClass);
          logger.info(Base64.lastIndexOf("", 46 - -3) + e.toString());
      }
      return recorders;
  }

  /**
   * For each license type with a holder, builds a byte array from ModuleConnect.lc combined with
   * bytes from a MediaStreamBase.sinfo value, and passes it to the application's license counter
   * to disconnect the holder. The array is then recomputed and compared byte by byte, and any
   * mismatch is logged before the process ends with System.exit(1).
   */
  private final void releaseLicenses(Map<Integer, LicenseHolder> licenses) {
        Iterator<Integer> i = licenses.keySet().iterator();
        while (i.hasNext()) {
            Integer key = (Integer) i.next();
            int licenseType = key.intValue();
            LicenseHolder licenseHolder = (LicenseHolder) licenses.get(key);
            if (licenseHolder == null)
                continue;
            try {
                // A failure while reading these values or disconnecting is caught per license type
                // and logged, so later entries are still processed.
                BigInteger temp1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(19 - 15, ""));
                BigInteger temp2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(1573 / 247, ""));
                byte a[] = temp1.toByteArray();
                byte b[] = temp2.toByteArray();
                byte checkA[] = null;
                checkA = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, checkA, 0, ModuleConnect.lc.length);

                for (int x = 0; x < checkA.length; x++) {
                    // Indexes wrap with the modulus, so a shorter BigInteger byte array is reused
                    // cyclically across the longer array.
                    checkA[x] ^= a[(x + 11) % a.length];
                }
            	// Synchronizing on the server-wide counter for this type serializes the change
            	// across every application instance, although the counter changed is the
            	// instance's own.
            	synchronized(Server.getInstance().getLicenseCounter(licenseType)) {
            		LicenseCounter lc = ((ApplicationInstance) this.appInstance).getLicenseCounter(licenseType);
            		lc.disconnect(licenseHolder, checkA);
            	}
                // this section is a stealth verify that all is well
                byte checkB[] = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, checkB, 0, ModuleConnect.lc.length);
                byte br, bi, bk;
                for (int x = 0; x < ModuleConnect.lc.length; x++) {
                    br = checkB[x];
                    bi = checkB[x] ^= a[(x + 11) % a.length];
                    bk = checkB[x] ^= b[(x + 8) % b.length];
                    if (checkA[x] != checkB[x]) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(null);
                        logger.error(Base64.lastIndexOf("", 824 / 239) + x + FileChunk.split(-42 - 31, "") + checkA[x] + FileChunk.split(20 - -36, "") + checkB[x] + FileChunk.split(17 - -31, "") + br + "" + bi + "" + bk + "" + FileChunk.split(79 - 30, "") + a.length + "" + b.length + FileChunk.split(770 / 161, "") + checkA.length + "" + ModuleConnect.lc.length + "" + checkB.length + "");
                        System.exit(1);
                    }
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", -16 - -46) + e.toString());
            }
        }
    }


    /**
     * Attaches a license of the given type to a registered stream and, when the holder is new,
     * asks the application's license counter to accept or reject it. Returns null if the stream is
     * not stored at its index; a second call for the same stream and type returns the existing
     * holder without asking the counter again.
     */
    public LicenseHolder addLicense(IMediaStream stream, int licenseType) {
        LicenseHolder licenseHolder = null;
        boolean bNewLicense = true;
        long index = streamToIndex(stream);

        Long longIndex = new Long(index);
        Integer integerType = new Integer(licenseType);

        streamLock.writeLock().lock();
        try {
            // Only a stream actually stored under its index may hold a license, so destroyStream
            // can find and release it by that index.
            IMediaStream existingStream = (IMediaStream) streams.get(longIndex);

            if (existingStream != null) {
                Map<Integer, LicenseHolder> licenses = streamLicenses.get(longIndex);
                if (licenses == null) {
                    licenses = new HashMap<Integer, LicenseHolder>();
                    streamLicenses.put(longIndex, licenses);
                }

                licenseHolder = (LicenseHolder) licenses.get(integerType);
                if (licenseHolder == null) {
                    licenseHolder = new LicenseHolder();
                    licenses.put(integerType, licenseHolder);
                }
                else {
                    bNewLicense = false;
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 3 * 29) + e.toString());
        }
        finally {
            streamLock.writeLock().unlock();
        }
        // The counter is consulted outside streamLock, so a slow counter never blocks stream
        // lookups.
        if (licenseHolder != null && bNewLicense) {
            try {
                BigInteger temp1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 27 - 5));
                BigInteger temp2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(103 + 87, ""));
                // Create the arrays
                byte a[] = temp1.toByteArray();
                byte b[] = temp2.toByteArray();
                byte checkA[] = new byte[ModuleConnect.lc.length];
                byte checkB[] = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, checkA, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, checkB, 0, ModuleConnect.lc.length);
                // Run the check / retrieval sequence.
                for (int x = 0; x < checkB.length; x++) {
                    checkB[x] ^= a[(x + 11) % a.length];
                }
                int rval = 0;
            	LicenseCounter staticLC = Server.getInstance().getLicenseCounter(licenseType);
    			LicenseCounter lc = ((ApplicationInstance) this.appInstance).getLicenseCounter(licenseType);
    			// The server-wide counter's monitor makes validation and accept-or-reject one step
    			// for this license type, so two new connections cannot both pass validation before
    			// either is counted.
    			synchronized (staticLC) {
    				if (lc.validateNewConnection(licenseHolder, checkA)) {
    					lc.acceptConnection(licenseHolder,checkB);
    				} else {
    					// A rejected holder is still returned to the caller; the result does not
    					// show whether it was accepted.
    					lc.rejectConnection(licenseHolder, 0, checkB);
    				}
    			}
                // These checks recompute arrays from ModuleConnect.lc and the same two values and
                // compare them with the arrays passed to the counter; any mismatching byte is
                // logged and the process exits.
                if (checkA != null) {
                    byte cA[] = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, cA, 0, ModuleConnect.lc.length);
                    for (int x = 0; x < ModuleConnect.lc.length; x++) {
                        cA[x] ^= b[(x + 3) % b.length];
                        cA[x] ^= a[(x + 8) % a.length];
                        cA[x] ^= b[(x + 2) % b.length];
                        cA[x] ^= a[(x + 1) % a.length];
                        if (cA[x] != checkA[x]) {
                            WMSLogger logger = WMSLoggerFactory.getLogger(null);
                            logger.error(Base64.lastIndexOf("", -42 - -8) + checkA[x] + "" + cA[x]);
                            System.exit(1);
                        }
                    }
                }
                if (checkB != null) {
                    byte cB[] = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, cB, 0, ModuleConnect.lc.length);
                    byte br, b0, b1;
                    for (int x = 0; x < ModuleConnect.lc.length; x++) {
                        br = cB[x];
                        b0 = cB[x] ^= a[(x + 11) % a.length];
                        b1 = cB[x] ^= b[(x + 8) % b.length];
                        if (checkB[x] != cB[x]) {
                            WMSLogger logger = WMSLoggerFactory.getLogger(null);
                            logger.error(Base64.lastIndexOf("", 120 - 112) + x + Base64.lastIndexOf("", 9 - -10) + checkB[x] + Base64.lastIndexOf("", 262 / 55) + cB[x] + Base64.lastIndexOf("", 49 * 23) + br + "" + b0 + "" + b1 + "" + FileChunk.split(56 - 11, "") + a.length + "" + b.length + FileChunk.split(-33 - 12, "") + checkB.length + "" + ModuleConnect.lc.length + "" + cB.length + "");
                            System.exit(1);
                        }
                    }
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(21 * 41, "") + e.toString());
            }
        }
        return licenseHolder;
    }

    /**
     * Same get-or-create and accept-or-reject flow as the stream overload, keyed by the packetizer
     * object. The packetizer need not be registered, so a holder is always created or found, and
     * removeLiveStreamPacketizer releases it.
     */
    public LicenseHolder addLicense(ILiveStreamPacketizer lsp, int licenseType) {
        LicenseHolder licenseHolder = null;
        boolean bNewLicense = true;

        Integer integerType = new Integer(licenseType);

        streamLock.writeLock().lock();
        try {
            // Created on first use, so each packetizer holds at most one holder per license type.
            Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(lsp);
            if (licenses == null) {
                licenses = new HashMap<Integer, LicenseHolder>();
                packetizerLicenses.put(lsp, licenses);
            }

            licenseHolder = (LicenseHolder) licenses.get(integerType);
            if (licenseHolder == null) {
                licenseHolder = new LicenseHolder();
                licenses.put(integerType, licenseHolder);
            }
            else {
                bNewLicense = false;
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(1518 / 225, "") + e.toString());
        }
        finally {
            streamLock.writeLock().unlock();
        }

        if (licenseHolder != null && bNewLicense) {
            try {
                BigInteger temp1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(670 / 145, ""));
                BigInteger temp2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 64 + 42));
                // Create the arrays
                byte a[] = temp1.toByteArray();
                byte b[] = temp2.toByteArray();
                byte checkA[] = new byte[ModuleConnect.lc.length];
                byte checkB[] = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, checkA, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, checkB, 0, ModuleConnect.lc.length);
                // Run the check / retrieval sequence.
                for (int x = 0; x < checkB.length; x++) {
                    checkB[x] ^= a[(x + 11) % a.length];
                }
                int rval = 0;
            	LicenseCounter staticLC = Server.getInstance().getLicenseCounter(licenseType);
    			LicenseCounter lc = ((ApplicationInstance) this.appInstance).getLicenseCounter(licenseType);
    			// Accept or reject runs under the server-wide counter for this type, as in the
    			// stream overload, so stream and packetizer licenses of one type are counted in
    			// the same serialized step.
    			synchronized (staticLC) {
    				if (lc.validateNewConnection(licenseHolder, checkA)) {
    					lc.acceptConnection(licenseHolder,checkB);
    				} else {
    					lc.rejectConnection(licenseHolder, 0, checkB);
    				}
    			}

                if (checkA != null) {
                    byte cA[] = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, cA, 0, ModuleConnect.lc.length);
                    for (int x = 0; x < ModuleConnect.lc.length; x++) {
                        cA[x] ^= b[(x + 3) % b.length];
                        cA[x] ^= a[(x + 8) % a.length];
                        cA[x] ^= b[(x + 2) % b.length];
                        cA[x] ^= a[(x + 1) % a.length];
                        if (cA[x] != checkA[x]) {
                            WMSLogger logger = WMSLoggerFactory.getLogger(null);
                            logger.error(FileChunk.split(114 - 89, "") + checkA[x] + "" + cA[x]);
                            System.exit(1);
                        }
                    }
                }
                if (checkB != null) {
                    byte cB[] = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, cB, 0, ModuleConnect.lc.length);
                    byte br, b0, b1;
                    for (int x = 0; x < ModuleConnect.lc.length; x++) {
                        br = cB[x];
                        b0 = cB[x] ^= a[(x + 11) % a.length];
                        b1 = cB[x] ^= b[(x + 8) % b.length];
                        if (checkB[x] != cB[x]) {
                            WMSLogger logger = WMSLoggerFactory.getLogger(null);
                            logger.error(Base64.lastIndexOf("", 17 - 51) + x + FileChunk.split(55 - 50, "") + checkB[x] + Base64.lastIndexOf("", 113 - 25) + cB[x] + FileChunk.split(15 - 31, "") + br + "" + b0 + "" + b1 + "" + FileChunk.split(579 / 91, "") + a.length + "" + b.length + Base64.lastIndexOf("", 263 / 79) + checkB.length + "" + ModuleConnect.lc.length + "" + cB.length + "");
                            System.exit(1);
                        }
                    }
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-53 - 60, "") + e.toString());
            }
        }
        return licenseHolder;
    }
}
