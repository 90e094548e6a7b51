/*
 * Robolectric tests that serve a generated file from the local Server and fetch it back through
 * DownloadService, checking the saved bytes, the progress reports and the handling of a
 * parent-directory file name and of a stopped server, plus a check of SharedPreferencesHandler.
 * Each download goes through the download helper, which blocks until the service stops itself.
 */
package com.soldanex.hps.netshare.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.soldanex.hps.filepicker.common.MediaFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops the server after each test so the next test can start one on the same port.
        Server.getServer(null).stop();
    }

    @Test
    public void downloadsSharedFileIntoAppFolder() throws Exception {
        // Clears the static server field and the shared file list so state from an earlier test
        // cannot carry over.
        ReflectionHelpers.setStaticField(Server.class, "server", null);
        Server.files.clear();
        File source = new File(context.getCacheDir(), "photo.jpg");
        // A 5000-byte pattern where each byte is its index cast to byte, so values wrap every 256:
        // index 256 holds 0 and index 300 holds 44.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        Files.write(source.toPath(), bytes);
        MediaFile shared = new MediaFile(source);
        Server.files.add(shared);
        Server.getServer(context.getAssets()).start();

        // The path segment is the shared file's hash, and the file name decides where the copy
        // lands under the NetShare folder.
        List<Integer> progress = download("http://127.0.0.1:8080/" + shared.getHash(), "photo.jpg");
        File target = new File(Environment.getExternalStorageDirectory(), "NetShare/photo.jpg");
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // More than two reports shows progress arrives in steps rather than only at the start and
        // end.
        assertTrue(progress.size() > 2);
        assertEquals(100, (int) progress.get(progress.size() - 1));

        // The name "../x" would resolve from NetShare up to the storage root, so no file named x
        // may appear there.
        download("http://127.0.0.1:8080/" + shared.getHash(), "../x");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x").exists());

        // A failed download does not end at 100.
        Server.getServer(null).stop();
        assertFalse(download("http://127.0.0.1:8080/" + shared.getHash(), "late.jpg").contains(100));
    }

    @Test
    public void keepsSettings() {
        SharedPreferencesHandler.setStringValues(context, SharedPreferencesHandler.PreferenceType.STRING, "lang", "de");
        // The BOOL type stores a real boolean, which the default preferences return through
        // getBoolean.
        SharedPreferencesHandler.setStringValues(context, SharedPreferencesHandler.PreferenceType.BOOL, "dark", true);
        assertEquals("de", SharedPreferencesHandler.getStringValues(context, "lang"));
        assertNull(SharedPreferencesHandler.getStringValues(context, "missing"));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark", false));
    }

    /**
     * Sends the intent through Robolectric's service controller and waits until the IntentService
     * stops itself, which it does after onHandleIntent has closed the file.
     */
    private List<Integer> download(String url, String filename) throws InterruptedException {
        // With a null handler, the ResultReceiver runs onReceiveResult on the service's worker
        // thread while the test thread reads the list, hence a thread-safe list.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                progress.add(resultData.getInt(Constants.PROGRESS));
            }
        };
        Intent intent = new Intent(context, DownloadService.class)
                .putExtra(Constants.DOWNLOAD_URL, url)
                .putExtra(Constants.USER_AGENT, "test")
                .putExtra(Constants.FILE_NAME, filename)
                .putExtra(Constants.MIME_TYPE, "image/jpeg")
                .putExtra(Constants.RECEIVER, receiver);
        // startCommand hands the intent to the IntentService, which handles it on its own worker
        // thread.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // Polls every 20 ms for up to 20 seconds, then fails the test if the service has not
        // stopped.
        long deadline = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertTrue(shadowOf(service).isStoppedBySelf());
        return progress;
    }
}
