package com.pelnoro.shared.objects;

/**
 * The index of a list's first visible row and its offset from the top.
 */
public class ListViewOffsetPosition {
    public int index;
    public int offset;

    public ListViewOffsetPosition(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }
}
