package com.torbero.entity;

/**
 * finished is its own flag and is not computed from the two byte counts.
 */
public class CacheEntry {
    public long totalBytes;
    public long downloadedBytes;
    public boolean finished;
    public String path;
}
