/*
 * Implementations map the client's requested handshake type to the type the server answers with,
 * and build the server handshake from the remote handshake and the input bytes starting at
 * inputOffset.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Encrypted RTMP handshake: the server handshake type for the type a client asks for, and the
 * Diffie-Hellman part of the server handshake (which sets the client's ciphers).
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientRequestedType);

	public void generateServerHandshake(byte[] remoteHandshake, Client client, byte[] input, int inputOffset, int clientVersion);
}
