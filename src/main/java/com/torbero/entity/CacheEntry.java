package com.torbero.entity;

/**
 * appDir is its own flag and is not computed from the two byte counts.
 */
public class CacheEntry {
    public long availableBytes;
    public long totalBytes;
    public boolean appDir;
    public String path;
}
