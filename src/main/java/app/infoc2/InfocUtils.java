/*
 * Static helpers for logging, for reading a text asset line by line into a LineListener, and for
 * finishing binary packets. A packet is finished by computing a CRC32 over the data after the
 * first 13 bytes and handing the header values to CacheNetworkHelper through its static fields.
 * writeHeaderAt then writes those values into the buffer, so the fields must be assigned before
 * that call. The result is copied into an array trimmed to the written length.
 */
package app.infoc2;

import app.infoc.CacheNetworkHelper;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.CRC32;

public abstract class InfocUtils {
    public static String reportCacheDir;
    public static String cacheDir;
    public static long lastFlushTime;
    public static ExecutorService executor;
    public static String testServerUrl;
    /**
     * Gates debug only; warn logs regardless.
     */
    public static boolean debugEnabled;
    public static String channelId;

    public static void warn(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.w("[KsInfoc]", message.toString());
    }

    public static void debug(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        if (debugEnabled) {
            Log.d("[KsInfoc]", message.toString());
        }
    }

    /** Copies the bytes written so far into a new array of exactly that length. */
    public static byte[] toTrimmedArray(ByteBuffer src) {
        // array() returns the whole backing array. This relies on a heap buffer whose data starts
        // at offset 0, as with ByteBuffer.allocate. For example, a 2048-byte buffer at position 57
        // yields a 57-byte array.
        byte[] array = src.array();
        ((Buffer) src).limit(src.position());
        ByteBuffer byteBuffer = ByteBuffer.allocate(src.position());
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(array, 0, src.position());
        byte[] array2 = byteBuffer.array();
        return array2;
    }

    /**
     * Writes a header and both tables, then fills in the header fields, including a CRC32
     * of everything after the first 13 bytes.
     */
    public static byte[] encodePacket(int productId, TableDef firstTable, Map firstData, TableDef secondTable, Map secondData) {
        Intrinsics.checkNotNullParameter(firstTable, "publicTable");
        Intrinsics.checkNotNullParameter(firstData, "publicPayload");
        // 2048 bytes is only the starting size. TableDef.encode grows the buffer through
        // FieldDef.ensureCapacity and may return a different buffer.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        CacheNetworkHelper.writeHeader(buffer);
        // The first table is encoded before the second. The buffer returned by the inner encode is
        // passed on, because growing may have replaced the original.
        ByteBuffer buffer2 = secondTable.encode(firstTable.encode(buffer, firstData), secondData);
        CRC32 crc32 = new CRC32();
        // The CRC is taken before the header is patched, so the header values written afterwards
        // never enter it.
        crc32.update(buffer2.array(), 13, buffer2.position() - 13);
        // headerFirstShort receives the total encoded length, cut to a short.
        CacheNetworkHelper.headerFirstShort = (short) buffer2.position();
        CacheNetworkHelper.headerByte = 2;
        CacheNetworkHelper.headerFirstInt = productId;
        CacheNetworkHelper.headerSecondShort = 2;
        // CRC32 yields 0 to 2^32-1 as a long. The int cast keeps the low 32 bits, so any value
        // above Integer.MAX_VALUE is stored as a negative int.
        CacheNetworkHelper.headerSecondInt = (int) crc32.getValue();
        CacheNetworkHelper.writeHeaderAt(buffer2);
        return toTrimmedArray(buffer2);
    }

    /**
     * Finishes a buffer the caller has already filled, using the caller's table count instead of
     * the fixed 2. The header argument is only null-checked, because the values go through static
     * fields. The buffer position must be at least 13, or the CRC length is negative and update
     * throws.
     */
    public static byte[] encodeHeaderPacket(int productId, short tableCount, CacheNetworkHelper header, ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        CRC32 crc32 = new CRC32();
        crc32.update(buffer.array(), 13, buffer.position() - 13);
        CacheNetworkHelper.headerFirstShort = (short) buffer.position();
        CacheNetworkHelper.headerByte = 2;
        CacheNetworkHelper.headerFirstInt = productId;
        CacheNetworkHelper.headerSecondShort = tableCount;
        CacheNetworkHelper.headerSecondInt = (int) crc32.getValue();
        CacheNetworkHelper.writeHeaderAt(buffer);
        return toTrimmedArray(buffer);
    }

    public static void readLines(Context context, String assetPath, LineListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Each line is trimmed before delivery, so listeners never see leading or trailing
                // whitespace.
                listener.onLine(StringsKt.trim(readLine).toString());
            }
            bufferedReader.close();
            // closing the reader already closed the stream
            inputStream = null;
            listener.onDone(true);
        } catch (Exception e) {
            // Reached on any failure, including a missing asset. Lines read before the failure
            // have already been delivered.
            listener.onDone(false);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // A failure while closing is rethrown unchecked from readLines.
                    throw sneakyThrow(e);
                }
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
