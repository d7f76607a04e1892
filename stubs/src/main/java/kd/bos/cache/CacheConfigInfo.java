/*
 * Stand-in for the host platform's cache settings (kd.bos).
 */
package kd.bos.cache;

public class CacheConfigInfo {

    /** Most entries the cache keeps. */
    private int maxItemSize;
    /** Seconds an entry lives. */
    private int timeout;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
