/*
 * Holds at most one selected position, with -1 meaning none.
 */
package com.wellavan.campusaffairs.adapter;

public class SingleSelection {
    public int selectedPosition = -1;

    public SingleSelection() {
    }

    /**
     * Without forceSelect the field is still -1 here, so nothing ends up selected whatever
     * position is passed.
     */
    public SingleSelection(int position, boolean forceSelect) {
        if (forceSelect) {
            selectedPosition = position;
        } else if (isSelected(position)) {
            selectedPosition = -1;
        }
    }

    public boolean isSelected(int position) {
        return selectedPosition == position;
    }
}
