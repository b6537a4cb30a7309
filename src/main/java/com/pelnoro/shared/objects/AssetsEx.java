/*
 * Static helpers that read the application's assets through the ApplicationEx singleton. Each one
 * catches any exception and returns null, so callers check for null instead of handling errors.
 */
package com.pelnoro.shared.objects;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetsEx {
    public static String getString(final String file) {
        try {
            StringBuilder text;
            text = new StringBuilder();

            InputStream is;
            is = ApplicationEx.getInstance().getAssets().open(file);

            BufferedReader reader;
            // Reads as UTF-8 and rebuilds the text line by line, so every line, including the
            // last, ends with \n, and \r\n endings become \n.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            for (;;) {
                String line;
                line = reader.readLine();

                if (line == null) { break; }

                text.append(line);
                text.append("\n");
            }

            reader.close();

            return text.toString();

        } catch (Exception x1) {
            // NOP
        }
        return null;
    }

    public static String[] listAssets(final String folder) {
        try {
            return ApplicationEx.getInstance().getAssets().list(folder);
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * The caller receives an open stream and is responsible for closing it.
     */
    public static java.io.InputStream getInputStream(final String path) {
        try {
            return ApplicationEx.getInstance().getAssets().open(path);
        } catch (Exception x) {
            return null;
        }
    }
}
