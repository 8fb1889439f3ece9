// Stand-in: the server's fork of backport-util-concurrent: its read/write lock is the backport
// ReentrantReadWriteLock under the WMSReadWriteLock interface.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
