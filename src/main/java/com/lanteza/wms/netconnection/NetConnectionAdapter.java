/*
 * Runs once per session event. A null request means the session just opened; a send request
 * carries received bytes. Every pass ends by flushing queued ResponseFunctions once the handshake
 * is done. The state lives in the NetConnection (the handshake step and the leftover bytes), so
 * the calls for one connection must come in arrival order.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;

/**
 * Client side of an outbound RTMP connection: the plain handshake (C0+C1 when the session opens,
 * C2 once S0+S1+S2 are read, then the handshake result is told), the reading of the server's
 * messages and the sending of what is pending.
 */
public class NetConnectionAdapter
{
	public static final int HANDSHAKE_SIZE = 1536;

	private static Random random = new Random();

	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection conn = (NetConnection)netConnection;
		try
		{
			OutputStream out = response.getOutputStream();

			if (request == null)
			{
				// C0 (version 3) and C1 (time, zero, random)
				byte[] handshake = new byte[HANDSHAKE_SIZE + 1];
				random.nextBytes(handshake);
				// The time and zero fields of C1 are both left as zero, so only the remaining 1528
				// bytes stay random.
				handshake[0] = 3;
				for (int i = 1; i <= 8; i++)
					handshake[i] = 0;
				out.write(handshake);
				conn.incrementTotalOutBytes(handshake.length);
				conn.setHandshake(1);
				return;
			}

			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				ByteBuffer body = request.getBody();
				int offset = request.getHeaderLength();
				int length = request.getContentLength();
				conn.incrementTotalInBytes(length);

				if (conn.getHandshake() == 1)
				{
					byte[] leftOver = conn.getLeftOverData();
					conn.clearLeftOverData();
					int leftOverLen = leftOver == null ? 0 : leftOver.length;
					// Earlier fragments are joined with the new bytes, so the check below sees all
					// data received so far.
					byte[] data = new byte[leftOverLen + length];
					if (leftOver != null)
						System.arraycopy(leftOver, 0, data, 0, leftOverLen);
					body.position(offset);
					body.get(data, leftOverLen, length);
					// The MINA buffer is released because its bytes have been copied; body is set
					// to null so it is not read again below.
					body.release();
					body = null;

					// S0+S1+S2 need 1 + 2*1536 = 3073 bytes; anything shorter waits for the next
					// read.
					if (data.length < 1 + HANDSHAKE_SIZE * 2)
					{
						conn.setLeftOverData(data, 0, data.length);
						return;
					}

					// C2 echoes S1
					out.write(data, 1, HANDSHAKE_SIZE);
					conn.incrementTotalOutBytes(HANDSHAKE_SIZE);
					conn.setHandshake(2);

					// Example: 3100 bytes read gives rest 27, the start of the server's messages,
					// which are wrapped and parsed below.
					int rest = data.length - (1 + HANDSHAKE_SIZE * 2);
					if (rest > 0)
					{
						byte[] restData = new byte[rest];
						System.arraycopy(data, 1 + HANDSHAKE_SIZE * 2, restData, 0, rest);
						body = ByteBuffer.wrap(restData);
						offset = 0;
						length = rest;
					}

					INetConnectionCallResult handshakeResult = conn.getHandshakeResult();
					// The handler is told before the bytes after the handshake are processed, so
					// anything it queues goes out in this same pass.
					if (handshakeResult != null)
						handshakeResult.onResult(conn, null, null);
				}

				if (body != null)
				{
					body.position(offset);
					body.limit(offset + length);
					NetConnectionProcessData.processNextRequest(conn, body, length, length, new ArrayList());
				}
			}

			// Nothing queued is written before C2, so calls made early wait until the handshake is
			// done.
			if (conn.getHandshake() >= 2 && conn.getRespFunctions().isPending())
			{
				int bytesWritten = conn.getRespFunctions().output((IFasterByteArrayOutputStream)out, conn.getSendChunkSize());
				conn.incrementTotalOutBytes(bytesWritten);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service[" + conn.getNetConnectionId() + "]: " + e.toString());
			e.printStackTrace();
		}
	}
}
