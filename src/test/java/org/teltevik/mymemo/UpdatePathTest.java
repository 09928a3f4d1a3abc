/*
 * Tests the update path end to end against a local HTTP server, started for each test on a free
 * port over a temporary folder. They cover the version check, the download through ApkDownload,
 * and the hand-off to the installer through ApkProvider. serve writes a file into the served
 * folder and returns its URL. await pumps the main looper until a condition holds, since the
 * network work finishes off the main thread and reports back through it.
 */
package org.teltevik.mymemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import memosite.MemoSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePathTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File site;
    private HttpServer server;

    @Before
    public void startSite() throws Exception {
        site = tmp.newFolder("site");
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = MemoSite.start(site, 0);
    }

    @After
    public void stopSite() {
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String serve(String name, byte[] content) throws Exception {
        Files.write(new File(site, name).toPath(), content);
        return url(name);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms give about ten seconds before the final assert fails. Idling the
        // main looper runs posted callbacks such as onPostExecute.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void versionCheckSaysYOnlyForAHigherNumber() throws Exception {
        // Only myAppVersion + 1 gives "Y". The same number padded with a space and a newline, a
        // non-number, and a 404 for a missing file all give "".
        Common.versionChkUrl = serve("higher", String.valueOf(Common.myAppVersion + 1).getBytes());
        // doInBackground is called directly on the test thread, so no executor or looper is
        // involved.
        assertEquals("Y", new VersionCheck().doInBackground());
        Common.versionChkUrl = serve("same", (" " + Common.myAppVersion + "\n").getBytes());
        assertEquals("", new VersionCheck().doInBackground());
        Common.versionChkUrl = serve("word", "new".getBytes());
        assertEquals("", new VersionCheck().doInBackground());
        Common.versionChkUrl = url("missing");
        assertEquals("", new VersionCheck().doInBackground());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToInstaller() throws Exception {
        byte[] apk = new byte[10000];
        // Each byte holds i mod 256, so a shifted or truncated copy fails the array comparison.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        Common.versionChkUrl = serve("mymemo_appversion.jsp", String.valueOf(Common.myAppVersion + 1).getBytes());
        Common.apkUrl = serve("MyMemo.apk", apk);

        MainWebviewActivity main = MainWebviewActivityTest.launch(null);
        // The version check runs off the main thread, so the test waits until its onPostExecute
        // has requested ApkDownload.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ApkDownload.class.getName(), request.getComponent().getClassName());
        // "MyMemo" here is the app_name string resource.
        assertEquals("MyMemo", request.getStringExtra("app_title"));
        assertEquals("MyMemo.apk", request.getStringExtra("fileName"));
        assertEquals(Common.apkUrl, request.getStringExtra("urlPath"));

        // The captured request is started by hand, because Robolectric records activity starts
        // without running them.
        ApkDownload download = Robolectric.buildActivity(ApkDownload.class, request).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // ApkDownload finishes itself once the download ends.
        await(download::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        // The file is saved under downloadDir with the "fileName" extra as its name.
        File saved = new File(request.getStringExtra("downloadDir"), "MyMemo.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // receiveResult passes the download's result intent to onActivityResult, which starts the
        // install intent.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(download).getResultIntent());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the Uri through the content resolver checks that ApkProvider serves the same
        // bytes that were downloaded.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    /**
     * Builds the same extras the main screen sends, with a fresh download folder under tmp.
     */
    private ApkDownload download(String urlPath) throws Exception {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ApkDownload.class)
                .putExtra("app_title", "MyMemo")
                .putExtra("fileName", "MyMemo.apk")
                .putExtra("urlPath", urlPath)
                .putExtra("downloadDir", tmp.newFolder("download").getPath());
        return Robolectric.buildActivity(ApkDownload.class, request).setup().get();
    }

    @Test
    public void downloadWithoutContentLengthEnds() throws Exception {
        byte[] apk = "apk without a length".getBytes();
        // This more specific context wins over the site's "/" handler for this path only.
        server.createContext("/unsized.apk", exchange -> {
            // A length of 0 makes HttpServer use chunked encoding, so the response carries no
            // Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        ApkDownload download = download(url("unsized.apk"));
        await(download::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        // "download" is the folder that the download helper created under tmp.
        assertArrayEquals(apk, Files.readAllBytes(new File(tmp.getRoot(), "download/MyMemo.apk").toPath()));
    }

    @Test
    public void failedDownloadGivesNoOk() throws Exception {
        // The site answers 404 for a file it does not have.
        ApkDownload download = download(url("missing.apk"));
        // The wait is on the progress dialog closing, not on the activity finishing.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Any code other than RESULT_OK passes, including the RESULT_CANCELED an activity has when
        // it never calls setResult.
        assertNotEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
    }
}
