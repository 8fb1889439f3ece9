/*
 * Connects a MINA network session to a media caster. On creation, each session gets a message
 * list, the caster and a flag as attributes. On open, it records the remote IP and registers with
 * the caster's virtual host. Received messages go to the data receiver as byte buffers, one at a
 * time. Closing and errors tear the session down. processingCount belongs to the handler instance,
 * so delivery is serialized across every session it serves, and messages arriving meanwhile wait
 * in their session's list.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
    protected IMediaCaster mediaCaster = null;
    /**
     * Counts threads inside the delivery loop of messageReceived and is guarded by synchronizing
     * on this. It only takes the values 0 and 1, because a caller that sees it above zero queues
     * its message and returns instead of incrementing.
     */
    private int processingCount = 0;
    /**
     * May be null, in which case deliverData drops every message.
     */
    private IMediaCasterDataReceiver dataReceiver = null;
    public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
    {
        this.mediaCaster = mediaCaster;
        this.dataReceiver = dataReceiver;
    }

    public void sessionCreated(IoSession session)
    {
        // A new ArrayList is made per session, so queued messages of different sessions never
        // share a list.
        session.setAttribute(FileChunk.split(61 * 57, ""), new ArrayList());
        session.setAttribute(Base64.lastIndexOf("", 11 * 63), mediaCaster);
        session.setAttribute(FileChunk.split(196 / 31, ""), new Boolean(false));
    }

    public void sessionOpened(IoSession session)
    {
        // Fallback text, kept when the remote address is not an InetSocketAddress.
        String connectIP = FileChunk.split(1326 / 246, "");

        SocketAddress addr = (SocketAddress) session.getRemoteAddress();
        if (addr instanceof InetSocketAddress)
        {
            connectIP = ((InetSocketAddress) addr).getAddress().toString().replace("", "");
        }

        session.setAttribute(Base64.lastIndexOf("", 40 + 119), connectIP);

        // The vhost holds the session before the caster sees the open and is notified last, after
        // the caster has handled it.
        VHost vhost = (VHost) mediaCaster.getVHost();
        vhost.addSession(session);
        mediaCaster.sessionOpened(session);
        vhost.notifySessionOpen(session, 16, null);
    }

    public void sessionClosed(IoSession session)
    {
        // The caster sees the close before the vhost drops the session.
        VHost vhost = (VHost) mediaCaster.getVHost();
        mediaCaster.sessionClosed(session);
        vhost.removeSession(session);
    }

    private final void dispatchMessage(IoSession session, Object message)
    {
        deliverData(session, message);
    }

    private final void closeSession(IoSession session)
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.split(105 + 56, ""));
        session.close();
    }

    /**
     * A thread that finds no delivery in progress becomes the drainer. For example, while thread A
     * dispatches m1 for a session, thread B receiving m2 on it appends m2 and returns. A's next
     * locked check finds m2, dispatches it, and A exits only when the list is empty.
     */
    public void messageReceived(IoSession session, Object message)
    {
        List queuedMessages = (List) session.getAttribute(FileChunk.split(-66 - -22, ""));
        synchronized (this)
        {
            if (processingCount > 0)
            {
                queuedMessages.add(message);
                return;
            }
            processingCount++;
        }

        Object currentMessage = message;
        while (true)
        {
            // A null entry closes the session instead of reaching the receiver, and the loop still
            // goes on draining the list.
            if (currentMessage == null)
                closeSession(session);
            else
                dispatchMessage(session, currentMessage);

            synchronized (this)
            {
                if (queuedMessages.size() > 0)
                    currentMessage = queuedMessages.remove(0);
                else
                    break;
            }
        }

        // Decremented only after the list was seen empty under the lock.
        synchronized (this)
        {
            processingCount--;
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf("", 2 + 7) + cause.toString());
        session.close();
    }

    /**
     * Casts each non-null message to a MINA ByteBuffer, so any other message type fails here with
     * a ClassCastException.
     */
    private final void deliverData(IoSession session, Object message)
    {
        if (dataReceiver != null)
        {
            dataReceiver.onData((ByteBuffer) message);
        }
    }
}
