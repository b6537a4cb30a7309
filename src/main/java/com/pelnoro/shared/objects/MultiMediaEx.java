/*
 * Tells whether a file decodes as an animation and remembers the answer per path in a static map.
 */
package com.pelnoro.shared.objects;

import android.graphics.Movie;

import java.util.HashMap;
import java.util.Map;

public class MultiMediaEx {
    private static Map<String, Boolean> _isAnimatedGifCache = new HashMap<>();

    public static boolean isAnimatedGif(String path) {
        Boolean result = _isAnimatedGifCache.get(path);
        if (result == null) {
            try {
                Movie movie = Movie.decodeFile(path);
                // Counts as animated only if it decodes with a positive width, height and
                // duration; a failed decode returns null and ends up false.
                result = ((movie.width() > 0) && (movie.height() > 0) && (movie.duration() > 0));
            } catch (Exception e) {
                result = false;
            }

            // Both true and false results are cached, so a path is decoded at most once unless it
            // races with another call.
            _isAnimatedGifCache.put(path, result);
        }

        return result;
    }
}
