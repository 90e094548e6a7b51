/*
 * Collects files from tabbed media lists and returns the chosen set to the caller. onCreate copies
 * the starting selection and the hidden-files flag from the intent into Helper's static fields,
 * builds one MediaFragment per enabled kind, and pages them in a ViewPager. onSelectionUpdated
 * retitles the screen with the count and asks every fragment to refresh, so all tabs stay in step
 * with the one shared list. Done copies that list into an OK result and finishes.
 */
package com.soldanex.hps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldanex.hps.filepicker.common.Constant;
import com.soldanex.hps.filepicker.common.MediaFile;
import com.soldanex.hps.filepicker.common.TabItem;
import com.soldanex.hps.filepicker.common.TabType;
import com.soldanex.hps.filepicker.media.MediaFragment;
import com.soldanex.hps.filepicker.utils.Helper;

import java.util.ArrayList;

/**
 * Shows one MediaFragment tab per file kind. The selection starts from EXTRA_SELECTED_FILES and
 * Done hands it back under the same key. Back cancels.
 */
public class FilePickerActivity extends AppCompatActivity implements Helper.OnSelectionUpdated {
    /**
     * Filled together in onCreate, so index i in both lists is the same tab; the adapter's getItem
     * and getPageTitle depend on that pairing.
     */
    private final ArrayList<TabItem> tabItems = new ArrayList<>();
    private final ArrayList<MediaFragment> fragments = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        
        Intent intent = getIntent();
        ArrayList<MediaFile> selected = intent.getParcelableArrayListExtra(Constant.EXTRA_SELECTED_FILES);
        // The list is static and outlives an earlier picker, so it is emptied first; otherwise
        // files from a previous run would stay selected.
        Helper.selectedFileList.clear();
        if (selected != null) {
            Helper.selectedFileList.addAll(selected);
        }
        // Stored before the fragments are created, since all tabs read this shared flag.
        Helper.showHidden = intent.getBooleanExtra(Constant.EXTRA_SHOW_HIDDEN, false);
        
        // EXTRA_SHOW_ALL defaults to true, so an intent with no extras gets all four tabs; the
        // per-kind flags count only when it is false. Example: SHOW_ALL false with AUDIO and APK
        // true gives two tabs, Audio then Apps, in this fixed order whatever order the extras were
        // put in.
        boolean showAll = intent.getBooleanExtra(Constant.EXTRA_SHOW_ALL, true);
        if (showAll || intent.getBooleanExtra(Constant.EXTRA_SHOW_IMAGE, false))
            tabItems.add(new TabItem("Images", TabType.image));
        if (showAll || intent.getBooleanExtra(Constant.EXTRA_SHOW_AUDIO, false))
            tabItems.add(new TabItem("Audio", TabType.audio));
        if (showAll || intent.getBooleanExtra(Constant.EXTRA_SHOW_VIDEO, false))
            tabItems.add(new TabItem("Videos", TabType.video));
        if (showAll || intent.getBooleanExtra(Constant.EXTRA_SHOW_APK, false))
            tabItems.add(new TabItem("Apps", TabType.apk));
        for (TabItem tabItem : tabItems) {
            fragments.add(MediaFragment.newInstance(tabItem));
        }
        
        ViewPager viewPager = findViewById(R.id.afp_vp_tabs);
        // getItem hands back the prebuilt instances instead of creating new ones; with this
        // behaviour only the visible page is resumed.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
            
            @Override
            public int getCount() {
                return fragments.size();
            }
            
            @Override
            public CharSequence getPageTitle(int position) {
                return tabItems.get(position).title;
            }
        });
        
        findViewById(R.id.afp_btn_done).setOnClickListener(v -> {
            Intent result = new Intent();
            // A copy goes into the result, so later edits to the static list cannot change what
            // the caller received.
            result.putParcelableArrayListExtra(Constant.EXTRA_SELECTED_FILES, new ArrayList<>(Helper.selectedFileList));
            setResult(Activity.RESULT_OK, result);
            finish();
        });
        // Run once at start so the title shows the starting count, for example "2 selected" when
        // two files came in.
        onSelectionUpdated();
    }
    
    @Override
    public void onSelectionUpdated() {
        setTitle(Helper.selectedFileList.size() + " selected");
        for (MediaFragment fragment : fragments) {
            fragment.refreshDataSet();
        }
    }
}
