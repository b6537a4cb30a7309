/*
 * Task subtype that adds nothing but its type; it stores the key.
 */
package com.pelnoro.mobileview.objects;

public class MVTaskSpace extends MVTask {
    public MVTaskSpace(MVTaskKeyConstants key) {
        super(key);
    }
}
