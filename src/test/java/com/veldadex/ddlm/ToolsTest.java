/*
 * Robolectric tests of Tools. Before each test, setUp builds MainActivity and passes it to
 * Tools.initUtils. The tests cover the version read from the manifest, the update prompt (storage
 * permission first, then only for a higher version code), permission callbacks, the
 * permission-screen intent, and a real download through Tools.Up from a local raw-socket HTTP
 * server.
 */
package com.veldadex.ddlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tools.permission and Tools.GetQX are called here without a context, so each test first
        // hands the new activity to Tools.
        Tools.initUtils(activity);
    }

    @Test
    public void versionComesFromTheManifest() {
        assertEquals("1.0", Tools.getVersionName());
        assertEquals(1, Tools.getVersionCode());
    }

    @Test
    public void checkAndUpdateAsksForStorageFirst() {
        // WRITE_EXTERNAL_STORAGE has not been granted, so the call only requests it, with request
        // code 1, and shows no dialog.
        Tools.checkAndUpdate(activity, "http://localhost/a.apk", 2, "2.0", "fixes", false);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkAndUpdateShowsDialogOnlyForNewerCode() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The manifest's versionCode is 1, so code 1 shows nothing. Code 2 is higher and brings up
        // a non-cancelable dialog whose title contains "2.0" and whose message is "fixes".
        Tools.checkAndUpdate(activity, "http://localhost/a.apk", 1, "1.0", "same", true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Tools.checkAndUpdate(activity, "http://localhost/a.apk", 2, "2.0", "fixes", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getTitle().toString().contains("2.0"));
        assertEquals("fixes", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handling is posted, so the main looper is idled before the ACTION_VIEW
        // intent for the APK URL can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/a.apk", browser.getDataString());
    }

    @Test
    public void permissionReportsGrantedAndDenied() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final List<String> results = new ArrayList<>();
        Tools.CallBack callBack = new Tools.CallBack() {
            @Override
            public void success() {
                results.add("success");
            }

            @Override
            public void failure() {
                results.add("failure");
            }
        };
        // CAMERA was granted and READ_CONTACTS was not. The callbacks therefore arrive as success,
        // then failure, in call order.
        Tools.permission(new String[]{Manifest.permission.CAMERA}, callBack);
        Tools.permission(new String[]{Manifest.permission.READ_CONTACTS}, callBack);
        assertEquals("[success, failure]", results.toString());
    }

    @Test
    public void getQxStartsThePermissionScreen() {
        Tools.GetQX();
        Intent screen = shadowOf(app).getNextStartedActivity();
        // Only the package prefix is checked, which shows that the screen belongs to the
        // com.blankj.utilcode library.
        assertTrue(screen.getComponent().getClassName().startsWith("com.blankj.utilcode"));
    }

    @Test
    public void upDownloadsTheFileToTheReturnedPath() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Makes StatFs on the Downloads folder report 100000 total, free and available blocks
        // instead of none.
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        final byte[] data = new byte[300000];
        // The fixed seed 7 makes the 300000 bytes the same on every run.
        new Random(7).nextBytes(data);
        // A raw server: Aria needs exactly "Content-Length", and Range answered with "Content-Range".
        final ServerSocket server = new ServerSocket(0);
        Thread serving = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line = in.readLine();
                    // A HEAD request gets the same headers but no body.
                    boolean head = line.startsWith("HEAD");
                    int from = 0;
                    int to = data.length - 1;
                    boolean range = false;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // Worked example: "Range: bytes=100-" gives from 100 and to 299999.
                        // "bytes=100-199" gives to 199, which is capped at data.length - 1.
                        Matcher m = Pattern.compile("(?i)range: *bytes=(\\d+)-(\\d*)").matcher(line);
                        if (m.matches()) {
                            range = true;
                            from = Integer.parseInt(m.group(1));
                            to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
                        }
                    }
                    OutputStream out = socket.getOutputStream();
                    // A ranged request gets 206 with "Content-Range: bytes from-to/300000"; any
                    // other request gets 200. Content-Length is to - from + 1, so 100-199 gives
                    // 100.
                    out.write(((range ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to
                            + "/" + data.length : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + (to - from + 1)
                            + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                    if (!head) {
                        out.write(data, from, to - from + 1);
                    }
                } catch (IOException e) {
                    // the next connection, or the end of the test
                }
            }
        });
        // As a daemon, the serving thread cannot keep the JVM alive if the test ends with it still
        // waiting in accept.
        serving.setDaemon(true);
        serving.start();
        try {
            String path = Tools.Up(app, "http://localhost:" + server.getLocalPort() + "/files/update.bin");
            // The path returns before the download finishes, and it is Downloads/update.bin, taken
            // from the URL's last segment.
            assertEquals(new File(folder, "update.bin").getPath(), path);
            File file = new File(path);
            // Polls up to 200 times with a 50 ms sleep, about 10 seconds, idling the main looper
            // each time. It stops once the file has the full length and the same bytes.
            for (int i = 0; i < 200 && !(file.length() == data.length && Arrays.equals(data, Files.readAllBytes(file.toPath()))); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        } finally {
            // Closing the socket makes accept throw. That exception is caught, and the isClosed
            // check then ends the serving loop.
            server.close();
        }
    }
}
