package app.infoc2;

import app.infoc.CacheNetworkHelper;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes public_data.json in the cache directory. Mode 0 stores the given data as it is;
 * any other mode copies the given values into the keys already stored and writes the result.
 */
public final class PublicDataWriter extends Thread {
    public final int mode;
    public final Map data;

    /**
     * Mode 0 replaces the whole file with data. Any other mode only updates keys that are already
     * stored; keys present only in data are dropped.
     */
    public PublicDataWriter(int mode, Map data) {
        this.mode = mode;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0:
                    Map params = this.data;
                    String json = new JSONObject(params).toString();
                    byte[] bytes = json.getBytes(Charsets.UTF_8);
                    String cacheDir = InfocUtils.cacheDir;
                    Intrinsics.checkNotNull(cacheDir);
                    // Opened for appending, so the file is emptied only once the lock is held. When
                    // tryLock returns null, nothing is written, and the stored data stays.
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(cacheDir, "public_data.json"), true);
                    FileLock fileLock = null;
                    try {
                        fileLock = fileOutputStream.getChannel().tryLock();
                        if (fileLock != null) {
                            fileOutputStream.getChannel().truncate(0);
                            fileOutputStream.write(bytes);
                        }
                    } catch (Throwable th) {
                        // printed; a failed lock leaves the stored data as it was
                        th.printStackTrace();
                    }
                    // The lock is released before the stream is closed, and closing the stream
                    // also closes its channel.
                    if (fileLock != null) {
                        fileLock.release();
                    }
                    fileOutputStream.close();
                    return;
                default:
                    // When nothing is stored yet (null), this mode writes no file at all.
                    HashMap readPublicData = CacheNetworkHelper.readPublicData();
                    if (readPublicData != null) {
                        for (Object key : readPublicData.keySet()) {
                            String name = (String) key;
                            Map newParams = this.data;
                            if (newParams.containsKey(name)) {
                                Object value = newParams.get(name);
                                Intrinsics.checkNotNull(value);
                                readPublicData.put(name, value);
                            }
                        }
                        Map output = MapsKt.toMap(readPublicData);
                        String json2 = new JSONObject(output).toString();
                        byte[] bytes2 = json2.getBytes(Charsets.UTF_8);
                        // The old file is emptied only once the stream below holds its lock.
                        String cacheDir3 = InfocUtils.cacheDir;
                        Intrinsics.checkNotNull(cacheDir3);
                        FileOutputStream fileOutputStream2 = new FileOutputStream(new File(cacheDir3, "public_data.json"), true);
                        FileLock fileLock2 = null;
                        try {
                            fileLock2 = fileOutputStream2.getChannel().tryLock();
                            if (fileLock2 != null) {
                                fileOutputStream2.getChannel().truncate(0);
                                fileOutputStream2.write(bytes2);
                            }
                        } catch (Throwable th) {
                            // printed; a failed lock leaves the stored data as it was
                            th.printStackTrace();
                        }
                        if (fileLock2 != null) {
                            fileLock2.release();
                        }
                        fileOutputStream2.close();
                    }
                    return;
            }
        } catch (IOException e) {
            // An IOException from opening or closing a stream leaves run unchecked and ends this
            // thread. Lock and write failures are printed above.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
