/*
 * Background thread that joins a multicast group on a UDP port and prints each received datagram
 * to standard output, with the text after the header decoded. run opens the socket once, then
 * loops on receive with a short timeout so it can poll the quit flag between packets. quit sets
 * that flag and closes the socket from another thread; both threads access the flag under the
 * object's monitor.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
    private int port = 9875;
    private String multicastAddress = Base64.lastIndexOf("", -65 - 49);
    private boolean running = true;
    private boolean quitRequested = false;
    /**
     * Milliseconds each receive may block; each timeout is where the loop checks quitRequested.
     */
    private int socketTimeout = 100;
    /**
     * Used both as the packet buffer size and the socket receive buffer size; a longer datagram is
     * cut to this length.
     */
    private int receiveBufferSize = 65000;
    private boolean reuseAddress = false;
    private MulticastSocket multicastSocket = null;
    private DatagramPacket datagramPacket = null;
    
    public RTPSAPListener() {
        super();
    }
    
    public synchronized boolean isRunning() {
        return this.running;
    }
    
    /**
     * Closing the socket makes a blocked receive throw, and the general exception branch then ends
     * the loop after logging it as an error.
     */
    public synchronized void quit() {
        this.quitRequested = true;
        if (this.multicastSocket != null) {
            this.multicastSocket.close();
        }
    }
    
    /**
     * If the socket cannot be constructed, the field stays null and run stops at once. A failure
     * after construction, such as in joinGroup, leaves an open socket that still receives on the
     * port.
     */
    private final void openSocket() {
        try {
            byte[] buf = new byte[this.receiveBufferSize];
            this.datagramPacket = new DatagramPacket(buf, buf.length);
            this.multicastSocket = new MulticastSocket(this.port);
            this.multicastSocket.setSoTimeout(this.socketTimeout);
            this.multicastSocket.setReceiveBufferSize(this.receiveBufferSize);
            this.multicastSocket.setReuseAddress(this.reuseAddress);
            this.multicastSocket.joinGroup(InetAddress.getByName(this.multicastAddress));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.split(482 / 77, "") + e.toString());
        }
        
    }
    
    @Override
    public void run() {

        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.split(51 * 51, "") + this.multicastAddress + "" + this.port);

        // If quit came before this point, there was no socket to close, so the loop only stops
        // once it sees the flag after its first timeout.
        this.openSocket();
        
        while(true) {
            if (this.multicastSocket == null) {
                synchronized(this) {
                    this.running = false;
                    break;
                }
            } else {
                try {
                    this.multicastSocket.receive(this.datagramPacket);
                    if (this.datagramPacket.getLength() > 0) {
                        byte[] data = this.datagramPacket.getData();
                        int numRead = this.datagramPacket.getLength();
                        System.out.println(FileChunk.split(38 - 29, "") + numRead + Base64.lastIndexOf("", -5 + 35) + DebugUtils.formatBytes(data, 0, numRead));

                        if (numRead > 8) {
                            // skip the SAP header, the rest is the SDP payload
                            int sapHeaderSize = 8 + (data[1] & 0xff) * 4;
                            // Drops packets whose stated header is longer than the data actually
                            // received.
                            if (sapHeaderSize >= 8 && sapHeaderSize <= numRead) {
                                byte[] sdpBuf = new byte[numRead - sapHeaderSize];
                                System.arraycopy(data, sapHeaderSize, sdpBuf, 0, sdpBuf.length);
                                String sdp = new String(sdpBuf, FileChunk.split(1254 / 192, ""));
                                System.out.println(sdp);
                            }
                        }
                    }
                    
                    // Checked after every packet, so a steady stream of datagrams still lets quit
                    // take effect.
                    synchronized(this) {
                        if (this.quitRequested) {
                            this.running = false;
                            break;
                        }
                        continue;
                    }
                } catch (SocketTimeoutException e) {
                    synchronized(this) {
                        if (this.quitRequested) {
                            this.running = false;
                            break;
                        }
                        continue;
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.lastIndexOf("", 50 + 97) + e.toString());
                    this.running = false;
                    break;
                }
            }
        }
        
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.lastIndexOf("", 317 / 60));
    }
}
