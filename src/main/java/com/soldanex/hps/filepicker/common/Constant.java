/*
 * Holds the shared argument keys and the extension and folder-name lists that decide which files
 * the picker treats as audio, image, video or apk, and which folders its scan skips.
 */
package com.soldanex.hps.filepicker.common;

import java.util.ArrayList;
import java.util.Arrays;

public class Constant {
    public static final String ARG_TAB_ITEM = "tab_item";
    
    public static final String EXTRA_SELECTED_FILES = "selected_files";
    public static final String EXTRA_SHOW_ALL = "show_all";
    public static final String EXTRA_SHOW_AUDIO = "show_audio";
    public static final String EXTRA_SHOW_IMAGE = "show_image";
    public static final String EXTRA_SHOW_VIDEO = "show_video";
    public static final String EXTRA_SHOW_APK = "show_apk";
    public static final String EXTRA_SHOW_HIDDEN = "show_hidden";
    public static final String EMPTY = "";
    
    public static String ALLOWED_APK = "apk";
    
    /**
     * Whitelists for file filtering
     */
    public static ArrayList<String> ALLOWED_AUDIOS = new ArrayList<>(Arrays.asList("wav", "mp3", "flac", "aac"));
    /**
     * Entries are lowercase because contains is case-sensitive; MediaFragment lowercases folder
     * names before checking EXCLUDED_FOLDERS, so a folder named Android is skipped too.
     */
    public static ArrayList<String> ALLOWED_IMAGES = new ArrayList<>(Arrays.asList("jpeg", "jpg", "png", "bmp","tiff"));
    public static ArrayList<String> ALLOWED_VIDEOS = new ArrayList<>(Arrays.asList("avi", "mp4", "mkv", "wmv"));
    
    /**
     * Blacklists for file filtering
     */
    public static ArrayList<String> EXCLUDED_FOLDERS = new ArrayList<>(Arrays.asList("android"));
}
