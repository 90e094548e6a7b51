/*
 * Marks a list row as a parent entry or a child entry.
 */
package com.soldanex.hps.filepicker.common;

public enum ListType {
    parent,
    child
}
