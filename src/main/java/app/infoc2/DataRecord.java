package app.infoc2;

import kotlin.jvm.internal.Intrinsics;

public final class DataRecord {
    public final boolean force;
    public long timestamp;
    public final String tableName;
    public int retryCount;
    public byte[] payload;

    /**
     * A timestamp of zero or less is replaced by the current time, and a negative retry count by 0.
     */
    public DataRecord(String table, boolean force, long timestamp, int retryCount, byte[] data) {
        Intrinsics.checkNotNullParameter(table, "tableName");
        this.tableName = table;
        this.force = force;
        this.timestamp = timestamp;
        this.retryCount = retryCount;
        this.payload = data;
        if (timestamp <= 0) {
            this.timestamp = System.currentTimeMillis();
        }
        if (this.retryCount < 0) {
            this.retryCount = 0;
        }
    }
}
