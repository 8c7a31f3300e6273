package app.infoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.RectF;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okio.ByteString;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CacheNetworkHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ByteString[] labels(String... parts) {
        ByteString[] labels = new ByteString[parts.length];
        for (int i = 0; i < parts.length; i++) {
            labels[i] = ByteString.encodeUtf8(parts[i]);
        }
        return labels;
    }

    @Test
    public void binarySearchFindsARuleLine() {
        ByteString rules = ByteString.encodeUtf8("ab.cd\nco.uk\ncom\nnet\nx.y.z\n");
        assertEquals("co.uk", CacheNetworkHelper.binarySearch(rules, labels("co", "uk"), 0));
        assertEquals("x.y.z", CacheNetworkHelper.binarySearch(rules, labels("w", "x", "y", "z"), 1));
        assertEquals("com", CacheNetworkHelper.binarySearch(rules, labels("com"), 0));
        assertNull(CacheNetworkHelper.binarySearch(rules, labels("co", "ul"), 0));
        assertNull(CacheNetworkHelper.binarySearch(rules, labels("org"), 0));
    }

    @Test
    public void alpnNamesLeaveOutHttp10AndArePrefixedWithTheirLength() throws Exception {
        List<Protocol> protocols = Arrays.asList(Protocol.HTTP_1_0, Protocol.HTTP_2, Protocol.HTTP_1_1);
        assertEquals(Arrays.asList("h2", "http/1.1"), CacheNetworkHelper.alpnProtocolNames(protocols));
        assertArrayEquals("\u0002h2\u0008http/1.1".getBytes("US-ASCII"), CacheNetworkHelper.concatLengthPrefixed(protocols));
    }

    @Test
    public void closeQuietlySwallowsOnlyIOException() {
        CacheNetworkHelper.closeQuietly(null);
        CacheNetworkHelper.closeQuietly(() -> {
            throw new IOException("ignored");
        });
        try {
            CacheNetworkHelper.closeQuietly(() -> {
                throw new IllegalStateException("kept");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void nativeLibrariesAreFoundInTheApks() throws Exception {
        File apk = folder.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"lib/arm64-v8a/libcore.so", "lib/x86_64/libcore.so", "lib/x86_64/libother.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().sourceDir = apk.getPath();
        app.getApplicationInfo().splitSourceDirs = new String[] {folder.newFile("missing.apk").getPath()};
        assertArrayEquals(new String[] {apk.getPath(), app.getApplicationInfo().splitSourceDirs[0]}, CacheNetworkHelper.getApkPaths(app));
        assertEquals(new HashSet<>(Arrays.asList("arm64-v8a", "x86_64")),
                new HashSet<>(Arrays.asList(CacheNetworkHelper.findNativeLibNames(app, "libcore.so"))));

        List<String> logged = new ArrayList<>();
        support.ZipEntryHolder holder = CacheNetworkHelper.findNativeLibrary(app, new String[] {"mips", "x86_64"}, "libother.so",
                (format, args) -> logged.add(String.format(format, args)));
        assertEquals("lib/x86_64/libother.so", holder.zipEntry.getName());
        assertEquals("Looking for lib/mips/libother.so in APK " + apk.getPath() + "...", logged.get(0));
        holder.zipFile.close();
        assertNull(CacheNetworkHelper.findNativeLibrary(app, new String[] {"mips"}, "libcore.so", (format, args) -> { }));
    }

    @Test
    public void linePathRunsFromStartToEnd() {
        RectF bounds = new RectF();
        CacheNetworkHelper.linePath(1f, 2f, 4f, 6f).computeBounds(bounds, true);
        assertEquals(new RectF(1f, 2f, 4f, 6f), bounds);
    }

    @Test
    public void socketFactoryMatchesOnlyPlayServicesConscrypt() throws Exception {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        CacheNetworkHelper factory = new CacheNetworkHelper();
        assertFalse(factory.matchesSocket(socket));
        // The sandbox's Conscrypt socket descends from OpenSSLSocketImpl, which the adapter is made for.
        assertTrue(factory.create(socket).matchesSocket(socket));
    }

    @Test
    public void diagnosticsAreLoggedExceptForVariant5() {
        CacheNetworkHelper quiet = new CacheNetworkHelper(5);
        quiet.onDiagnostic();
        quiet.onResult(1, null);
        assertEquals(0, ShadowLog.getLogsForTag("ProfileInstaller").size());
        CacheNetworkHelper helper = new CacheNetworkHelper(6);
        helper.onDiagnostic();
        helper.onResult(1, null);
        IOException cause = new IOException("disk");
        helper.onResult(7, cause);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(0).msg);
        assertEquals("RESULT_INSTALL_SUCCESS", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("RESULT_IO_EXCEPTION", logs.get(2).msg);
        assertEquals(cause, logs.get(2).throwable);
    }

    @Test
    public void summaryOfAnUnsetPreferenceIsNotSet() {
        Application app = RuntimeEnvironment.getApplication();
        EditTextPreference text = new EditTextPreference(app);
        ListPreference list = new ListPreference(app);
        assertEquals("Not set", new CacheNetworkHelper(3).getSummary(text));
        assertEquals("Not set", new CacheNetworkHelper(4).getSummary(list));
        text.setText("typed");
        list.setEntries(new CharSequence[] {"First", "Second"});
        list.setEntryValues(new CharSequence[] {"1", "2"});
        list.setValue("2");
        assertEquals("typed", new CacheNetworkHelper(3).getSummary(text));
        assertEquals("Second", new CacheNetworkHelper(4).getSummary(list));
    }
}
