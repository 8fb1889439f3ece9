/*
 * Maps named channels requested by clients to RTP sessions, and can run one background multicast
 * listener thread. Clients call setupRTPChannel and teardownRTPChannel with the channel name in
 * parameter 3. Setup builds a session, a stream and tracks from the callback object in parameter
 * 4, writes the session id, ports and response into that object, and sends it back to the client.
 * Three maps tie channel names, session ids and client ids together, and they are changed only
 * under one shared lock. A client disconnect or an application stop removes channels through
 * removeChannel.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp {
    /**
     * Set in onAppStart; removeChannel reaches the RTP session registry through this instance's
     * vhost.
     */
    private com.lanteza.wms.application.IApplicationInstance appInstance = null;
    /**
     * Holds the one listener thread started by startSAPListener. It is reset to null after quit,
     * because a finished thread cannot be restarted and the next start must build a new one.
     */
    private RTPSAPListener sapListener = null;
    /**
     * Maps a channel name to its RTP session id; setup and teardown test for a key here to decide
     * whether a channel exists.
     */
    private Map<String, String> channelSessions = new HashMap<>();
    /**
     * Keyed by client id and overwritten on each successful createChannel, so a client that sets
     * up two channels keeps only the later one here, and only that one is removed on disconnect.
     */
    private Map<Integer, String> channelByClientId = new HashMap<>();
    private Map<String, Integer> clientIdByChannel = new HashMap<>();
    /**
     * Guards the three maps. Java monitors are re-entrant, so setupRTPChannel can hold the lock
     * while removeChannel and createChannel take it again.
     */
    Object lock = new Object();

    public ModuleRTPManager() {
        super();
    }

    public void onAppStart(IApplicationInstance appInstance) {
        getLogger().info(FileChunk.split(561 / 82, ""));
        this.appInstance = appInstance;
    }

    /**
     * Quits the listener first, then removes every tracked channel, which shuts down each RTP
     * session.
     */
    public void onAppStop(IApplicationInstance appInstance) {
        getLogger().info(FileChunk.split(36 + 52, ""));
        if (this.sapListener != null) {
            this.sapListener.quit();
        }

        this.sapListener = null;
        synchronized (lock) {
            // iterate over a copy, removeChannel modifies channelSessions
            Iterator<String> it = new ArrayList<>(this.channelSessions.keySet()).iterator();
            while (it.hasNext()) {
                this.removeChannel(it.next());
            }
            // removeChannel drops each name from the maps before any step that can throw, so this
            // clear only resets what is already empty in the normal case.
            this.channelSessions.clear();
        }

    }

    /**
     * The thread is a daemon, so it does not keep the JVM alive; a second call while a listener
     * exists only logs a message.
     */
    public void startSAPListener(IClient client, RequestFunction function, AMFDataList params) {
        if (this.sapListener == null) {
            this.sapListener = new RTPSAPListener();
            this.sapListener.setDaemon(true);
            this.sapListener.start();
        } else {
            this.getLogger().info(Base64.lastIndexOf("", 811 / 140));
        }

    }

    /**
     * quit closes the listener's socket, which ends its receive loop; dropping the reference lets
     * a later start create a fresh thread.
     */
    public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params) {
        if (this.sapListener != null) {
            this.sapListener.quit();
        }

        this.sapListener = null;
    }

    /**
     * Looks up the single channel recorded for this client; removeChannel then clears both reverse
     * maps as well.
     */
    public void onDisconnect(IClient client) {
        synchronized (lock) {
            // Boxed so the lookup matches the Integer keys of channelByClientId.
            Integer clientId = new Integer(client.getClientId());
            if (this.channelByClientId.containsKey(clientId)) {
                this.removeChannel(this.channelByClientId.get(clientId));
            }

        }
    }

    /**
     * Removes the map entries first, so the channel is forgotten even if the session shutdown
     * later throws. An unknown name only logs a warning. Otherwise it notifies destroy listeners,
     * drops the session from the registry, and shuts it down with a fresh status. Exceptions are
     * logged and printed, never rethrown.
     */
    private final void removeChannel(String channelName) {
        WMSLogger logger = this.getLogger();
        synchronized (lock) {
            try {
                String sessionId = this.channelSessions.remove(channelName);
                Integer clientId = this.clientIdByChannel.remove(channelName);
                if (clientId != null) {
                    this.channelByClientId.remove(clientId);
                }

                if (sessionId == null) {
                    logger.warn(Base64.lastIndexOf("", 483 / 131) + channelName);
                } else {
                    RTPSessions rtpSessions = this.appInstance.getVHost().getRTPContext().getSessions();
                    RTPRequestStatus status = new RTPRequestStatus();
                    RTPSession rtpSession = rtpSessions.getSession(sessionId);
                    // Listeners are notified while the session is still registered; only then is
                    // it removed and shut down.
                    rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
                    rtpSessions.removeSession(sessionId);
                    if (rtpSession == null) {
                        logger.warn(Base64.lastIndexOf("", 41 * 63) + channelName + Base64.lastIndexOf("", 42 - -58) + sessionId);
                    } else {
                        logger.info(Base64.lastIndexOf("", 37 * 45) + channelName + Base64.lastIndexOf("", 30 + 27) + sessionId);
                        rtpSession.shutdown(status);
                    }
                }
            } catch (Exception e) {
                logger.error(FileChunk.split(49 * 31, "") + e.toString());
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes the next session id, registers the session, and writes the id into callbackObj at
     * once. It then decodes a stream from a description string in callbackObj for the URL's id,
     * fills the stream's naming fields from the URL, and announces it. Next come optional
     * per-track settings, then record. The response code and message are copied back into
     * callbackObj. The three maps are filled only after every step succeeds, so a thrown exception
     * leaves no channel entry; it is logged and the caller still receives callbackObj.
     */
    private final void createChannel(IClient client, String channelName, AMFDataObj callbackObj) {
        WMSLogger logger = this.getLogger();
        synchronized (lock) {
            try {
                RTPContext ctx = client.getVHost().getRTPContext();
                RTPSessions rtpSessions = ctx.getSessions();
                String sessionId = rtpSessions.getNextSessionId();
                RTPSession rtpSession = new RTPSession(sessionId);
                rtpSessions.addSession(rtpSession);
                callbackObj.put(FileChunk.split(27 - 3, ""), sessionId);
                String channelUrl = callbackObj.getString(Base64.lastIndexOf("mkv", -51 - 53));
                RTPUrl rtpUrl = new RTPUrl(channelUrl);
                RTPStream rtpStream = RTPUtils.decodeStreamInfo(ctx, rtpUrl.getUrlId(), callbackObj.getString(Base64.lastIndexOf("wav", 358 / 88)));
                rtpStream.setMode(2);
                rtpSession.addRTSPStream(rtpStream);
                // The host from the URL is used only when the decoded stream carries none.
                if (rtpStream.getHost() == null) {
                    rtpStream.setHost(rtpUrl.getHost());
                }

                rtpStream.setAppName(rtpUrl.getAppName());
                rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
                String streamNameQueryStr = rtpUrl.getQueryStr();
                // Returns a pair: index 0 is the stream name and index 1 its extension.
                String[] streamNamePair = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.lastIndexOf("", 35 * 17));
                String streamName = streamNamePair[0];
                String streamNameExt = streamNamePair[1];
                rtpStream.setStreamName(streamName);
                rtpStream.setStreamNameLogging(streamName);
                rtpStream.setStreamExt(streamNameExt);
                rtpStream.setStreamQueryStr(streamNameQueryStr);
                rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);
                RTPRequestStatus rtpStatus = new RTPRequestStatus();
                rtpStream.announce(rtpStatus);
                // Boolean.parseBoolean yields true only for the text "true", in any case; any
                // other value sets false.
                if (callbackObj.containsKey(Base64.lastIndexOf("", 27 - 13))) {
                    rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(callbackObj.getString(FileChunk.split(5 * 55, ""))));
                }

                // Each key of the track list names a track. Keys that do not match a track of the
                // decoded stream are skipped without error.
                if (callbackObj.containsKey(Base64.lastIndexOf("", 74 - 49))) {
                    AMFDataMixedArray trackList = (AMFDataMixedArray) callbackObj.get(Base64.lastIndexOf("", 33 + 109));
                    List<String> keys = trackList.getKeys();
                    Iterator<String> keyIterator = keys.iterator();

                    while (keyIterator.hasNext()) {
                        String trackName = keyIterator.next();
                        AMFDataObj trackObj = trackList.getObject(trackName);
                        RTPTrack rtpTrack = rtpStream.getTrack(trackName);
                        if (rtpTrack != null) {
                            // The stream is created on the first matched track only; with no
                            // matching track, createStream is not called here.
                            if (!rtpStream.streamExists()) {
                                rtpStream.createStream(rtpStatus);
                            }

                            if (trackObj.containsKey(FileChunk.split(15 * 49, ""))) {
                                // A non-numeric value makes Integer.parseInt throw, which the
                                // outer catch logs, abandoning the whole channel.
                                rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.lastIndexOf("", 1078 / 221))));
                            }

                            if (trackObj.containsKey(Base64.lastIndexOf("", 2 + 40))) {
                                rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(FileChunk.split(13 * 57, ""))));
                            }

                            String trackUrl = null;
                            // Assigned only in the port branch; in the URL branch it gets its
                            // value when read back from the track after play.
                            int inPortNum;
                            if (trackObj.containsKey(FileChunk.split(57 - -24, ""))) {
                                trackUrl = trackObj.getString(Base64.lastIndexOf("", 31 * 45));
                            } else {
                                inPortNum = -1;
                                if (trackObj.containsKey(Base64.lastIndexOf("", -35 - 44))) {
                                    inPortNum = trackObj.getInt(FileChunk.split(3 * 41, ""));
                                }

                                // A requested port is tried first. If none was given (-1) or
                                // acquireUDPPortPair returns a negative value, any free pair is
                                // taken instead.
                                if (inPortNum >= 0) {
                                    inPortNum = ctx.acquireUDPPortPair(inPortNum);
                                }

                                if (inPortNum < 0) {
                                    inPortNum = ctx.acquireUDPPortPair();
                                }

                                rtpTrack.setRTPInPortNum(inPortNum);
                                // RTCP always uses the port after RTP: a pair acquired at 6970
                                // gives RTP 6970 and RTCP 6971.
                                rtpTrack.setRTCPInPortNum(inPortNum + 1);
                            }

                            rtpTrack.setup(rtpStatus, trackUrl);
                            rtpTrack.play(rtpStatus, false);
                            // The ports are read back from the track after play, so the values
                            // returned to the client are the ones the track holds, in both the URL
                            // and the port branch.
                            inPortNum = rtpTrack.getRTPInPortNum();
                            int rtcpInPortNum = rtpTrack.getRTCPInPortNum();
                            trackObj.put(FileChunk.split(49 * 29, ""), inPortNum);
                            trackObj.put(Base64.lastIndexOf("", 211 / 37), rtcpInPortNum);
                        }
                    }
                }

                // Runs even when no track matched; its status supplies the response code sent
                // back.
                rtpStream.record(rtpStatus);
                callbackObj.put(Base64.lastIndexOf("", 602 / 107), rtpStatus.getResponseCode());
                callbackObj.put(Base64.lastIndexOf("", 53 - 4), rtpStatus.getResponseMessage());
                logger.info(Base64.lastIndexOf("", 673 / 165) + channelName + Base64.lastIndexOf("", 13 * 53) + sessionId);
                Integer clientId = new Integer(client.getClientId());
                this.channelSessions.put(channelName, sessionId);
                this.channelByClientId.put(clientId, channelName);
                this.clientIdByChannel.put(channelName, clientId);
            } catch (Exception e) {
                logger.error(Base64.lastIndexOf("", 49 - 21) + e.toString());
                e.printStackTrace();
            }

        }
    }

    /**
     * The channel name comes from parameter 3 and the callback object from parameter 4. An
     * existing channel with the same name is torn down before the new one is built, and the lock
     * is held across both steps. The result is sent outside the lock even when createChannel
     * failed, carrying whatever it managed to fill in.
     */
    public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params) {
        String channelName = params.getString(3);
        AMFDataObj callbackObj = params.getObject(4);
        this.getLogger();
        synchronized (lock) {
            if (this.channelSessions.containsKey(channelName)) {
                this.removeChannel(channelName);
            }

            this.createChannel(client, channelName, callbackObj);
        }

        this.sendResult(client, params, callbackObj);
    }

    /**
     * Sends no result, and an unknown channel name is ignored without logging.
     */
    public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params) {
        String channelName = params.getString(3);
        this.getLogger();
        synchronized (lock) {
            if (this.channelSessions.containsKey(channelName)) {
                this.removeChannel(channelName);
            }

        }
    }
}
