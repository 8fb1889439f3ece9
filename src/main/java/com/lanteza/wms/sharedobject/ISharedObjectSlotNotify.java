/*
 * Callbacks for a slot being set or deleted, each given the slot's shared object.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject so, ISharedObjectSlot slot);

	public void onSlotDelete(ISharedObject so, ISharedObjectSlot slot);
}
