// Stand-in: the server's MINA fork's write listener, told of each write request of a session as it is
// queued, as its bytes are written, and when it is done (see SocketFilterChain in stubs/).
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long total);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
