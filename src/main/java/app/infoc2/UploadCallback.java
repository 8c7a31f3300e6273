/*
 * Receives either overall upload success or each DataRecord that failed.
 */
package app.infoc2;

public interface UploadCallback {
    void onRecordFailed(DataRecord record);

    void onSuccess();
}
