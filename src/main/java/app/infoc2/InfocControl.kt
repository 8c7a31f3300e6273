/*
 * Builds a reporting channel from an INI-style config file and a table-format file, then encodes
 * records and submits them on a shared thread pool. The constructor loads both files, creates the
 * pool and the directories in InfocUtils, and reads the product id. setPublicData must succeed
 * before report can send anything, because report refuses to run until publicTable and publicData
 * are both set. report combines the public data with the per-table data, picks a server URL from
 * the table's priority, and queues a ReportTask with a ReportCallback. Both methods return false
 * when the product id is not positive.
 */
package app.infoc2

import app.infoc.CacheNetworkHelper
import net.NetworkHandle
import report.ReportCallback
import task.ReportTask
import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * 上报控制类：加载配置与表格式，编码并提交上报数据
 */
class InfocControl(
    context: Context,
    configName: String?,
    formatName: String?
) {
    companion object {
        private const val TAG = "[KsInfoc]"
    }

    // 成员变量
    val lock = Any()
    /**
     * Parsed config sections, which report reads for each table's priority and for the common
     * serverN keys.
     */
    val config: IniParser
    val tableRegistry: InfocFormat

    // 公共数据缓存（通过setPublicData设置）
    var publicTable: TableDef? = null
    /**
     * publicTable and publicData are always set together and cleared together by setPublicData.
     */
    var publicData: Map<String, Any>? = null

    var buffer: ByteBuffer? = null

    var status = 0

    // 产品ID（配置 common.product）
    val productId: Int

    var batchHeader: CacheNetworkHelper? = null

    // 网络连接辅助
     val connectivityHelper: NetworkHandle

    init {
        // 加载配置
        config = IniParser()
        config.sections = HashMap()
        // If config.done stays false, only a debug line is written and construction continues with
        // whatever sections were loaded.
        InfocUtils.readLines(context, configName, config)

        if (!config.done) {
            InfocUtils.debug("KsInfocControl => init failed $configName")
        }

        tableRegistry = InfocFormat(context, formatName)

        // 初始化线程池
        InfocUtils.executor = Executors.newFixedThreadPool(4)

        // 网络连接辅助
        val helper = NetworkHandle(27, context.getSystemService("connectivity") as ConnectivityManager)
        connectivityHelper = helper

        // 解析productId，解析失败时为0
        var id = 0
        // If common.product is missing it defaults to "0", and a non-numeric value also leaves id
        // at 0. Either way report and setPublicData then always return false.
        try {
            id = config.getValue("common", "product", "0").toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        productId = id
        Log.w(TAG, "init => productId['$productId']")

        // 初始化数据目录与缓存目录
        val appInfo = context.applicationInfo
        val path: File? = if (appInfo == null || TextUtils.isEmpty(appInfo.dataDir)) {
            null
        } else {
            val dir = File(appInfo.dataDir + "/infoc")
            // If a regular file already has the infoc name, it is removed first so that mkdirs can
            // create a directory in its place.
            if (dir.isFile) {
                dir.delete()
            }
            dir.mkdirs()
            dir
        }

        // reportCacheDir is null when the app has no data directory.
        InfocUtils.reportCacheDir = path?.absolutePath

        val externalDir: File? = context.getExternalFilesDir("/infoc")

        // External storage is used first, and the internal cache dir is the fallback when
        // getExternalFilesDir returns null.
        val cacheDirFile: File = externalDir ?: context.cacheDir
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs()
        }
        InfocUtils.cacheDir = cacheDirFile.absolutePath
    }



    /**
     * 上报数据
     * 1. 将公共数据与data按表格式编码为二进制
     * 2. 按表的priority选择上报URL，提交上报任务到线程池
     */
    fun report(tableId: String?, data: Map<String, Any>?, force: Boolean?): Boolean {
        // 检查环境是否已初始化
        if (config == null || tableRegistry == null) {
            Log.w(TAG, "report => uninitialized!!!")
            return false
        }

        // 检查productId是否有效
        if (productId <= 0) {
            Log.w(TAG, "report => Invalid productId['$productId']")
            return false
        }

        val table: TableDef?
        val common: Map<String, Any>?

        try {
            // 获取表结构和公共数据（临时变量）
            table = publicTable
            common = publicData

            // This check fails until setPublicData has succeeded at least once.
            if (table == null || common == null) {
                Log.w(TAG, "report => not found public data")
                return false
            }

            // 查找表定义
            val tableDef = tableRegistry.getTable(tableId)
            if (tableDef == null) {
                Log.w(TAG, "report => not found table['$tableId']")
                return false
            }

            // 回调持有的配置引用
            val holder = Ref.ObjectRef<IniParser>()
            holder.element = config

            // 编码数据（得到bytearray）
            InfocUtils.debug("📤 准备上报 table['$tableId']")
            InfocUtils.debug("  数据内容: $data")
            // The packet encodes productId, the public table with its data, and this table's
            // definition with the caller's data, all in one byte array.
            val byteArray = InfocUtils.encodePacket(productId, table, common, tableDef, data)

            // 构造上报数据包
            val packet = DataRecord(tableId, force ?: false, 0L,0,byteArray)

            // 获取上报URL
            var priority = IniParser.defaultPriority
            // If the table has no priority or it is not a number, IniParser.defaultPriority is used.
            // For example, priority 2 reads the key server2 from the common section.
            try {
                priority = config.getValue(tableId, "priority", IniParser.defaultPriority.toString()).toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            val serverKey = "server$priority"
            // If the serverN key is missing, url is the empty string and the task is still
            // submitted.
            val url = config.getValue("common", serverKey, "")

            InfocUtils.debug("  上报URL: $url")
            InfocUtils.debug("  数据大小: ${byteArray.size} bytes")

            // 创建回调对象
            val callback = ReportCallback(tableId, holder, this@InfocControl, 8)

            // 创建上报任务并执行
            val task = ReportTask(url, packet, callback)
            // Submission is asynchronous, so a true result only means the task was handed to the
            // executor, not that it was delivered.
            InfocUtils.executor?.submit(task)

            return true

        } catch (e: Exception) {
            // Any exception from lookup or encoding returns false, and no task is submitted.
            Log.w(TAG, "report => Exception: ${e.localizedMessage}")
            return false

        }
    }

    fun setLogging(enable: Boolean) {
        // The flag lives in InfocUtils, so it affects logging for every instance.
        InfocUtils.debugEnabled = enable
    }

    fun setPriority(priority: Int) {
        // This value is shared and is used by report for any table that has no numeric priority of
        // its own.
        IniParser.defaultPriority = priority
    }

    /**
     * 设置公共数据
     * 缓存公共的表结构和数据，供每次report时使用
     */
    fun setPublicData(tableName: String, data: Map<String, Any>?): Boolean {
        // 检查productId是否有效
        if (productId <= 0) {
            Log.w(TAG, "setPublicData => WARN: Invalid productId['$productId']")
            return false
        }

        InfocUtils.debug("setPublicData => table['$tableName']")

        try {
            // 查找表结构
            val tableDef = tableRegistry.getTable(tableName)
            if (tableDef == null) {
                Log.w(TAG, "setPublicData => not found table['$tableName']")
                return false
            }

            // 先清空缓存
            publicTable = null
            publicData = null

            // 预编码验证
            val buf = ByteBuffer.allocate(1024)
            // This trial encode only checks that data fits tableDef; the buffer is discarded.
            tableDef.encode(buf, data)

            // 编码成功后更新缓存
            publicTable = tableDef
            // report encodes this data again on every call.
            publicData = data
            return true

        } catch (e: Exception) {
            Log.w(TAG, "setPublicData => Exception: ${e.localizedMessage}")
            // 发生异常时清空缓存，避免脏数据
            publicTable = null
            publicData = null
            return false
        }
    }
}
