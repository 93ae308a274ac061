package com.valnoza.app.utils;

import com.valnoza.app.entity.GridItem;

import java.util.Comparator;

/**
 * Newest date first; the dates are yyyy-MM-dd, so they sort as text.
 */
public class YMComparator implements Comparator<GridItem> {
    @Override
    public int compare(GridItem lhs, GridItem rhs) {
        // Arguments swapped for newest first; equal dates give 0.
        return rhs.getTime().compareTo(lhs.getTime());
    }
}
