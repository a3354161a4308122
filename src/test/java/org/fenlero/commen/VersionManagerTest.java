/*
 * Drives VersionManager's update flow against a local HttpServer: the offer notice, a download
 * into the external download folder with a moving progress bar, cancelling mid-transfer, and an
 * install intent started only when the archive's signatures match the installed package. Tests
 * click dialog buttons, drain the main looper, and join the download thread before checking
 * results.
 */
package org.fenlero.commen;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.cocos2dx.xjsgUC.uc.R;
import org.cocos2dx.xjsgUC.uc.xjsgUC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private final byte[] body = new byte[64 * 1024];
    private final CountDownLatch sending = new CountDownLatch(1);
    private HttpServer server;
    private xjsgUC activity;

    @Before
    public void launch() {
        // Seed 1 fills the body with the same bytes every run, so the saved file can be compared
        // byte for byte.
        new Random(1).nextBytes(body);
        // The APK is saved under the external storage directory, so storage is reported as mounted
        // before each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(xjsgUC.class).setup().get();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    // serves body on 127.0.0.1 in 1 KB pieces, pausing between them
    private String serve(long pauseMillis) throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The full 65536-byte length is declared up front, so the client knows the total size
            // before any piece arrives.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, 1024);
                    out.flush();
                    // Opens the latch after the first piece so the cancel test knows the transfer
                    // is under way; later countdowns do nothing.
                    sending.countDown();
                    // With 50 ms pauses the whole body takes about 64 × 50 = 3200 ms, leaving time
                    // to cancel midway; 0 sends without waiting.
                    LockSupport.parkNanos(pauseMillis * 1000000L);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog press(int button) {
        // Returns the latest dialog after the click, which is a new one if the click opened it, as
        // 更新 opens the download dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // offers the url and presses 更新; returns the download dialog
    private AlertDialog update(String url) {
        VersionManager.VersionUpdate("1.0", "1.1", url);
        idle();
        return press(BUTTON_POSITIVE);
    }

    private static void finishDownload() throws InterruptedException {
        // Joining every live download thread waits until the transfer finishes or stops; idle then
        // runs whatever it posted back to the main thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("downloadApkThread")) t.join();
        }
        idle();
    }

    private static File apk() {
        return new File(Environment.getExternalStorageDirectory() + "/download", "席卷三国.apk");
    }

    private void reportSignatures(String installed, String archive) {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature(installed)};
        PackageInfo archived = new PackageInfo();
        archived.signatures = new Signature[] {new Signature(archive)};
        shadowOf(pm).setPackageArchiveInfo(apk().getPath(), archived);
    }

    @Test
    public void offerShowsTheNoticeOnTheMainThreadAndLaterDownloadsNothing() throws Exception {
        VersionManager.VersionUpdate("1.0", "1.1", "");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String url = serve(0);
        // Calling from another thread and seeing the dialog only after idle shows the offer is
        // posted to the main thread.
        Thread game = new Thread(() -> VersionManager.VersionUpdate("1.0", "1.1", url));
        game.start();
        game.join();
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("版本更新", shadowOf(notice).getTitle());
        assertEquals("更新", notice.getButton(BUTTON_POSITIVE).getText());

        assertSame(notice, press(BUTTON_NEGATIVE));
        assertFalse(notice.isShowing());
        assertFalse(apk().exists());
    }

    @Test
    public void updateSavesTheFileWholeAndMovesTheBar() throws Exception {
        reportSignatures("a1", "a1");
        AlertDialog download = update(serve(0));
        ProgressBar bar = download.findViewById(R.id.progressBar1);

        finishDownload();
        assertTrue(bar.getProgress() > 0);
        assertFalse(download.isShowing());
        assertArrayEquals(body, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void cancelStopsTheTransferAndInstallsNothing() throws Exception {
        reportSignatures("a1", "a1");
        update(serve(50));
        // Cancels only once the first piece has been sent, waiting up to 10 seconds, so the press
        // lands mid-transfer.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        press(BUTTON_NEGATIVE);

        finishDownload();
        // A file shorter than 65536 bytes shows the transfer stopped early, and no started
        // activity shows nothing was installed.
        assertTrue(apk().length() < body.length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installOffersTheFileOnlyWhenSignaturesMatch() throws Exception {
        String url = serve(0);
        // Installed signature a1 against archive b2 must leave no file and start nothing; the same
        // URL then succeeds once both report a1.
        reportSignatures("a1", "b2");
        update(url);
        finishDownload();
        assertFalse(apk().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        reportSignatures("a1", "a1");
        update(url);
        finishDownload();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk().getPath(), install.getData().getPath());
    }
}
