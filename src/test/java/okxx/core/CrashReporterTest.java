/*
 * Tests CrashReporter.handleCrash against a stub game server at the manifest's server address. One
 * crash must yield exactly one /crash report whose crash_info text names the package, version,
 * game and sub-package ids, the logged-in user, the device model, OS version and manufacturer, and
 * holds the exception traces. A second test checks that a clipboard toast appears only for a
 * message that mentions ClipboardService without either of the other two markers.
 */
package okxx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import okxx.model.UserInfo;
import okxx.stub.GameServer;
import okxx.util.AccountManager;
import okxx.util.GameInfo;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test, stopped in stopServer, so each test sees only its own requests.
        server = new GameServer(GameInfo.getServerUrl(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void handleCrashSendsOneReportWithDeviceUserAndTraces() throws Exception {
        // A logged-in user is set first, so the report must carry its id and name.
        AccountManager.getInstance().setUserInfo(new UserInfo("10001", "alice", true));
        CrashReporter.handleCrash(new RuntimeException("boom", new IllegalStateException("root cause")));
        // The report is sent asynchronously, so the test polls up to 100 times 50 ms, about 5 s,
        // before checking.
        for (int i = 0; i < 100 && server.received("/crash").isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<Map<String, String>> reports = server.received("/crash");
        // Exactly one report proves that a crash with a cause is not reported twice.
        assertEquals(1, reports.size());
        String report = reports.get(0).get("crash_info");
        for (String part : new String[]{"包名 = com.okcn.okgame", "版本名 = 1.0", "版本号 = 1", "游戏ID = 1001",
                "子包ID = 1", "用户ID = 10001", "账号名 = alice", "手机型号 = " + Build.MODEL,
                "手机系统版本 = " + Build.VERSION.RELEASE, "MANUFACTURER = " + Build.MANUFACTURER,
                "java.lang.RuntimeException: boom"}) {
            assertTrue(part, report.contains(part));
        }
        // once inside e's trace as its cause, once as the cause's own trace
        assertEquals(3, report.split("IllegalStateException: root cause").length);
    }

    @Test
    public void clipboardToastOnlyWithoutTheOtherMarkers() {
        CrashReporter.handleCrash(new RuntimeException("plain"));
        CrashReporter.handleCrash(new RuntimeException("ClipboardService com.swift.sandhook"));
        CrashReporter.handleCrash(new RuntimeException("ClipboardService Service.startForeground()"));
        // None of the first three messages produce a toast, so the latest toast text is still
        // null.
        assertNull(ShadowToast.getTextOfLatestToast());
        CrashReporter.handleCrash(new RuntimeException("ClipboardService"));
        assertEquals("未能访问到剪切板服务", ShadowToast.getTextOfLatestToast());
    }
}
