/*
 * Upload callback for a freshly reported record. On success it logs the table and flushes cached
 * files through the control's connectivity helper. On failure it logs and saves the record as a
 * cache file, so a later flush can send it again.
 */
package report;

import app.infoc.CacheNetworkHelper;
import app.infoc2.DataRecord;
import app.infoc2.InfocControl;
import app.infoc2.InfocUtils;
import app.infoc2.UploadCallback;

import kotlin.jvm.internal.Ref;

/** A sent report lets the cached ones go out again; a failed one is cached. */
public final class ReportCallback implements UploadCallback {
    public final String tableName;
    public final Ref.ObjectRef holder;
    public final InfocControl control;
    public final int variant;

    public ReportCallback(String tableName, Ref.ObjectRef holder, InfocControl control, int variant) {
        this.tableName = tableName;
        this.holder = holder;
        this.control = control;
        this.variant = variant;
    }

    @Override
    public void onSuccess() {
        InfocUtils.debug("report => sent table['" + tableName + "']");
        // Cached files are resent only after a send has just succeeded.
        CacheNetworkHelper.flushCacheFiles(control, control.getConnectivityHelper());
    }

    @Override
    public void onRecordFailed(DataRecord record) {
        InfocUtils.debug("report => cache table['" + tableName + "']");
        CacheNetworkHelper.saveCacheFile(record);
    }
}
