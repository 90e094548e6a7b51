/*
 * Robolectric tests that drive the picker through its real views against files written under
 * external storage. They cover which tabs the extras enable, how the image, audio, video and app
 * tabs group, sort and filter files, the thumbnail's view intent, handing a selection back to
 * ServerActivity through Server.files, and a MediaFile parcel round trip. The helpers at the
 * bottom wait for a tab's background scan, find rows by their shown title, and read the adapter's
 * groups back as relative paths. Server.files and Helper's selection are static, so setUp resets
 * the former before each test.
 */
package com.soldanex.hps.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.soldanex.hps.filepicker.common.Constant;
import com.soldanex.hps.filepicker.common.GroupItem;
import com.soldanex.hps.filepicker.common.MediaFile;
import com.soldanex.hps.filepicker.media.MediaFragment;
import com.soldanex.hps.filepicker.utils.Helper;
import com.soldanex.hps.netshare.ServerActivity;
import com.soldanex.hps.netshare.util.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    /**
     * External storage root; every fixture path and every path reported by listed is relative to
     * it.
     */
    private File root;

    @Before
    public void setUp() throws IOException {
        // Server.files is static, so a previous test's handed-back files would otherwise still be
        // there.
        Server.files.clear();
        root = Environment.getExternalStorageDirectory();
        // Each file gets four bytes. The set mixes matching names with an upper-case extension, a
        // .txt in the music folder, folders named Android, and hidden names, so the filtering
        // tests have something to reject.
        for (String path : new String[]{"DCIM/Camera/b.jpg", "DCIM/Camera/A.png", "Backup/Camera/c.jpeg", "Pictures/UP.JPG",
                "Music/song.mp3", "Music/notes.txt", "Movies/clip.mp4", "Download/app.apk",
                "Android/data/x.jpg", "Pictures/Android/y.png", ".thumbs/t.jpg", "Pictures/.h.png"})
            touch(path);
    }

    @Test
    public void choosesFilesFromTwoTabsAndHandsThemBack() throws IOException {
        // The picker is opened from the server's Choose button, so it gets the exact intent the
        // server builds; seeding b.jpg makes it arrive already selected.
        ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        MediaFile old = new MediaFile(new File(root, "DCIM/Camera/b.jpg"));
        Server.files.add(old);

        FilePickerActivity picker = pick(server);
        ExpandableListView images = list(picker);
        // Clicking the group header expands it; the looper must idle before the child rows exist
        // to be found.
        row(images, "Camera (2)").performClick();
        idle();
        // The checkbox is ticked because b.jpg came in through the intent's starting selection.
        assertTrue(((CheckBox) row(images, "b.jpg").findViewById(R.id.lim_cb_select)).isChecked());
        // A plain row click selects, as the final count of three shows; the audio file below is
        // selected through its checkbox instead, so both paths are covered.
        row(images, "A.png").performClick();
        ((ViewPager) picker.findViewById(R.id.afp_vp_tabs)).setCurrentItem(1);
        idle();
        ExpandableListView audio = list(picker);
        row(audio, "Music (1)").performClick();
        idle();
        row(audio, "song.mp3").findViewById(R.id.lim_cb_select).performClick();
        // Three is b.jpg from the start plus A.png and song.mp3.
        assertEquals("3 selected", picker.getTitle().toString());
        picker.findViewById(R.id.afp_btn_done).performClick();
        hand(server, picker);
        // The starting file comes first and the new picks follow in the order they were chosen.
        assertEquals(Arrays.asList("b.jpg", "A.png", "song.mp3"), names(Server.files));

        // Back, or a pick with nothing chosen, keeps the list.
        picker = pick(server);
        // Activity's default result is RESULT_CANCELED, so Back delivers a cancel to the server.
        picker.onBackPressed();
        hand(server, picker);
        picker = pick(server);
        // Clearing the static list makes Done return RESULT_OK with an empty list.
        Helper.selectedFileList.clear();
        picker.findViewById(R.id.afp_btn_done).performClick();
        hand(server, picker);
        assertEquals(3, Server.files.size());
    }

    @Test
    public void thumbnailOpensFileThroughProvider() {
        // No extras, so all four tabs and the image tab is current.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
        ExpandableListView images = list(picker);
        row(images, "Camera (2)").performClick();
        idle();
        // Tapping the thumbnail rather than the row starts a viewer.
        row(images, "A.png").findViewById(R.id.lim_iv_thumb).performClick();
        Intent view = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.soldanex.hps.netshare.provider", view.getData().getAuthority());
        assertEquals("image/png", view.getType());
        // The read grant lets the viewing app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Group 1 is DCIM's Camera, since Backup's Camera sorts first; a second header click
        // collapses it again.
        assertTrue(images.isGroupExpanded(1));
        row(images, "Camera (2)").performClick();
        assertFalse(images.isGroupExpanded(1));
    }

    @Test
    public void extrasChooseTabsAndHiddenFiles() throws IOException {
        Intent intent = new Intent().putExtra(Constant.EXTRA_SHOW_ALL, false)
                .putExtra(Constant.EXTRA_SHOW_AUDIO, true).putExtra(Constant.EXTRA_SHOW_APK, true);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        ViewPager pager = picker.findViewById(R.id.afp_vp_tabs);
        // Two pages, in onCreate's fixed order.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Audio", pager.getAdapter().getPageTitle(0));
        assertEquals("Apps", pager.getAdapter().getPageTitle(1));
        // notes.txt sits beside song.mp3 but is not listed in the audio tab.
        assertEquals(Arrays.asList("Music/song.mp3"), listed(picker, 0));
        assertEquals(Arrays.asList("Download/app.apk"), listed(picker, 1));

        intent = new Intent().putExtra(Constant.EXTRA_SHOW_ALL, false).putExtra(Constant.EXTRA_SHOW_IMAGE, true)
                .putExtra(Constant.EXTRA_SHOW_HIDDEN, true);
        picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) picker.findViewById(R.id.afp_vp_tabs)).getAdapter().getCount());
        // containsAll rather than equals, because the visible images are listed too.
        assertTrue(listed(picker, 0).containsAll(Arrays.asList(".thumbs/t.jpg", "Pictures/.h.png")));

        // A rescan picks up a file made after the tab was built.
        MediaFragment fragment = fragment(picker, 0);
        // Made after the tab's scan, so it appears only after refreshList, refreshDataSet and an
        // idle.
        touch("New/n.png");
        fragment.refreshList();
        fragment.refreshDataSet();
        idle();
        // row throws AssertionError when no row matches, so this lookup is the check.
        row(list(picker), "New (1)");
    }

    @Test
    public void tabsTakeTheirExtensionsAndSkipAndroidAndHiddenFolders() {
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
        ExpandableListView images = list(picker);
        // Both Camera folders appear as separate groups, each titled with its file count.
        row(images, "Camera (1)");
        row(images, "Camera (2)");
        // Grouped by parent path, sorted by name ignoring case; upper-case extensions do not match.
        assertEquals(Arrays.asList("Backup/Camera/c.jpeg", "DCIM/Camera/A.png", "DCIM/Camera/b.jpg"), listed(picker, 0));
        // Pages 1 to 3 are audio, video and apps, in onCreate's order.
        assertEquals(Arrays.asList("Music/song.mp3"), listed(picker, 1));
        assertEquals(Arrays.asList("Movies/clip.mp4"), listed(picker, 2));
        assertEquals(Arrays.asList("Download/app.apk"), listed(picker, 3));
    }

    @Test
    public void mediaFileSurvivesParcel() {
        MediaFile file = new MediaFile(new File(root, "Music/song.mp3"));
        // Set inactive so the round trip also proves the flag survives the parcel.
        file.setActive(false);
        MediaFile copy = roundTrip(file);
        assertEquals(file.getFile(), copy.getFile());
        assertEquals(file.getUri(), copy.getUri());
        assertEquals(file.getHash(), copy.getHash());
        assertEquals("mp3", copy.getExtension());
        assertEquals("audio/mpeg", copy.getMimeType());
        // "4 B" because touch writes the four bytes of "data".
        assertEquals("4 B", copy.getSizeText());
        assertTrue(copy.isAudio());
        assertFalse(copy.isImage() || copy.isVideo() || copy.isActive() || copy.isDirectory());

        MediaFile folder = roundTrip(new MediaFile(new File(root, "Music")));
        assertTrue(folder.isDirectory());
        // Music holds song.mp3 and notes.txt, hence two items.
        assertEquals("2 items", folder.getCountText());
        assertNull(folder.getExtension());
    }

    private void touch(String path) throws IOException {
        File file = new File(root, path);
        // Parent folders are created first, since most fixtures sit in folders that do not yet
        // exist.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "data".getBytes());
    }

    private static FilePickerActivity pick(ServerActivity server) {
        server.findViewById(com.soldanex.hps.netshare.R.id.asr_btn_choose).performClick();
        // peek leaves the request queued so hand can take it and deliver the result.
        Intent intent = shadowOf(server).peekNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    private static void hand(ServerActivity server, FilePickerActivity picker) {
        // get removes the request, so the next pick peeks at its own request and not this one.
        ShadowActivity.IntentForResult request = shadowOf(server).getNextStartedActivityForResult();
        // Passes the picker's result code and intent to the server as its activity result.
        shadowOf(server).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(picker.isFinishing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExpandableListView list(FilePickerActivity picker) {
        ViewPager pager = picker.findViewById(R.id.afp_vp_tabs);
        return fragment(picker, pager.getCurrentItem()).getView().findViewById(R.id.fm_el_list);
    }

    private static MediaFragment fragment(FilePickerActivity picker, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; null means
        // the page has not been made yet.
        Fragment fragment = picker.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.afp_vp_tabs + ":" + position);
        if (fragment == null) {
            ((ViewPager) picker.findViewById(R.id.afp_vp_tabs)).setCurrentItem(position);
            idle();
            return fragment(picker, position);
        }
        // The tab walks the storage on a worker thread and binds its list when the walk ends.
        ExpandableListView list = fragment.getView().findViewById(R.id.fm_el_list);
        // Polls every 10 ms for up to 20 s, idling the main looper each time so the bind posted by
        // the walk can run.
        long deadline = System.currentTimeMillis() + 20000;
        while (list.getExpandableListAdapter() == null && System.currentTimeMillis() < deadline) {
            LockSupport.parkNanos(10_000_000);
            idle();
        }
        return (MediaFragment) fragment;
    }

    /** The visible row, a group or a file, that shows this title. */
    private static View row(ExpandableListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Group rows are a bare TextView; file rows hold their name in lim_tv_title.
            TextView text = child instanceof TextView ? (TextView) child : child.findViewById(R.id.lim_tv_title);
            if (text != null && title.equals(text.getText().toString()))
                return child;
        }
        // Only rows on screen are searched, so a file in a collapsed group is not found.
        throw new AssertionError("no row " + title);
    }

    /** Files in a tab, as paths below external storage, in the order the tab lists them. */
    private List<String> listed(FilePickerActivity picker, int position) {
        ExpandableListAdapter adapter = ((ExpandableListView) fragment(picker, position).getView()
                .findViewById(R.id.fm_el_list)).getExpandableListAdapter();
        List<String> paths = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (MediaFile file : ((GroupItem) adapter.getGroup(g)).mediaList)
                paths.add(root.toURI().relativize(file.getFile().toURI()).getPath());
        return paths;
    }

    private static List<String> names(List<MediaFile> files) {
        List<String> names = new ArrayList<>();
        for (MediaFile file : files)
            names.add(file.getName());
        return names;
    }

    private static MediaFile roundTrip(MediaFile file) {
        Parcel parcel = Parcel.obtain();
        file.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        return MediaFile.CREATOR.createFromParcel(parcel);
    }
}
