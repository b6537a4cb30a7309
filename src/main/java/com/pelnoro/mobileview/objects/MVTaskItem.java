/*
 * Task subtype that adds nothing but its type; it stores the key.
 */
package com.pelnoro.mobileview.objects;

public class MVTaskItem extends MVTask {
    public MVTaskItem(MVTaskKeyConstants key) {
        super(key);

    }
}
