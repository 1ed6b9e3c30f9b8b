/*
 * setOnStatusChangeListener installs a single listener; AudioCacheMap calls onStatusChange only
 * when an entry's status really changes.
 */
package com.Galrovo.songs.safouanee;

/**
 * Implemented by whoever owns a cache and lets one listener hear of its status changes.
 */
public interface CacheStatusListener
{
    void setOnStatusChangeListener(OnStatusChangeListener listener);

    interface OnStatusChangeListener
    {
        void onStatusChange(String key, CacheItem.Status status);
    }
}
