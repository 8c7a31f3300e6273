/*
 * Upload callback for a resent cache file. Whatever the outcome, it deletes the file the record
 * came from, and a failed record is written back through saveCacheFile. It finds the file again by
 * rebuilding its name from the record's table name, force flag, timestamp and retry count.
 */
package net;

import app.infoc.CacheNetworkHelper;
import app.infoc2.DataRecord;
import app.infoc2.InfocUtils;
import app.infoc2.UploadCallback;

import java.io.File;

/**
 * Variant 27 holds the ConnectivityManager that flushCacheFiles checks; variant 28 is the callback
 * of a resent cache file, whose record is the target.
 */
public final class NetworkHandle implements UploadCallback {
    public final int variant;
    public final Object target;

    public NetworkHandle(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    /** Removes the cache file that the record was read from. */
    private void deleteCacheFile() {
        // This holds only when target is a DataRecord; with any other target the cast throws
        // ClassCastException.
        DataRecord record = (DataRecord) target;
        new File(InfocUtils.reportCacheDir, CacheNetworkHelper.cacheFileName(record.tableName, record.force, record.timestamp, record.retryCount)).delete();
    }

    @Override
    public void onSuccess() {
        deleteCacheFile();
    }

    @Override
    public void onRecordFailed(DataRecord record) {
        deleteCacheFile();
        CacheNetworkHelper.saveCacheFile(record);
    }
}
