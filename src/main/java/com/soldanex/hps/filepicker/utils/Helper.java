package com.soldanex.hps.filepicker.utils;

import android.webkit.MimeTypeMap;

import com.soldanex.hps.filepicker.common.MediaFile;

import java.util.ArrayList;

/**
 * Listener types and the state that all picker tabs share: the selection and whether hidden files
 * are listed.
 */
public class Helper {
    public static boolean showHidden = false;
    
    /**
     * The files chosen across all tabs. The same file may arrive as different MediaFile objects,
     * so entries are matched by hash.
     */
    public static ArrayList<MediaFile> selectedFileList = new ArrayList<>();
    
    public interface OnGroupItemClickListener {
        void onGroupItemClickListener(Integer groupPosition);
    }
    
    public interface OnListItemClickListener {
        void onListItemClickListener(MediaFile mediaFile);
    }
    
    public interface OnSelectionUpdated {
        void onSelectionUpdated();
    }
    
    /**
     * The text after the last dot, case kept, or "" when there is none.
     */
    public static String getExtension(String uri) {
        return MimeTypeMap.getFileExtensionFromUrl(uri);
    }
    
    public static boolean selectedFileListContains(MediaFile mediaFile) {
        return indexOf(mediaFile) >= 0;
    }
    
    public static void selectedFileListAdd(MediaFile mediaFile) {
        if (!selectedFileListContains(mediaFile)) {
            selectedFileList.add(mediaFile);
        }
    }
    
    public static void selectedFileListRemove(MediaFile mediaFile) {
        int index = indexOf(mediaFile);
        if (index >= 0) {
            selectedFileList.remove(index);
        }
    }
    
    private static int indexOf(MediaFile mediaFile) {
        for (int i = 0; i < selectedFileList.size(); i++) {
            if (selectedFileList.get(i).getHash().equals(mediaFile.getHash())) {
                return i;
            }
        }
        return -1;
    }
}
