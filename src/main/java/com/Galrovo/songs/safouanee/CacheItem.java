/*
 * Fields are package-private and set by AudioCacheMap; a new item starts READY, with an empty
 * path, not persistent and with progress 0.
 */
package com.Galrovo.songs.safouanee;

/**
 * One entry of an AudioCacheMap: where the file of a URL is kept, how far it got, and whether it
 * was downloaded completely.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String path = "";
    Status status = Status.READY;
    boolean persistent;
    int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
