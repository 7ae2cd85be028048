/*
 * Stand-in for OkGo (an HTTP client not served by any registry): how far a download is.
 */
package com.lzy.okgo.model;

/**
 * Unlike OkGo's Progress, no fraction or speed.
 */
public class Progress {
    public final long currentSize;
    public final long totalSize;

    public Progress(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    @Override
    public String toString() {
        return "Progress{currentSize=" + currentSize + ", totalSize=" + totalSize + "}";
    }
}
