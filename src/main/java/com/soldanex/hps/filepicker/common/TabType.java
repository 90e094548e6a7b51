/*
 * The file kinds a picker tab can be set to list.
 */
package com.soldanex.hps.filepicker.common;

public enum TabType {
    all,
    apk,
    audio,
    image,
    video
}
