/*
 * Task subtype that adds nothing but its type; it stores the key.
 */
package com.pelnoro.mobileview.objects;

public class MVTaskHeader extends MVTask {
    public MVTaskHeader(MVTaskKeyConstants key) {
        super(key);
    }
}
