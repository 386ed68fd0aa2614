/*
 * Mutable download record with a name, a status that starts at -1 and byte counters; toString
 * prints only the name and status.
 */
package com.oplus.rensalia.download.core;

public final class DownloadInfo {

    public String name = "";
    public int status = -1;
    public long totalBytes;
    public long downloadedBytes;

    @Override
    public String toString() {
        return "DownloadInfo(" + this.name + ", " + this.status + ')';
    }
}
