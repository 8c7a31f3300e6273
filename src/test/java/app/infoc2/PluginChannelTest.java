/*
 * Drives the real plugin end to end. A MainActivity launched under Robolectric registers its
 * engine's plugins, and the test calls methods over that engine's channel. A local HttpServer
 * stores each posted body in a queue and answers with a status the test can change. setTestSvr
 * copies the server URL from a system property. Static InfocUtils fields are reset in setUp
 * because they outlive a single test. Posted packets are validated with
 * FormatRulesTest.checkHeader, and the test polls for the cache and public-data files because the
 * plugin writes them on other threads.
 */
package app.infoc2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.cf.aibot.MainActivity;
import com.cf.ksinfoc.ks_infoc_plugin.KsReportReceiver;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The plugin's jobs through channel "ks_infoc_plugin" of the launched app, posting to a server in the test. */
@RunWith(RobolectricTestRunner.class)
public class PluginChannelTest {
    /**
     * The server's handler thread fills this queue and the test thread drains it, so bodies pass
     * between threads through a blocking queue.
     */
    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread changes it while the server thread reads it for each reply.
     * A value of 400 makes posts fail.
     */
    private volatile int answerCode = 200;
    private HttpServer server;
    private ActivityController<MainActivity> launch;
    private MethodChannel channel;

    /** The answer of one call: the value, "error:code" or "notImplemented". */
    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The slot is read as soon as invokeMethod returns, so a reply counts only if it arrives
        // during that call; a later reply leaves null. Exceptions thrown by the handler reach the
        // caller, which the first test relies on.
        Object[] answer = new Object[1];
        channel.invokeMethod(method, args, new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String code, String message, Object details) {
                answer[0] = "error:" + code;
            }

            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    /** Whether the packet holds text as the format writes a string field: each byte XOR 0x88. */
    private static boolean holdsString(ByteBuffer packet, String text) {
        // getBytes uses the platform charset; every text searched for here is plain ASCII.
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= (byte) 0x88;
        }
        // ISO-8859-1 maps each byte to one char, so contains searches the raw bytes. It covers the
        // whole backing array, not just up to the limit.
        return new String(packet.array(), java.nio.charset.StandardCharsets.ISO_8859_1)
                .contains(new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * Holds all six public fields. Without one of them, setPublicData answers false.
     */
    private static Map<String, Object> publicData() {
        Map<String, Object> data = new HashMap<>();
        data.put("mcc", 460);
        data.put("mnc", 1);
        data.put("apiLevel", 35);
        data.put("romName", "Android");
        data.put("romVersion", "15");
        data.put("channel", "official");
        return data;
    }

    /**
     * A startup payload with only updatetime, which ends each startup record as an 8-byte long.
     */
    private static Map<String, Object> startup(long time) {
        Map<String, Object> data = new HashMap<>();
        data.put("updatetime", time);
        return data;
    }

    /** The next posted packet, its header checked against its body. */
    private ByteBuffer nextPacket(int records) throws Exception {
        // Waits up to 10 seconds for the server to receive a body. Every packet in this test must
        // carry product 1001.
        byte[] body = packets.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was posted", body);
        return FormatRulesTest.checkHeader(body, 1001, records);
    }

    private static File waitFor(File file, boolean exists) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about 5 seconds, then asserts, so a timeout
        // fails with the file's name.
        for (int i = 0; i < 100 && file.exists() != exists; i++) {
            Thread.sleep(50);
        }
        assertEquals(file.getName(), exists, file.exists());
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port on the loopback address. The handler stores each body, then
        // answers answerCode with the two bytes ok.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            packets.add(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(answerCode, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        // setTestSvr copies this property into InfocUtils.testServerUrl, which points posts at the
        // local server.
        System.setProperty("ks_infoc.test_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/c/v2/");
        // channelId is cleared so getChannelId reads it again. lastFlushTime starts at now; the
        // cache test sets it to 0 when it wants cached files resent.
        InfocUtils.channelId = null;
        InfocUtils.lastFlushTime = System.currentTimeMillis();
        // setup() runs the activity through its lifecycle, so its Flutter engine exists before the
        // channel is opened on the engine's messenger.
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        channel = new MethodChannel(launch.get().getFlutterEngine().getBinaryMessenger(), "ks_infoc_plugin");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once. testServerUrl is cleared so the next test starts on
        // the default server.
        server.stop(0);
        InfocUtils.testServerUrl = null;
    }

    @Test
    public void callsBeforeInitFailAndNullArgumentsAreRefused() {
        // Before init, the plugin's lateinit state is unset, and Kotlin's
        // UninitializedPropertyAccessException escapes through call.
        try {
            call("setDebugLog", "enableLog", true);
            fail("a call before init must fail");
        } catch (RuntimeException expected) {
            assertTrue(expected.toString(), expected.getClass().getName().contains("UninitializedPropertyAccess"));
        }
        // init without kfmt is refused with the Invalid Arg code, and an unknown method is
        // answered as not implemented.
        assertEquals("error:Invalid Arg", call("init", "kctrl", "infoc/kctrl.dat"));
        assertEquals("notImplemented", call("noSuchMethod"));
        // A control built with a null format path leaves its table registry unloaded.
        assertFalse(new InfocControl(launch.get(), "infoc/kctrl.dat", null).getTableRegistry().loaded);
    }

    @Test
    public void settingsSwitchTestServerLogAndPriority() {
        assertEquals(true, call("init", "kctrl", "infoc/kctrl.dat", "kfmt", "infoc/kfmt.dat"));
        assertEquals(true, call("setTestSvr", "useTestSvr", true));
        assertEquals(System.getProperty("ks_infoc.test_server"), InfocUtils.testServerUrl);
        call("setTestSvr", "useTestSvr", false);
        assertNull(InfocUtils.testServerUrl);
        call("setDebugLog", "enableLog", true);
        assertTrue(InfocUtils.debugEnabled);
        call("setDebugLog", "enableLog", false);
        assertFalse(InfocUtils.debugEnabled);
        // The priority lands in the static IniParser.defaultPriority. A call without priority is
        // refused.
        assertEquals(true, call("setDefaultServerPriority", "priority", 1));
        assertEquals(1, IniParser.defaultPriority);
        assertEquals("error:Invalid Arg", call("setDefaultServerPriority"));
        // Statics outlive this test, so the priority is left at 2.
        call("setDefaultServerPriority", "priority", 2);
    }

    @Test
    public void publicDataIsCheckedStoredAndUpdated() throws Exception {
        call("init", "kctrl", "infoc/kctrl.dat", "kfmt", "infoc/kfmt.dat");
        call("setTestSvr", "useTestSvr", true);
        Map<String, Object> incomplete = publicData();
        incomplete.remove("channel");
        File json = new File(InfocUtils.cacheDir, "public_data.json");
        json.delete();
        // Without channel the payload is incomplete, so setPublicData answers false, and a forced
        // report made now also answers false.
        assertEquals(false, call("setPublicData", "tableName", "cfwallpaperv2_public", "payload", incomplete));
        assertEquals(false, call("report", "tableName", "cfwallpaperv2_startup", "payload", startup(1), "force", true));
        // The refused payload is still written; its writer must be done before the next one starts.
        waitFor(json, true).delete();
        assertEquals(true, call("setPublicData", "tableName", "cfwallpaperv2_public", "payload", publicData()));
        waitFor(json, true);
        // The file can exist before its writer is done, so the extra 200 ms lets the content land
        // before it is parsed.
        Thread.sleep(200);
        assertEquals("official", new JSONObject(new String(Files.readAllBytes(json.toPath()))).get("channel"));

        Map<String, Object> update = new HashMap<>();
        update.put("channel", "store");
        update.put("unknown", 1);
        // updatePublicData accepts only the public table's name.
        assertEquals(false, call("updatePublicData", "tableName", "cfwallpaperv2_startup", "payload", update));
        assertEquals(true, call("updatePublicData", "tableName", "cfwallpaperv2_public", "payload", update));
        call("report", "tableName", "cfwallpaperv2_startup", "payload", startup(1), "force", true);
        // One report posts two records, the public data followed by the startup record. The public
        // record must already carry the updated channel and not the old one.
        ByteBuffer packet = nextPacket(2);
        assertTrue(holdsString(packet, "store"));
        assertFalse(holdsString(packet, "official"));
        // The file is rewritten on another thread, so this polls until the new channel shows up
        // before reading the file back.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(json.toPath())).contains("store"); i++) {
            Thread.sleep(50);
        }
        // The stored map is the merged one: channel updated, mcc kept, and the unknown key
        // dropped.
        Map<String, Object> stored = app.infoc.CacheNetworkHelper.readPublicData();
        assertEquals("store", stored.get("channel"));
        assertEquals(460, stored.get("mcc"));
        assertFalse(stored.containsKey("unknown"));

        // A writer that cannot take the file's lock leaves the stored data whole.
        update.put("channel", "other");
        // An exclusive lock is held on the file while both writers run on this thread. Afterwards
        // the stored map must equal the one read before.
        try (FileChannel held = FileChannel.open(json.toPath(), StandardOpenOption.WRITE); FileLock lock = held.lock()) {
            new PublicDataWriter(0, publicData()).run();
            new PublicDataWriter(1, update).run();
        }
        assertEquals(stored, app.infoc.CacheNetworkHelper.readPublicData());
    }

    @Test
    public void reportAndBatchArePostedAsPackets() throws Exception {
        call("init", "kctrl", "infoc/kctrl.dat", "kfmt", "infoc/kfmt.dat");
        call("setTestSvr", "useTestSvr", true);
        // batchReport is refused before any public data has been set.
        assertEquals(false, call("batchReport", "tableName", "cfwallpaperv2_startup", "payload", startup(7)));
        call("setPublicData", "tableName", "cfwallpaperv2_public", "payload", publicData());

        assertEquals(true, call("report", "tableName", "cfwallpaperv2_startup", "payload", startup(7), "force", true));
        ByteBuffer packet = nextPacket(2);
        // The first record begins at byte 13 with number 1. The last 8 bytes are the startup
        // record's updatetime 7, preceded by its 2-byte number 2.
        assertEquals(1, packet.getShort(13));
        assertEquals(7L, packet.getLong(packet.limit() - 8));
        assertEquals(2, packet.getShort(packet.limit() - 10));
        // A report for an unknown table is refused.
        assertEquals(false, call("report", "tableName", "no_such_table", "payload", startup(7), "force", true));

        // Committing an empty batch answers false.
        assertEquals(false, call("batchCommit", "force", false));
        assertEquals(true, call("batchReport", "tableName", "cfwallpaperv2_startup", "payload", startup(8)));
        Map<String, Object> unparsable = new HashMap<>();
        unparsable.put("updatetime", "soon");
        // An updatetime that cannot be parsed rejects the record, so it stays out of the batch.
        assertEquals(false, call("batchReport", "tableName", "cfwallpaperv2_startup", "payload", unparsable));
        assertEquals(true, call("batchReport", "tableName", "cfwallpaperv2_startup", "payload", startup(9)));
        assertEquals(false, call("batchReport", "tableName", "no_such_table", "payload", startup(9)));
        assertEquals(true, call("batchCommit", "force", false));
        // Three records: the public one plus startup records 8 and 9. Each startup record is 10
        // bytes, so 9 sits 8 bytes from the end and 8 sits 18 bytes from the end.
        packet = nextPacket(3);
        assertEquals(9L, packet.getLong(packet.limit() - 8));
        assertEquals(8L, packet.getLong(packet.limit() - 18));
        // The commit emptied the batch, so a second commit answers false.
        assertEquals(false, call("batchCommit", "force", false));

        // A batch past its first 2 KB grows and keeps every record.
        for (int i = 0; i < 250; i++) {
            assertEquals(true, call("batchReport", "tableName", "cfwallpaperv2_startup", "payload", startup(i)));
        }
        // 250 startup records of 10 bytes each make 2,500 bytes. The count is 251 with the public
        // record, and the last record carries 249.
        call("batchCommit", "force", false);
        packet = nextPacket(251);
        assertEquals(249L, packet.getLong(packet.limit() - 8));
    }

    @Test
    public void failedPostIsCachedThenResentAndDeleted() throws Exception {
        call("init", "kctrl", "infoc/kctrl.dat", "kfmt", "infoc/kfmt.dat");
        call("setTestSvr", "useTestSvr", true);
        call("setPublicData", "tableName", "cfwallpaperv2_public", "payload", publicData());
        // Marking the active network as Wi-Fi sets the connectivity that flushCacheFiles checks.
        ConnectivityManager manager = (ConnectivityManager) launch.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        File cache = new File(InfocUtils.reportCacheDir);
        // Files left by earlier runs are removed so that exactly one cache file can be expected.
        for (File old : cache.listFiles()) {
            old.delete();
        }

        // With status 400 the post counts as failed, and the packet is written to the cache
        // directory.
        answerCode = 400;
        call("report", "tableName", "cfwallpaperv2_startup", "payload", startup(5), "force", true);
        byte[] failed = packets.poll(10, TimeUnit.SECONDS);
        // Caching happens on another thread, so this waits up to 5 seconds for the file.
        for (int i = 0; i < 100 && cache.list().length == 0; i++) {
            Thread.sleep(50);
        }
        File[] cached = cache.listFiles();
        assertEquals(1, cached.length);
        assertTrue(cached[0].getName(), cached[0].getName().matches("force-\\d+-1-cfwallpaperv2_startup"));
        // The cached file holds exactly the bytes that were posted.
        assertArrayEquals(failed, Files.readAllBytes(cached[0].toPath()));

        answerCode = 200;
        // lastFlushTime 0 makes a flush due. The successful report that follows resends the cached
        // bytes unchanged, and the file is then deleted.
        InfocUtils.lastFlushTime = 0;
        call("report", "tableName", "cfwallpaperv2_startup", "payload", startup(6), "force", true);
        nextPacket(2);
        assertArrayEquals(failed, packets.poll(10, TimeUnit.SECONDS));
        waitFor(cached[0], false);

        // Without a cache directory a flush finds nothing to send.
        InfocControl control = new InfocControl(launch.get(), "infoc/kctrl.dat", "infoc/kfmt.dat");
        // With no cache directory and a null connectivity helper, the flush has nothing to send;
        // the test only checks that it does not throw.
        InfocUtils.reportCacheDir = null;
        InfocUtils.lastFlushTime = 0;
        app.infoc.CacheNetworkHelper.flushCacheFiles(control, null);
    }

    @Test
    public void deviceInfoAndChannelId() {
        // getDeviceExtInfo answers without init. Under Robolectric, mcc comes back as 0.
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) call("getDeviceExtInfo");
        assertEquals(35, info.get("apiLevel"));
        assertEquals("Android", info.get("romName"));
        assertEquals(0, info.get("mcc"));
        assertTrue(info.containsKey("mnc") && info.containsKey("romVersion"));

        // The first call returns official and saves it under local_cn in ks_infoc_plugin_sp.
        assertEquals("official", call("getChannelId"));
        assertEquals("official", launch.get().getSharedPreferences("ks_infoc_plugin_sp", Context.MODE_PRIVATE).getString("local_cn", null));
        // With the in-memory id cleared, a value already saved in the preferences is returned.
        InfocUtils.channelId = null;
        launch.get().getSharedPreferences("ks_infoc_plugin_sp", Context.MODE_PRIVATE).edit().putString("local_cn", "saved").commit();
        assertEquals("saved", call("getChannelId"));
    }

    @Test
    public void startBroadcastReportsStartupWithStoredPublicData() throws Exception {
        call("init", "kctrl", "infoc/kctrl.dat", "kfmt", "infoc/kfmt.dat");
        call("setTestSvr", "useTestSvr", true);
        File json = new File(InfocUtils.cacheDir, "public_data.json");
        json.delete();
        // onReceive with a null intent or with another action does nothing, and the executor
        // object stays the same.
        ExecutorService before = InfocUtils.executor;
        new KsReportReceiver().onReceive(launch.get(), null);
        new KsReportReceiver().onReceive(launch.get(), new Intent("other_action"));
        assertSame(before, InfocUtils.executor);
        // Idling the main looper delivers the broadcast. With no stored public data, nothing is
        // posted within 500 ms.
        launch.get().sendBroadcast(new Intent("cm_wallpaper_live_service_active"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(packets.poll(500, TimeUnit.MILLISECONDS));

        call("setPublicData", "tableName", "cfwallpaperv2_public", "payload", publicData());
        waitFor(json, true);
        Thread.sleep(200);
        // Seconds are taken before the broadcast, so the reported updatetime can be no smaller.
        long now = System.currentTimeMillis() / 1000;
        launch.get().sendBroadcast(new Intent("cm_wallpaper_live_service_active"));
        shadowOf(Looper.getMainLooper()).idle();
        // The startup report also carries the stored public data as its first record.
        ByteBuffer packet = nextPacket(2);
        assertEquals(2, packet.getShort(packet.limit() - 10));
        assertTrue(packet.getLong(packet.limit() - 8) >= now);
    }
}
