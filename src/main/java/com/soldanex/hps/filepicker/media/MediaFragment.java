/*
 * Lists the files of one tab's kind found on external storage, grouped by parent folder. onCreate
 * walks the whole storage tree on a worker thread; walkDir recurses through folders and
 * checkAndAddToList wraps each matching file and files it under its folder's group in groupList,
 * the list the adapter shows. The scanned flag lets whichever comes last, the end of the walk or
 * onCreateView, attach the adapter. Selection changes are passed on to the host activity and group
 * clicks toggle expansion.
 */
package com.soldanex.hps.filepicker.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.soldanex.hps.filepicker.R;
import com.soldanex.hps.filepicker.common.Constant;
import com.soldanex.hps.filepicker.common.GroupItem;
import com.soldanex.hps.filepicker.common.MediaFile;
import com.soldanex.hps.filepicker.common.TabItem;
import com.soldanex.hps.filepicker.utils.FileComparator;
import com.soldanex.hps.filepicker.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaFragment extends Fragment implements Helper.OnGroupItemClickListener, Helper.OnListItemClickListener {
    private TabItem tabItem;
    private MediaAdapter mediaAdapter;
    private ArrayList<GroupItem> groupList = new ArrayList<>();
    private ExpandableListView expandableListView;
    private Helper.OnSelectionUpdated mListener;
    /**
     * Written only on the main thread, in the posted callback, and read in onCreateView, which
     * also runs there.
     */
    private boolean scanned;
    
    public MediaFragment() {
        // Required empty public constructor
    }
    
    /**
     * The TabItem rides in the fragment arguments, so it is restored with the fragment; onCreate
     * reads it back before the walk needs tabItem.type.
     */
    public static MediaFragment newInstance(TabItem input) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putSerializable(Constant.ARG_TAB_ITEM, input);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabItem = (TabItem) getArguments().getSerializable(Constant.ARG_TAB_ITEM);
        }
        
        mediaAdapter = new MediaAdapter(getContext(), groupList, this, this);
        groupList.clear();
        // The walk runs on a worker thread, so a large tree does not freeze the UI. The list gets
        // the adapter only after the walk, so it never reads groupList while it is being filled.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            walkDir(Environment.getExternalStorageDirectory());
            handler.post(() -> {
                scanned = true;
                // Null when the view has not been created yet; onCreateView then attaches the
                // adapter itself because scanned is already true.
                if (expandableListView != null)
                    expandableListView.setAdapter(mediaAdapter);
            });
        }).start();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        expandableListView = view.findViewById(R.id.fm_el_list);
        if (scanned)
            expandableListView.setAdapter(mediaAdapter);
        return view;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnSelectionUpdated is never told about selection changes.
        if (context instanceof Helper.OnSelectionUpdated) {
            mListener = (Helper.OnSelectionUpdated) context;
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    @Override
    public void onListItemClickListener(MediaFile mediaFile) {
        if (mListener != null) {
            mListener.onSelectionUpdated();
        }
    }
    
    @Override
    public void onGroupItemClickListener(Integer groupPosition) {
        // Called from the adapter's group rows, which exist only once the view is created, so
        // expandableListView is set by then.
        if(expandableListView.isGroupExpanded(groupPosition)){
            expandableListView.collapseGroup(groupPosition);
        } else {
            expandableListView.expandGroup(groupPosition);
        }
    }
    
    private void walkDir(File dir) {
        try {
            File listFile[] = dir.listFiles();
            // listFiles gives null for unreadable folders, which are skipped; an exception inside
            // the loop abandons the rest of this folder but not its parent, since each recursive
            // call has its own catch.
            if (listFile != null) {
                // Sorting with FileComparator fixes the visit order, and with it the order in
                // which groups and files appear in the list.
                if (listFile.length > 1) {
                    Arrays.sort(listFile, new FileComparator());
                }
                for (File file : listFile) {
                    // Hidden entries, folders included, are skipped unless Helper.showHidden is
                    // set, so a hidden folder's whole subtree is left out.
                    if (!file.isHidden() || Helper.showHidden) {
                        if (file.isDirectory()) {
                            if (!Constant.EXCLUDED_FOLDERS.contains(file.getName().toLowerCase())) {
                                walkDir(file);
                            }
                        } else {
                            checkAndAddToList(file);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void checkAndAddToList(File file){
        MediaFile mediaFile = null;
        
        Uri uri = Uri.fromFile(file);
        String extension = Helper.getExtension(uri.toString());
        // Only image, audio, video and apk have a case; for any other tab type mediaFile stays
        // null and nothing is added.
        switch (tabItem.type) {
            case image:
                if (Constant.ALLOWED_IMAGES.contains(extension)) {
                    mediaFile = new MediaFile(file);
                }
                break;
            
            case audio:
                if (Constant.ALLOWED_AUDIOS.contains(extension)) {
                    mediaFile = new MediaFile(file);
                }
                break;
    
            case video:
                if (Constant.ALLOWED_VIDEOS.contains(extension)) {
                    mediaFile = new MediaFile(file);
                }
                break;
                
            case apk:
                if (Constant.ALLOWED_APK.equals(extension)) {
                    mediaFile = new MediaFile(file);
                }
                break;
        }
        
        if (mediaFile != null) {
            try {
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    // Grouping is by parent path: /sdcard/DCIM/Camera/a.jpg goes into the group
                    // keyed /sdcard/DCIM/Camera and titled Camera; a linear search finds an
                    // existing group, and a new one is appended, so groups appear in first-seen
                    // order.
                    String key = parentFile.getPath();
                    String title = parentFile.getName();
            
                    GroupItem groupItem = null;
            
                    for (GroupItem g : groupList) {
                        if (g.key.equals(key)) {
                            groupItem = g;
                            break;
                        }
                    }
                    if (groupItem != null) {
                        groupItem.mediaList.add(mediaFile);
                    } else {
                        ArrayList<MediaFile> mediaList = new ArrayList<>();
                        mediaList.add(mediaFile);
                
                        groupItem = new GroupItem(key, title, mediaList);
                        groupList.add(groupItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void refreshDataSet() {
        // Redraws rows from groupList as it stands, which also refreshes the checkboxes from
        // Helper's selection.
        if (mediaAdapter != null) {
            mediaAdapter.notifyDataSetChanged();
        }
    }
    
    public void refreshList() {
        // Rebuilds groupList in place by walking storage again on the calling thread; the adapter
        // keeps the same list object.
        if (mediaAdapter != null) {
            groupList.clear();
            walkDir(Environment.getExternalStorageDirectory());
        }
    }
}
