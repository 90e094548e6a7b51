/*
 * Sorts by the bare file name with case ignored, so "A.png" precedes "b.jpg" whatever their
 * folders.
 */
package com.soldanex.hps.filepicker.utils;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case.
 */
public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File first, File second) {
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
