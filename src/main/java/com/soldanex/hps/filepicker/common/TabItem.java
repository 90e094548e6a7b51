/*
 * One picker tab: its shown title and the TabType that chooses which files it lists.
 */
package com.soldanex.hps.filepicker.common;

import java.io.Serializable;

public class TabItem implements Serializable {
    public String title;
    public TabType type;
    
    public TabItem(String title, TabType type) {
        this.title = title;
        this.type = type;
    }
}
