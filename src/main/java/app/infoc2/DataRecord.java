package app.infoc2;

import kotlin.jvm.internal.Intrinsics;

public final class DataRecord {
    public final boolean flagged;
    public long timestamp;
    public final String tableName;
    public int priority;
    public byte[] payload;

    /**
     * A timestamp of zero or less is replaced by the current time, and a negative priority by 0.
     */
    public DataRecord(String table, boolean flagged, long timestamp, int priority, byte[] data) {
        Intrinsics.checkNotNullParameter(table, "tableName");
        this.tableName = table;
        this.flagged = flagged;
        this.timestamp = timestamp;
        this.priority = priority;
        this.payload = data;
        if (timestamp <= 0) {
            this.timestamp = System.currentTimeMillis();
        }
        if (this.priority < 0) {
            this.priority = 0;
        }
    }
}
