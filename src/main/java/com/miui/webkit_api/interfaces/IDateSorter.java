/*
 * Contract for turning a timestamp into an index, with labels and boundaries.
 */
package com.miui.webkit_api.interfaces;

public interface IDateSorter {
    int getIndex(long date);

    String getLabel(int index);

    long getBoundary(int index);
}
