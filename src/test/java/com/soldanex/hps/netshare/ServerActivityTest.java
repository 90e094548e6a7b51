package com.soldanex.hps.netshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.soldanex.hps.filepicker.common.MediaFile;
import com.soldanex.hps.netshare.util.CommonMethods;
import com.soldanex.hps.netshare.util.PermissionsUtil;
import com.soldanex.hps.netshare.util.Server;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerActivity activity;

    @Before
    public void setUp() {
        // Server keeps its instance in a static field, so a server from an earlier test would
        // otherwise be reused.
        ReflectionHelpers.setStaticField(Server.class, "server", null);
        Server.files.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(ServerActivity.class, launch).setup().get();
    }

    @After
    public void tearDown() {
        Server.getServer(null).stop();
    }

    @Test
    public void opensAsLauncherWithEmptyScreenAndAsksForPermissions() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(ServerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(View.VISIBLE, view(R.id.asr_btn_choose).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.asr_btn_start).getVisibility());
        assertTrue(view(R.id.asr_tb_switch).isEnabled());
        assertEquals("", text(R.id.asr_tv_status));
        assertEquals(View.GONE, view(R.id.asr_iv_qr).getVisibility());
        // Setup alone triggers the permission request, before any button is pressed.
        assertEquals(PermissionsUtil.PERMISSION_ALL, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void longPressOnChooseReviewsTheSelection() throws Exception {
        view(R.id.asr_btn_choose).performLongClick();
        assertEquals("No files chosen", ShadowToast.getTextOfLatestToast());

        MediaFile kept = share("kept.txt", "one");
        MediaFile dropped = share("dropped.txt", "two");
        // Cleared so the null check below sees only what the long press might start.
        shadowOf(activity).clearNextStartedActivities();
        // A real touch sequence, because performLongClick sends no ACTION_UP and so cannot show
        // the click that follows being suppressed.
        longPress(view(R.id.asr_btn_choose));
        // The long press is consumed, so the picker does not open over the dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is dropped.txt; clicking it turns the file inactive.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertFalse(dropped.isActive());

        start();
        String page = get("/");
        assertTrue(page.contains("kept.txt"));
        assertFalse(page.contains("dropped.txt"));
        // An inactive file's link gives the page, not the file.
        assertTrue(get("/" + dropped.getHash()).contains("<html"));
        // An active file's hash path returns the raw file body.
        assertEquals("one", get("/" + kept.getHash()));
    }

    @Test
    public void startSharesInDefaultMode() {
        start();
        assertTrue(text(R.id.asr_tv_status).matches("(?s).*http://[0-9.]+:8080.*"));
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.asr_iv_qr)).getDrawable()).getBitmap());
        // While sharing, Start is hidden, the QR code is shown and the mode switch is locked.
        assertEquals(View.GONE, view(R.id.asr_btn_start).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.asr_iv_qr).getVisibility());
        assertFalse(view(R.id.asr_tb_switch).isEnabled());
    }

    @Test
    public void pageListsActiveFilesEncoded() throws Exception {
        MediaFile file = share("<b>&.txt", "12345");
        start();
        String page = get("/");
        assertTrue(page.contains("Net Share</span> shared <span class='text-info'>1</span> items"));
        assertTrue(page.contains("&lt;b&gt;&amp;.txt"));
        // Five bytes of "12345" give "5 B".
        assertTrue(page.contains(">5 B<"));
        // The link is the MD5 hex of the file path, computed here on its own by md5.
        assertTrue(page.contains("href='" + md5(file.getPath()) + "'"));
    }

    @Test
    public void downloadsFileWithQuotedName() throws Exception {
        MediaFile file = share("say \"hi\" \\ bye.txt", "file body");
        start();
        HttpURLConnection connection = open("/" + file.getHash());
        assertEquals("file body", new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
        // Quotes and backslashes are backslash-escaped inside the quoted filename: say "hi" \
        // bye.txt becomes filename="say \"hi\" \\ bye.txt".
        assertEquals("attachment; filename=\"say \\\"hi\\\" \\\\ bye.txt\"", connection.getHeaderField("Content-Disposition"));
        assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    public void servesBundledWebFiles() throws Exception {
        start();
        // Each row pairs a served URL path with its asset file; the JS files are read from
        // web/css.
        String[][] assets = {{"/css/bootstrap.css", "web/css/bootstrap.css"}, {"/css/main.css", "web/css/main.css"},
                {"/js/jquery.js", "web/css/jquery.js"}, {"/js/bootstrap.js", "web/css/bootstrap.js"},
                {"/images/dummy.png", "web/images/dummy.png"}};
        for (String[] asset : assets) {
            byte[] expected = read(activity.getAssets().open(asset[1]));
            // Guards against an empty asset, which would make the byte comparison pass without
            // testing anything.
            assertTrue(asset[0], expected.length > 0);
            assertArrayEquals(asset[0], expected, read(open(asset[0]).getInputStream()));
        }
    }

    @Test
    public void advancedModeSharesHotspotCredentials() throws Exception {
        // Switches to advanced mode before starting.
        view(R.id.asr_tb_switch).performClick();
        start();
        assertEquals("Use NetShare receiver to scan the QR code", text(R.id.asr_tv_status));
        JSONObject json = new JSONObject(decodeQr());
        assertFalse(json.getString("ssid").isEmpty());
        // WPA2 passphrases must be at least eight characters.
        assertTrue(json.getString("pwd").length() >= 8);
        assertTrue(json.getString("url").matches("http://[0-9.]+:8080"));

        // API 26 is the first level with the local-only hotspot.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally to keep later tests on the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            // A QR click asks whether to stop; yes stops the share so it can start again on the
            // API 26 path.
            view(R.id.asr_iv_qr).performClick();
            yes((AlertDialog) ShadowDialog.getLatestDialog());
            start();
            assertEquals("Use NetShare receiver to scan the QR code", text(R.id.asr_tv_status));
            assertTrue(new JSONObject(decodeQr()).getString("ssid").startsWith("AndroidShare_"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void advancedModeBelowApi26UsesOwnHotspot() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            view(R.id.asr_tb_switch).performClick();
            AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
            // With WRITE_SETTINGS denied through app ops, Start opens the system settings screen
            // and leaves the mode switch usable.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
            start();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            assertTrue(view(R.id.asr_tb_switch).isEnabled());

            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // With the permission allowed, the hotspot still does not come up in this test, so a
            // toast suggests default mode and Start stays visible.
            start();
            assertEquals("Please try in DEFAULT Mode", ShadowToast.getTextOfLatestToast());
            assertTrue(view(R.id.asr_tb_switch).isEnabled());
            assertEquals(View.VISIBLE, view(R.id.asr_btn_start).getVisibility());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void stopAsksThenStopsServerAndResetsScreen() throws Exception {
        start();
        view(R.id.asr_iv_qr).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to stop?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        yes(dialog);
        try {
            get("/");
            fail("server still answers");
        } catch (ConnectException expected) {
        }
        assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.asr_tv_status));
        assertEquals(View.VISIBLE, view(R.id.asr_btn_start).getVisibility());
        assertEquals(View.GONE, view(R.id.asr_iv_qr).getVisibility());
        assertTrue(view(R.id.asr_tb_switch).isEnabled());
        // Stopping through the QR dialog keeps the screen open; only Back followed by yes finishes
        // it.
        assertFalse(activity.isFinishing());

        start();
        activity.onBackPressed();
        yes((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileIdleCloses() {
        // With no share running, Back finishes at once and asks nothing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void byteCountSwitchesUnitJustBelow1024() {
        // The unit moves up once one decimal would round to 1024: 1048524 / 1024 = 1023.949 prints
        // "1023.9 KB", but 1048525 / 1024 = 1023.950 would print 1024.0, so it shows as 1048525 /
        // 1048576 ≈ 1.0 MB.
        assertEquals("1023 B", CommonMethods.humanReadableByteCountBin(1023));
        assertEquals("1.0 KB", CommonMethods.humanReadableByteCountBin(1024));
        assertEquals("1023.9 KB", CommonMethods.humanReadableByteCountBin(1048524));
        assertEquals("1.0 MB", CommonMethods.humanReadableByteCountBin(1048525));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void start() {
        view(R.id.asr_btn_start).performClick();
        // Idling runs the work that Start posts to the main looper before the assertions read the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding past the long-press timeout fires the long press before ACTION_UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the button's callback and the dialog dismissal finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaFile share(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        MediaFile mediaFile = new MediaFile(file);
        Server.files.add(mediaFile);
        return mediaFile;
    }

    private String decodeQr() throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view(R.id.asr_iv_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the ARGB pixels out of the bitmap for zxing's luminance source.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it;
        // it throws if no code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
    }

    private static String get(String path) throws IOException {
        return new String(read(open(path).getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
