/*
 * Caches report payloads as files and later sends them over HTTP, alongside helpers for ALPN
 * protocol encoding, native library lookup inside APKs, lookup in a sorted newline-separated byte
 * table, and a fixed binary header. saveCacheFile writes a record's payload to a file whose name,
 * built by cacheFileName, encodes the force flag, timestamp, retry count and table name.
 * flushCacheFiles lists that directory, parses each name back into a record, reloads its payload
 * and submits one ReportTask per record to the shared executor, with the server picked by the
 * table's priority. postData performs a POST and returns the body only on status 200. The instance
 * side implements several callbacks whose behavior switches on variant, while the companion's
 * header fields are shared mutable state read by both header writers.
 */
package app.infoc

import android.content.Context
import android.graphics.Path
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import collection.CapacityMap
import collection.EntryList
import logging.LogSink
import net.NetworkHandle
import okhttp3.Protocol
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okio.Buffer
import okio.ByteString
import app.infoc2.DataRecord
import app.infoc2.InfocControl
import app.infoc2.InfocUtils
import app.infoc2.IniParser
import task.ReportTask
import support.ZipEntryHolder
import view.ScrollFeedbackHandler
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.FileLock
import java.util.Properties
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.net.ssl.SSLSocket
import org.json.JSONException
import org.json.JSONObject

/**
 * The variant value chooses behavior in onDiagnostic, onResult and getSummary: 5 silences both
 * logging callbacks, and 3 makes getSummary treat the preference as an EditTextPreference.
 */
class CacheNetworkHelper(@JvmField val variant: Int) : DiagnosticsListener, ScrollFeedbackHandler,
    MenuPresenter.Callback, DeferredSocketAdapter.Factory {

    /**
     * The source argument is accepted but not stored; only variant is kept.
     */
    constructor(variant: Int, source: Any?) : this(variant)

    /**
     * Variant 14 falls into the default branch of every variant switch, so logging stays active
     * and getSummary expects a ListPreference.
     */
    constructor() : this(14) {
        CapacityMap(0)
        EntryList()
    }

    companion object {
        @JvmField
        var primaryInstance: CacheNetworkHelper? = null

        @JvmField
        var secondaryInstance: CacheNetworkHelper? = null

        /**
         * The five header fields form a 13-byte layout (2 + 1 + 4 + 2 + 4 bytes) that writeHeader
         * and writeHeaderAt both read; they are companion state shared by every caller.
         */
        @JvmField
        var headerFirstShort: Short = 0

        @JvmField
        var headerByte: Byte = 0

        @JvmField
        var headerFirstInt: Int = 0

        @JvmField
        var headerSecondShort: Short = 0

        @JvmField
        var headerSecondInt: Int = 0

        /**
         * Binary search over newline-separated rules in [data] for the rule that equals
         * the labels from [labelIndex] on, joined with dots.
         */
        @JvmStatic
        fun binarySearch(data: ByteString, labels: Array<ByteString>, labelIndex: Int): String? {
            // low and high are byte offsets into data, not line indices; after each probe the
            // range is cut back to whole-line boundaries.
            var low = 0
            var high = data.size
            while (low < high) {
                var mid = (low + high) / 2
                // Back up to the start of the line containing mid.
                while (mid > -1 && data[mid] != '\n'.code.toByte()) {
                    mid--
                }
                // When mid backs up to -1 the first line is probed, starting at offset 0.
                val start = mid + 1
                var end = 1
                // Scanning begins one byte past start, so each line is taken to hold at least one
                // byte, and data must end with a newline or this scan runs past its end.
                while (data[start + end] != '\n'.code.toByte()) {
                    end++
                }
                val lineEnd = start + end
                val lineLength = lineEnd - start

                // Walks the line and the dot-joined labels byte by byte; compareResult keeps the
                // first difference, compared as unsigned values since both sides are masked with
                // 0xff. Example: labels www, example, com with labelIndex 1 are compared as
                // example.com.
                var currentLabel = labelIndex
                var labelByteIndex = 0
                var lineByteIndex = 0
                var expectDot = false
                var compareResult: Int
                while (true) {
                    val labelByte: Int
                    if (expectDot) {
                        labelByte = '.'.code
                        expectDot = false
                    } else {
                        labelByte = labels[currentLabel][labelByteIndex].toInt() and 0xff
                    }
                    val lineByte = data[start + lineByteIndex].toInt() and 0xff
                    compareResult = labelByte - lineByte
                    if (compareResult != 0) {
                        break
                    }
                    lineByteIndex++
                    labelByteIndex++
                    if (lineByteIndex == lineLength) {
                        break
                    }
                    // At the end of a label the next compared byte is a dot; labelByteIndex
                    // becomes -1 so that the increment after the dot brings it to byte 0 of the
                    // next label.
                    if (labels[currentLabel].size == labelByteIndex) {
                        // The last label is used up while the line still has bytes; the length
                        // check below decides the order.
                        if (currentLabel == labels.size - 1) {
                            break
                        }
                        currentLabel++
                        labelByteIndex = -1
                        expectDot = true
                    }
                }

                // A smaller key byte means the line sorts after the key, so the search continues
                // before it; high = mid excludes the line because mid is the offset of the newline
                // ahead of it.
                if (compareResult < 0) {
                    high = mid
                } else if (compareResult > 0) {
                    // low moves to the first byte of the next line.
                    low = lineEnd + 1
                } else {
                    // Every compared byte matched, so the shorter side sorts first; the label
                    // bytes still to compare are summed without the dots between labels.
                    val lineBytesRemaining = lineLength - lineByteIndex
                    var labelBytesRemaining = labels[currentLabel].size - labelByteIndex
                    for (i in currentLabel + 1 until labels.size) {
                        labelBytesRemaining += labels[i].size
                    }
                    if (labelBytesRemaining < lineBytesRemaining) {
                        high = mid
                    } else if (labelBytesRemaining > lineBytesRemaining) {
                        low = lineEnd + 1
                    } else {
                        // Equal remaining lengths mean the line is exactly the joined key.
                        return data.substring(start, start + lineLength).string(Charsets.UTF_8)
                    }
                }
            }
            // Reached once the range is empty without an exact match.
            return null
        }

        @JvmStatic
        @Throws(IOException::class)
        fun postData(defaultUrl: String, item: DataRecord): String? {
            // A null or empty payload is rejected before any connection is opened.
            val data = item.payload
            val length = data?.size ?: 0
            if (length <= 0) {
                val message = "postData => ignore table:" + item.tableName + " for missing data"
                Log.w("[KsInfoc]", message)
                return null
            }
            // A test server URL set in InfocUtils takes precedence over defaultUrl.
            val connection = URL(InfocUtils.testServerUrl ?: defaultUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // Connect and read timeouts are 5000 ms each.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("charset", "utf-8")
            // The payload is sent as given, and Content-length is its byte count.
            connection.setRequestProperty("Content-length", length.toString())
            connection.setRequestProperty("Content-Type", "application/json")
            try {
                val stream = DataOutputStream(connection.outputStream)
                stream.write(item.payload)
                stream.flush()
                // Only 200 yields a result. A 201 skips both branches and ends in the null return;
                // any other status reads one line for the debug log, and because
                // HttpURLConnection.getInputStream throws for error statuses, the wrapped
                // exception reaches the outer handler and null is returned as well.
                if (connection.responseCode != 200 && connection.responseCode != 201) {
                    try {
                        val input = DataInputStream(connection.inputStream)
                        val line: String = BufferedReader(InputStreamReader(input)).readLine()
                        val message = "There was error while connecting the chat " + line
                        if (InfocUtils.debugEnabled) {
                            Log.d("[KsInfoc]", message)
                        }
                    } catch (e: Exception) {
                        throw Exception("Exception while push the notification  " + e.message)
                    }
                } else if (connection.responseCode == 200) {
                    val input = DataInputStream(connection.inputStream)
                    val reader = BufferedReader(InputStreamReader(input))
                    val builder = StringBuilder()
                    while (true) {
                        // Each response line is followed by the platform line separator, so the
                        // returned body ends with one; readLine returning null ends the loop with
                        // the collected text.
                        val line = reader.readLine() ?: return builder.toString()
                        builder.append(line)
                        builder.append(System.lineSeparator())
                    }
                }
                stream.close()
            } catch (e: Exception) {
                if (InfocUtils.debugEnabled) {
                    Log.d("[KsInfoc]", e.toString())
                }
                return null
            } finally {
                // The connection is released on every path, including the return of the body.
                connection.disconnect()
            }
            return null
        }

        @JvmStatic
        fun alpnProtocolNames(protocols: List<Protocol>): ArrayList<String> {
            // HTTP_1_0 is dropped; the rest keep their input order and are named by
            // Protocol.toString, such as http/1.1 or h2.
            val filtered = ArrayList<Protocol>()
            for (protocol in protocols) {
                if (protocol != Protocol.HTTP_1_0) {
                    filtered.add(protocol)
                }
            }
            val names = ArrayList<String>(filtered.size)
            for (protocol in filtered) {
                names.add(protocol.toString())
            }
            return names
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null closeable is ignored, and only IOException from close is swallowed; other
            // exceptions still propagate.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        @Throws(EOFException::class)
        fun concatLengthPrefixed(protocols: List<Protocol>): ByteArray {
            // Builds the ALPN wire list, each name preceded by one length byte. Example: HTTP_1_1
            // then HTTP_2 gives 8, http/1.1, 2, h2, 12 bytes in all; name.length counts chars,
            // which equals bytes for these ASCII names.
            val buffer = Buffer()
            for (name in alpnProtocolNames(protocols)) {
                buffer.writeByte(name.length)
                buffer.writeUtf8(name)
            }
            return buffer.readByteArray(buffer.size)
        }

        @JvmStatic
        fun findNativeLibrary(
            context: Context,
            abis: Array<String>,
            libraryName: String,
            logger: LogSink
        ): ZipEntryHolder? {
            // APKs are tried in getApkPaths order, base first, and the first match across them
            // wins.
            for (apkPath in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                var attempt = 0
                // Opening is attempted up to five times; if every attempt fails zipFile stays null
                // and the APK is skipped.
                while (attempt < 5) {
                    attempt++
                    try {
                        zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                        break
                    } catch (e: IOException) {
                    }
                }
                if (zipFile != null) {
                    // The lookup is repeated up to five times before the APK is given up.
                    var pass = 0
                    while (pass < 5) {
                        pass++
                        for (abi in abis) {
                            val entryName = "lib" + File.separatorChar + abi + File.separatorChar + libraryName
                            logger.info("Looking for %s in APK %s...", entryName, apkPath)
                            val zipEntry = zipFile.getEntry(entryName)
                            if (zipEntry != null) {
                                // The returned holder keeps the ZipFile open, so closing it falls
                                // to the receiver of the holder.
                                val holder = ZipEntryHolder(10)
                                holder.zipFile = zipFile
                                holder.zipEntry = zipEntry
                                return holder
                            }
                        }
                    }
                    // Without a match the archive is closed, ignoring close errors, before the
                    // next APK.
                    try {
                        zipFile.close()
                    } catch (e: IOException) {
                    }
                }
            }
            // null means no APK held the library under any of the given ABIs.
            return null
        }

        @JvmStatic
        fun cacheFileName(tableName: String, force: Boolean, timestamp: Long, retryCount: Int): String {
            // Example: force true, timestamp 42, retry count 3 and table events give
            // force-42-3-events; flushCacheFiles splits these names on dashes, so the layout of
            // the four parts must stay in step with its parser.
            val prefix = if (force) {
                "force-$timestamp-$retryCount"
            } else {
                "delay-$timestamp-$retryCount"
            }
            return "$prefix-$tableName"
        }

        @JvmStatic
        fun linePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            // Returns a new Path holding one straight segment from the start point to the end
            // point.
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        @JvmStatic
        fun readPublicData(): HashMap<String, Any>? {
            // No cache directory gives null content and a null result; a missing file gives empty
            // text, which JSONObject rejects, so null is returned then too.
            val dir = InfocUtils.cacheDir
            val content: String? = if (dir != null) {
                val file = File(dir, "public_data.json")
                if (!file.exists()) {
                    ""
                } else {
                    // The whole file is read as UTF-8, and use closes the reader.
                    InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { it.readText() }
                }
            } else {
                null
            }
            if (content != null) {
                try {
                    // Copies each top-level key with its value as JSONObject.get returns it, so
                    // nested objects and arrays stay JSON types.
                    val json = JSONObject(content)
                    val keys = json.keys()
                    val map = HashMap<String, Any>()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value: Any = json.get(key)
                        map[key] = value
                    }
                    return map
                } catch (e: JSONException) {
                    // Malformed JSON is printed and turns into a null result rather than an
                    // exception.
                    e.printStackTrace()
                    return null
                }
            }
            return null
        }

        @JvmStatic
        fun findNativeLibNames(context: Context, libraryName: String): Array<String> {
            val separator = File.separatorChar
            // The group captures the ABI directory between lib and libraryName, one path segment
            // only since the separator is excluded. Example: lib/arm64-v8a/ followed by
            // libraryName yields arm64-v8a.
            val pattern = Pattern.compile("lib" + separator + "([^\\" + separator + "]*)" + separator + libraryName)
            val set = HashSet<String>()
            // APKs that cannot be opened are skipped; the set merges ABIs found in several APKs,
            // and the returned order is that of the HashSet.
            for (apkPath in getApkPaths(context)) {
                val zipFile = try {
                    ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    continue
                }
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        set.add(matcher.group(1))
                    }
                }
                zipFile.close()
            }
            return set.toTypedArray()
        }

        /** Writes the header fields in order at the buffer's current position. */
        @JvmStatic
        fun writeHeader(buffer: ByteBuffer) {
            // Each relative put advances the position, 13 bytes in all, in the buffer's byte
            // order; with fewer bytes remaining a BufferOverflowException is thrown after the
            // earlier fields are written.
            buffer.putShort(headerFirstShort)
            buffer.put(headerByte)
            buffer.putInt(headerFirstInt)
            buffer.putShort(headerSecondShort)
            buffer.putInt(headerSecondInt)
        }

        @JvmStatic
        fun saveCacheFile(item: DataRecord) {
            // A null or empty payload is logged and nothing is written.
            val data = item.payload
            if ((data?.size ?: 0) <= 0) {
                Log.w("[KsInfoc]", "saveCacheFile => empty content for cache!!!")
                return
            }
            // retryCount is raised before the name is built and stays raised on the record: a
            // record with count 0, timestamp 42 and table events is stored as delay-42-1-events.
            item.retryCount++
            val tableName = item.tableName
            val content = data!!
            val force = item.force
            val retryCount = item.retryCount
            val timestamp = item.timestamp
            if (content.isEmpty()) {
                Log.w("[KsInfoc]", "saveFile => empty content!!!")
                return
            }
            val cacheDir = InfocUtils.reportCacheDir
            if (cacheDir != null) {
                // A record with the same flag, timestamp, count and table reuses the same name and
                // overwrites the earlier file.
                val file = File(cacheDir, cacheFileName(tableName, force, timestamp, retryCount))
                val stream = FileOutputStream(file)
                var lock: FileLock? = null
                try {
                    // tryLock returns null when another program holds a lock on the file, and the
                    // content is then not written.
                    lock = stream.channel.tryLock()
                    if (lock != null) {
                        stream.write(content)
                    }
                } catch (e: Throwable) {
                    lock?.release()
                    stream.close()
                    return
                }
                lock?.release()
                stream.close()
                return
            }
            // Reached only when InfocUtils has no report cache directory.
            Log.w("[KsInfoc]", "saveFile => missing cache path!!!")
        }

        @JvmStatic
        fun getApkPaths(context: Context): Array<String> {
            val applicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            // With split APKs the result is the base APK followed by each split in order; an empty
            // split array is treated as no splits.
            if (splitSourceDirs != null && splitSourceDirs.size != 0) {
                val paths = Array(splitSourceDirs.size + 1) { "" }
                paths[0] = applicationInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.size)
                return paths
            }
            return arrayOf(applicationInfo.sourceDir)
        }

        /** Writes the header fields at the fixed offsets 0, 2, 3, 7 and 9. */
        @JvmStatic
        fun writeHeaderAt(buffer: ByteBuffer) {
            // The offsets are running sums of the field sizes, so the layout matches writeHeader
            // from position 0, while the position stays unchanged.
            buffer.putShort(0, headerFirstShort)
            buffer.put(2, headerByte)
            buffer.putInt(3, headerFirstInt)
            buffer.putShort(7, headerSecondShort)
            buffer.putInt(9, headerSecondInt)
        }

        /**
         * Sends the cached report files, at most once every ten seconds and only while a
         * network is available.
         */
        @JvmStatic
        fun flushCacheFiles(control: InfocControl, network: NetworkHandle?) {
            val now = System.currentTimeMillis()
            // Calls within 10000 ms of the last flush, in either direction of the clock, return at
            // once.
            if (Math.abs(now - InfocUtils.lastFlushTime) < 10000L) {
                return
            }
            // A null handle skips the network check and leaves networkType null, which is not
            // none, so the flush goes on.
            val networkType: String? = if (network != null) {
                // Transports of the active network decide first; the older NetworkInfo type is
                // consulted only when none of wifi, ethernet or cellular is present.
                val manager = network.target as ConnectivityManager
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    ) {
                        "wifi"
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        "mobile"
                    } else {
                        val activeNetworkInfo = manager.activeNetworkInfo
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                            "none"
                        } else {
                            when (activeNetworkInfo.type) {
                                ConnectivityManager.TYPE_MOBILE -> "mobile"
                                ConnectivityManager.TYPE_WIFI -> "wifi"
                                ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI -> "mobile"
                                ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_ETHERNET -> "wifi"
                                else -> "none"
                            }
                        }
                    }
                } else {
                    "none"
                }
            } else {
                null
            }
            // Only an offline result stops the flush, and lastFlushTime is set after this check,
            // so an offline attempt does not delay the next one.
            if (networkType == "none") {
                return
            }
            InfocUtils.lastFlushTime = now

            // Without a cache directory there is nothing to send.
            val dir = File(InfocUtils.reportCacheDir ?: return)
            var items: ArrayList<DataRecord>? = null
            if (dir.exists() && dir.isDirectory) {
                val files = dir.listFiles()
                if (files != null && files.size > 0) {
                    val list = ArrayList<DataRecord>()
                    for (file in files) {
                        if (file.isFile) {
                            // A name must split on dashes into exactly four parts, as
                            // cacheFileName builds them, so a table name containing a dash gives
                            // more parts and its file is deleted; a non-numeric timestamp or count
                            // throws NumberFormatException out of this method.
                            val parts = file.name.split("-")
                            if (parts.size == 4) {
                                // Any first part other than force is read as a delayed record.
                                val force = parts[0] == "force"
                                val timestamp = java.lang.Long.parseLong(parts[1])
                                val retryCount = Integer.parseInt(parts[2])
                                val tableName = parts[3]
                                // Records start with a null payload, which is loaded from the file
                                // below.
                                list.add(DataRecord(tableName, force, timestamp, retryCount, null))
                            } else {
                                val message = "listCacheFiles => removeItem['" + file.name + "'] for invalid filename"
                                Log.w("[KsInfoc]", message)
                                file.delete()
                            }
                        }
                    }
                    items = list
                }
            }
            // A missing directory or an empty listing means nothing is submitted.
            if (items == null) {
                return
            }

            for (item in items) {
                val data = item.payload
                val length = data?.size ?: 0
                val tableName = item.tableName
                if (length <= 0) {
                    val cacheDir = InfocUtils.reportCacheDir
                    if (cacheDir != null) {
                        // The name is rebuilt from the parsed fields, giving back the name the
                        // file was listed under.
                        val file = File(cacheDir, cacheFileName(tableName, item.force, item.timestamp, item.retryCount))
                        val stream = FileInputStream(file)
                        val content: ByteArray? = try {
                            // available only sizes the read buffer, capped at 1024 bytes; the loop
                            // reads to end of file, so a 3000-byte file arrives in chunks of at
                            // most 1024 and is kept whole. An empty file leaves the payload null.
                            var available = stream.available()
                            if (available > 1024) {
                                available = 1024
                            }
                            if (available <= 0) {
                                null
                            } else {
                                val buffer = ByteArray(available)
                                val output = ByteArrayOutputStream()
                                var count = stream.read(buffer)
                                while (count != -1) {
                                    output.write(buffer, 0, count)
                                    count = stream.read(buffer)
                                }
                                output.toByteArray()
                            }
                        } finally {
                            stream.close()
                        }
                        if (content != null) {
                            item.payload = content
                        }
                    }
                }

                // The priority starts at IniParser.defaultPriority and is replaced by the table
                // section's priority property when present; an unparsable value is printed and the
                // default kept.
                var priority = IniParser.defaultPriority
                var priorityText = priority.toString()
                val properties = control.config.sections[tableName]
                if (properties != null) {
                    val property = properties.getProperty("priority")
                    if (property != null) {
                        priorityText = property
                    }
                }
                try {
                    priority = Integer.parseInt(priorityText)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
                // Example: priority 2 selects the server2 entry of the common section; without
                // that section or entry the URL is empty.
                val serverKey = "server$priority"
                val common = control.config.sections["common"]
                val serverUrl = common?.getProperty(serverKey) ?: ""
                // Each record gets its own NetworkHandle callback and ReportTask; with no executor
                // in InfocUtils the task is dropped and the cache file stays where it is.
                val callback = NetworkHandle(28, item)
                val task = ReportTask(serverUrl, item, callback)
                val executor = InfocUtils.executor
                if (executor != null) {
                    executor.submit(task)
                }
            }
        }
    }

    private fun ignoreDiagnostic() {}

    private fun ignoreResult(code: Int, data: Any?) {}

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}

    /**
     * Matches sockets whose class lies in the Conscrypt package shipped with Google Play services,
     * judged by class name prefix.
     */
    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return sslSocket.javaClass.name.startsWith("com.google.android.gms.org.conscrypt.")
    }

    @Throws(NoSuchMethodException::class)
    override fun create(sslSocket: SSLSocket): SocketAdapter {
        val socketClass = sslSocket.javaClass
        // Walks up from the socket's class to the first ancestor named OpenSSLSocketImpl, which is
        // then wrapped; running out of superclasses throws AssertionError.
        var possibleClass: Class<in SSLSocket> = socketClass
        while (possibleClass.simpleName != "OpenSSLSocketImpl") {
            possibleClass = possibleClass.superclass
                ?: throw AssertionError("No OpenSSLSocketImpl superclass of socket of type $socketClass")
        }
        return AndroidSocketAdapter(possibleClass)
    }

    /**
     * Returning false declines to handle the submenu.
     */
    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        return false
    }

    override fun onDiagnostic() {
        // Variant 5 ignores the diagnostic; any other variant logs it at debug level.
        when (variant) {
            5 -> {
            }
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    override fun onResult(code: Int, data: Any?) {
        when (variant) {
            5 -> {
            }
            else -> {
                // Code 9 and anything outside 1 to 11 map to an empty message.
                val message = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6, 7 and 8 are logged as errors with data as the Throwable, so data must
                // then be null or a Throwable, or the cast throws ClassCastException.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    /**
     * Scroll feedback callbacks do nothing.
     */
    override fun onScrollLimit(inputDeviceId: Int, source: Int, axis: Int, isStart: Boolean) {}

    override fun onScrollProgress(inputDeviceId: Int, source: Int, axis: Int, deltaInPixels: Int) {}

    fun getSummary(preference: Preference): CharSequence? {
        // Variant 3 expects an EditTextPreference and every other variant a ListPreference, so a
        // mismatched preference throws ClassCastException; an empty text or entry is replaced by a
        // fixed string resource.
        when (variant) {
            3 -> {
                val editTextPreference = preference as EditTextPreference
                return if (TextUtils.isEmpty(editTextPreference.text)) editTextPreference.context.getString(2131558441) else editTextPreference.text
            }
            else -> {
                val listPreference = preference as ListPreference
                return if (TextUtils.isEmpty(listPreference.entry)) listPreference.context.getString(2131558441) else listPreference.entry
            }
        }
    }
}
