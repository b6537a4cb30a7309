/*
 * Base entry carrying only a task key; subclasses differ by type alone.
 */
package com.pelnoro.mobileview.objects;

public class MVTask {
    public MVTaskKeyConstants key;

    public MVTask(MVTaskKeyConstants key) {
        this.key = key;
    }
}
