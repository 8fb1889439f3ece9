// Stand-in: the server's fork of backport-util-concurrent names its read/write locks by this interface: a
// backport ReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
