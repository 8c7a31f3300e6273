/*
 * Connects a Flutter method channel named ks_infoc_plugin to a native reporting client.
 * onAttachedToEngine registers the handler and keeps the application context, and onMethodCall
 * dispatches each call by its name. init must run first, because every handler that calls
 * requireClient reads the lateinit client and throws until it is set. batchReport adds records to
 * a shared little-endian buffer under the client's lock, and batchCommit wraps that buffer with a
 * header, resets the batch and submits it as a task. The other calls return device and ROM
 * details, plus a channel id that is cached in memory and in shared preferences.
 */
package app.infoc2

import task.ReportTask
import report.ReportCallback
import kotlin.jvm.internal.Ref
import app.infoc.CacheNetworkHelper
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class KsInfocPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  // / The MethodChannel that will the communication between Flutter and native Android
  // /
  // / This local reference serves to register the plugin with the Flutter Engine and unregister it
  // / when the Flutter Engine is detached from the Activity
  lateinit var channel: MethodChannel
  lateinit var context: Context
  /**
   * Assigned only in the init branch. Later calls reach it through requireClient.
   */
  lateinit var client: InfocControl

  /**
   * Returns the lateinit client as it is. If init has not run yet, Kotlin throws
   * UninitializedPropertyAccessException here.
   */
  fun requireClient(): InfocControl {
    return client
  }

  companion object {
    /**
     * Runs getprop and returns its whole output, trimmed. If the process cannot start or be read,
     * it returns an empty string, and callers test only isNotEmpty.
     */
    fun getSystemProperty(propName: String): String {
      try {
        val line: String
        val process = Runtime.getRuntime().exec("getprop $propName")
        val input = process.inputStream
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8 * 1024)
        // use closes the reader after it reads to the end of the stream, and finally destroys the
        // process even if the read throws.
        line = try { reader.use { it.readText() } } finally { process.destroy() }
        return line.trim()
      } catch (ex: Exception) {
        return ""
      }
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ks_infoc_plugin")
    channel.setMethodCallHandler(this)
    // Later calls use it for system services, assets and shared preferences.
    context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is removed. The channel, context and client fields keep their values.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val method = call.method
    when (method) {
      "init" -> {
        val kctrl = call.argument<String>("kctrl")
        val kfmt = call.argument<String>("kfmt")

        // Both keys must be present. If either is missing, no new client is made and Dart gets an
        // error.
        if (kctrl != null && kfmt != null) {
          client = InfocControl(context, kctrl, kfmt)
          result.success(true)
        } else {
          result.error("Invalid Arg", "kctrl/kfmt cannot be null", null)
        }
      }

      "setTestSvr" -> {
        val useTestSvr = call.argument<Boolean>("useTestSvr")
        // The result is ignored, so this call only makes setTestSvr fail when init has not run.
        requireClient()

        // useTestSvr!! throws out of onMethodCall when the argument is absent.
        when (useTestSvr!!) {
          // The JVM system property ks_infoc.test_server overrides the default test URL. The false
          // branch sets the URL to null.
          true -> InfocUtils.testServerUrl = System.getProperty("ks_infoc.test_server", "http://203.0.113.10/c/v2/")
          false -> InfocUtils.testServerUrl = null
        }

        result.success(true)
      }

      "setDebugLog" -> {
        val enableLog = call.argument<Boolean>("enableLog")
        // enableLog!! throws when the argument is absent, so setLogging is never reached.
        requireClient().setLogging(enableLog!!)

        result.success(true)
      }

      "setPublicData" -> {
        val tableName = call.argument<String>("tableName")
        val payload = call.argument<Map<String, Any>>("payload")

        if (tableName != null && payload != null) {
          val ret = requireClient().setPublicData(tableName, payload)
          result.success(ret)

          // The client's reply has already been sent by the time the writer starts, so ret does
          // not reflect the writer.
          val writer = PublicDataWriter(0, payload)
          writer.start()
        } else {
          result.error("Invalid Arg", "tableName/payload cannot be null", null)
        }
      }

      "report" -> {
        val tableName = call.argument<String>("tableName")
        val payload = call.argument<Map<String, Any>>("payload")
        val force = call.argument<Boolean>("force")

        if (tableName != null && payload != null) {
          // force is passed through unchanged and may be null.
          val ret = requireClient().report(tableName, payload, force)
          result.success(ret)
        } else {
          result.error("Invalid Arg", "tableName/payload cannot be null", null)
        }
      }

      "setDefaultServerPriority" -> {
        val priority = call.argument<Int>("priority")
        if (priority != null) {
          requireClient().setPriority(priority)
          Log.w("[KsInfoc]", "setDefaultServerPriority => priority[${priority}]")
          result.success(true)
        } else {
          result.error("Invalid Arg", "priority cannot be null", null)
        }
      }

      "batchReport" -> {
        val tableName = call.argument<String>("tableName")
        val payload = call.argument<Map<String, Any>>("payload")

        if (tableName != null && payload != null) {
          var ret = false
          val client = requireClient()
          val productId = client.productId
          val publicTable = client.publicTable
          val publicData = client.publicData
          val registry = client.tableRegistry
          val config = client.config

          // Each failed check below only logs and leaves ret false. Dart therefore gets false, not
          // an error, when setup is missing, productId is zero or less, public data is unset, or
          // the table is unknown.
          if (registry == null || config == null) {
            Log.w("[KsInfoc]", "batchReport => uninitialized!!!")
          } else if (productId <= 0) {
            Log.w("[KsInfoc]", "batchReport => Invalid productId['${productId}']")
          } else if (publicTable == null || publicData == null) {
            Log.w("[KsInfoc]", "batchReport => not found public data")
          } else {
            val table = registry.getTable(tableName)

            if (table == null) {
              Log.w("[KsInfoc]", "batchReport => not found table['${tableName}']")
            } else {
              try {
                // client.lock serializes this block with batchCommit, which takes and clears the
                // same buffer, header and status.
                synchronized(client.lock) {
                  // When no batch is open, a new one starts with header bytes followed by the
                  // public data record. This means every batch begins with those two parts.
                  if (client.buffer == null || client.batchHeader == null) {
                    // Starts at 2 KB; encode returns a larger copy when a record does not fit, and
                    // that copy is kept as the batch.
                    val buffer = ByteBuffer.allocate(2 * 1024)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)

                    val batchHeader = CacheNetworkHelper(21)
                    // The static call writes into buffer. The separate batchHeader instance is the
                    // one batchCommit later passes to encodeHeaderPacket.
                    CacheNetworkHelper.writeHeader(buffer)

                    val encoded = publicTable.encode(buffer, publicData)

                    // status counts the records in the batch: 1 for the public data record, plus 1
                    // for each table record. After three batchReport calls, status is 4.
                    client.status = 1
                    client.buffer = encoded
                    client.batchHeader = batchHeader
                  }

                  // A local copy is needed because client.buffer is a mutable property and cannot
                  // be smart-cast after the null check.
                  val buffer = client.buffer
                  if (buffer != null) {
                    // A record that throws midway is taken back out, so the batch holds whole
                    // records only.
                    val start = buffer.position()
                    try {
                      client.buffer = table.encode(buffer, payload)
                    } catch (ex: Exception) {
                      (buffer as Buffer).clear().position(start)
                      // Rethrown so that the outer catch logs it and ret stays false.
                      throw ex
                    }
                    // status is counted only after encode returns, so a record that fails leaves
                    // it unchanged.
                    client.status += 1
                  }
                  ret = true
                }
              } catch (ex: Exception) {
                Log.w("[KsInfoc]", "batchReport => Exception: ${ex.localizedMessage}")
              }
            }
          }

          result.success(ret)
        } else {
          result.error("Invalid Arg", "tableName/payload cannot be null", null)
        }
      }

      "batchCommit" -> {
        // A missing force is treated as false below, through force == true.
        val force = call.argument<Boolean>("force")
        var ret = false
        val client = requireClient()
        val productId = client.productId
        val config = client.config

        if (config == null) {
          Log.w("[KsInfoc]", "batchCommit => uninitialized!!!")
        } else if (productId <= 0) {
          Log.w("[KsInfoc]", "batchCommit => Invalid productId['${productId}']")
        } else {
          var bytes: ByteArray? = null
          // The buffer is taken and reset under the lock. Building the record and submitting the
          // task happen outside it.
          synchronized(client.lock) {
            val buffer = client.buffer
            val batchHeader = client.batchHeader
            if (buffer != null && batchHeader != null) {
              // toShort keeps only the low 16 bits of status. For example, a count of 32768 would
              // be sent as -32768.
              bytes = InfocUtils.encodeHeaderPacket(productId, client.status.toShort(), batchHeader, buffer)

              // Clearing buffer and batchHeader makes the next batchReport write a fresh header and
              // public data record.
              client.buffer = null
              client.batchHeader = null
              client.status = 0
            }
          }

          // bytes stays null when nothing has been batched since the last commit, and then ret
          // stays false.
          if (bytes != null) {
            val tableName = "batch_table"
            val dataRecord = DataRecord(tableName, force == true, 0L, 0, bytes)
            ret = true
            // A missing common section or server2 key gives an empty remote string, which is still
            // passed to ReportTask.
            val remote = config.sections["common"]?.getProperty("server2") ?: ""
            val task = ReportTask(remote, dataRecord, ReportCallback(tableName, Ref.ObjectRef<IniParser>().also { it.element = config }, client, 8))
            // When InfocUtils.executor is null the task is not submitted, although ret is already
            // true.
            InfocUtils.executor?.submit(task)
          }
        }

        result.success(ret)
      }

      "updatePublicData" -> {
        val tableName = call.argument<String>("tableName")
        val payload = call.argument<Map<String, Any>>("payload")
        var ret = false

        if (tableName != null && payload != null) {
          val client = requireClient()
          val productId = client.productId

          if (productId <= 0) {
            Log.w("[KsInfoc]", "updatePublicData => WARN: Invalid productId['${productId}']")
          } else {
            val table = client.publicTable
            val data = client.publicData

            if (table == null || data == null) {
              Log.w("[KsInfoc]", "updatePublicData => WARN: setPublicData first!!!")
            } else if (tableName != table.name) {
              Log.w("[KsInfoc]", "updatePublicData => WARN: invalid tableName!!!")
            } else {
              // The merge keeps only the keys already in the stored public data, and the payload
              // value wins where it has one. For example, stored {a:1, b:2} and payload {b:5, c:9}
              // give {a:1, b:5}, and c is dropped.
              val tmpPayload = HashMap<String, Any>()
              // The writer gets the raw payload, including keys the merge drops, and starts before
              // the merge has been checked.
              val writer = PublicDataWriter(1, payload)
              writer.start()

              val msg = "updatePublicData => table['${tableName}']"
              if (InfocUtils.debugEnabled) {
                Log.d("[KsInfoc]", msg)
              }

              try {
                for (key in data.keys) {
                  if (payload.containsKey(key)) {
                    val tips = "updatePublicData => update key['${key}'] from ['${data[key]}'] to ['${payload[key]}']"
                    if (InfocUtils.debugEnabled) {
                      Log.d("[KsInfoc]", tips)
                    }

                    // This throws if the payload holds the key with a null value. The catch then
                    // leaves publicData unchanged.
                    tmpPayload[key] = payload[key]!!
                  } else {
                    tmpPayload[key] = data[key]!!
                  }
                }

                // The encode into this 1 KB buffer only checks that the merged map can be encoded;
                // the buffer is then discarded. publicData is replaced only if the encode
                // succeeds.
                val buffer = ByteBuffer.allocate(1 * 1024)
                table.encode(buffer, tmpPayload)

                client.publicData = tmpPayload
                ret = true
              } catch (ex: Exception) {
                Log.w("[KsInfoc]", "updatePublicData => Exception: ${ex.localizedMessage}")
              }
            }
          }

          result.success(ret)
        } else {
          result.error("Invalid Arg", "tableName/payload cannot be null", null)
        }
      }

      "getDeviceExtInfo" -> {
        var mcc = 0
        try {
          val telephonyManager: TelephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
          // The SIM operator string starts with a three-digit MCC. If it is shorter, non-numeric
          // or unavailable, mcc stays 0.
          val networkOperator = telephonyManager.simOperator
          if (networkOperator != null && networkOperator.length >= 3) {
            mcc = networkOperator.substring(0, 3).toIntOrNull() ?: 0
          }
        } catch (ignore: Exception) {
        }

        var mnc = 0
        try {
          val telephonyManager: TelephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
          val networkOperator = telephonyManager.simOperator
          if (networkOperator != null && networkOperator.length >= 5) {
            // Only characters 3 and 4 are read. For operator 310260, mcc is 310 and mnc is 26.
            mnc = networkOperator.substring(3, 5).toIntOrNull() ?: 0
          }
        } catch (ignore: Exception) {
        }

        // Properties are checked in this order and the first non-empty one wins. Two different
        // properties map to the same name, and the result stays Android when none is set. Each
        // check starts a separate getprop process.
        var romName = "Android"
        if (getSystemProperty("ro.miui.ui.version.name").isNotEmpty()) {
          romName = "MIUI"
        } else if (getSystemProperty("ro.build.version.emui").isNotEmpty()) {
          romName = "EMUI"
        } else if (getSystemProperty("ro.build.version.opporom").isNotEmpty()) {
          romName = "ColorOS"
        } else if (getSystemProperty("ro.vivo.os.build.display.id").isNotEmpty()) {
          romName = "FuntouchOS"
        } else if (getSystemProperty("ro.build.version.oplusrom").isNotEmpty()) {
          romName = "ColorOS"
        }

        // This is the platform release string, whichever ROM name was chosen.
        val romVersion = Build.VERSION.RELEASE

        val data = mapOf(
          "mcc" to mcc,
          "mnc" to mnc,
          "apiLevel" to Build.VERSION.SDK_INT,
          "romName" to romName,
          "romVersion" to romVersion,
        )

        result.success(data)
      }

      "getChannelId" -> {
        // Lookup order is the in-memory value, then the local_cn preference, then the first line
        // of the asset cn. Only a non-empty asset value is written back to preferences.
        if (InfocUtils.channelId == null || InfocUtils.channelId!!.isEmpty()) {
          val sp = context.getSharedPreferences("ks_infoc_plugin_sp", Context.MODE_PRIVATE)
          var message = sp.getString("local_cn", null)
          // The preference value overwrites the in-memory value even when it is null, and a null
          // or empty value leads on to the asset.
          InfocUtils.channelId = message
          if (InfocUtils.channelId != null && !InfocUtils.channelId!!.isEmpty()) {
            result.success(InfocUtils.channelId)
          } else {

            // Reads the first line of an asset file, trimmed; null if missing or unreadable.
            fun doGetMessage(context: Context, fileName: String): String? {
              val inputStream: InputStream
              try {
                inputStream = context.assets.open(fileName)
                BufferedReader(InputStreamReader(inputStream)).use { bufferedReader ->
                  return bufferedReader.readLine()?.trim { it <= ' ' }
                }
              } catch (e: Exception) {
                Log.e("ChannelInfoUtil", "readAssetsFileLineString: ", e)
              }
              return null
            }

            message = doGetMessage(context, "cn")
            InfocUtils.channelId = message
            if (InfocUtils.channelId != null && InfocUtils.channelId!!.isNotEmpty()) {
              context.getSharedPreferences("ks_infoc_plugin_sp", Context.MODE_PRIVATE).edit().run {
                putString("local_cn", message)
                // commit writes the preference synchronously on this thread.
                commit()
              }
            }

            // This may reply null when the asset is missing or has no first line, or an empty
            // string when its first line is blank.
            result.success(InfocUtils.channelId)
          }
        } else {
          result.success(InfocUtils.channelId)
        }
      }

      else -> {
        // Any method name not listed above gets notImplemented.
        result.notImplemented()
      }
    }
  }
}
