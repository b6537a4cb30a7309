package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.controls.MVViewerWeb;

/**
 * Replaces the web viewer's own reload when its reload button is pressed.
 */
public interface OnReloadListener {
    void onReload(MVViewerWeb sender);
}
