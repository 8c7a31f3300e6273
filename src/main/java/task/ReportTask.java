/*
 * Runnable that posts one record to a URL and then calls its callback. A non-null answer counts as
 * success, while a null answer or an IOException both go to onRecordFailed with the same record.
 */
package task;

import app.infoc.CacheNetworkHelper;
import app.infoc2.DataRecord;
import app.infoc2.UploadCallback;

import java.io.IOException;

/** Posts one record and tells the callback whether the server answered. */
public final class ReportTask implements Runnable {
    public final String url;
    public final DataRecord record;
    public final UploadCallback callback;

    public ReportTask(String url, DataRecord record, UploadCallback callback) {
        this.url = url;
        this.record = record;
        this.callback = callback;
    }

    @Override
    public void run() {
        String answer;
        try {
            answer = CacheNetworkHelper.postData(url, record);
        } catch (IOException e) {
            // An I/O error is handled the same way as a missing answer.
            answer = null;
        }
        if (answer != null) {
            callback.onSuccess();
        } else {
            callback.onRecordFailed(record);
        }
    }
}
