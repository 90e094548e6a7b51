/*
 * Pairs a MediaFile with a ListType marking it as a parent or child row.
 */
package com.soldanex.hps.filepicker.common;

import java.io.Serializable;

public class ListItem implements Serializable {
    public ListType type;
    public MediaFile mediaFile;
    
    public ListItem(ListType type, MediaFile mediaFile) {
        this.type = type;
        this.mediaFile = mediaFile;
    }
}
