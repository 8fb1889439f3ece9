/*
 * Listener contract: the create and destroy callbacks receive only the shared object, while
 * connect and disconnect also receive the client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);

	public void onSharedObjectDestroy(ISharedObject so);

	public void onSharedObjectConnect(ISharedObject so, IClient client);

	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}
