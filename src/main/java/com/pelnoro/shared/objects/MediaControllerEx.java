package com.pelnoro.shared.objects;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.SeekBar;

public class MediaControllerEx {
    /**
     * Tints the controller's seek bar; a null controller is ignored.
     */
    public static void styleMediaController(MediaController controller, int progressColor, int thumbColor) {
        SeekBar seekBar = findSeekBar(controller);
        if (seekBar != null) {
            seekBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(thumbColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (View child : ViewEx.getChildren((ViewGroup) view)) {
                SeekBar seekBar = findSeekBar(child);
                if (seekBar != null) {
                    return seekBar;
                }
            }
        }
        return null;
    }
}
