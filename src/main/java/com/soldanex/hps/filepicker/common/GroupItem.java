/*
 * One folder group in the media list: key holds the parent folder path used to find the group,
 * title its name, mediaList its files.
 */
package com.soldanex.hps.filepicker.common;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupItem implements Serializable {
    public String key;
    public String title;
    public ArrayList<MediaFile> mediaList;
    
    public GroupItem(String key, String title, ArrayList<MediaFile> mediaList) {
        this.key = key;
        this.title = title;
        this.mediaList = mediaList;
    }
}
