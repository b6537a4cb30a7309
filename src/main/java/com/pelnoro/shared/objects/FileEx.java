/*
 * Provides static file helpers for an app: it clears, deletes and copies folders and files, reads
 * and writes small text values, computes an MD5 hex string, reports free space and formats byte
 * counts for display. The write helpers create missing parent folders first. They report failure
 * by returning false, and the read helpers report it by returning a default value. Asynchronous
 * writes go through one shared single-thread executor, so they run one at a time in the order they
 * were submitted.
 */
package com.pelnoro.shared.objects;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.AnyThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class FileEx {
    /**
     * Binary units: each is 1024 times the one below, and the GB value, 2^30, still fits in an
     * int.
     */
    public static final long BYTESPERKB = 1024;
    public static final long BYTESPERMB = 1024*1024;
    public static final long BYTESPERGB = 1024*1024*1024;

    /**
     * A single worker thread, so queued writes never overlap and a later write to the same file
     * lands after an earlier one.
     */
    private static Executor writeQueue = Executors.newSingleThreadExecutor();

    /**
     * Compares only the file names, so files in different parent folders are ordered as if they
     * sat side by side.
     */
    public final static Comparator<File> comparatorForName = new Comparator<File>() {
        @Override
        public int compare(File file, File file1) {
            return StringEx.compareIgnoreCase(file.getName(), file1.getName());
        }
    };

    @AnyThread
    public static void clearFolder(String path) {
        clearFolder(new File(path));
    }

    /**
     * Empties the folder but keeps the folder itself; a path that is not a directory is left
     * untouched.
     */
    public static void clearFolder(File folder) {
        if (!folder.isDirectory()) return;
        for (File f : folder.listFiles()) {
            // Subfolders are emptied first because File.delete does not remove a directory that
            // still has entries.
            if (f.isDirectory()) {
                clearFolder(f);
            }
            f.delete();
        }
    }

    public static String formatFileSize(long size, String language_code) {
        // The GB branch needs more than 1 GB, or an exact multiple of it; for example 1610612736
        // bytes gives "1.5GB" and exactly 1073741824 gives "1.0GB".
        if (size > BYTESPERGB) {
            return String.format(Locale.US, "%.1f%sGB", (float) (size / 1024.0 / 1024 / 1024), language_code);
        } else if (size > 0 && size % BYTESPERGB == 0) {
            return String.format(Locale.US, "%.1f%sGB", (float) (size / 1024.0 / 1024 / 1024), language_code);
        } else if (size > BYTESPERMB * 2) {
            return String.format(Locale.US, "%d%sMB", (int) (size / 1024.0 / 1024), language_code);
        } else if (size > 0 && size % BYTESPERMB == 0) {
            return String.format(Locale.US, "%d%sMB", (int) (size / 1024.0 / 1024), language_code);
        } else if (size > BYTESPERKB * 2) {
            return String.format(Locale.US, "%d%skB", (int) (size / 1024.0), language_code);
        } else if (size > 0 && size % BYTESPERKB == 0) {
            return String.format(Locale.US, "%d%skB", (int) (size / 1024.0), language_code);
        } else {
            return String.format(Locale.US, "%d%sb", size, language_code);
        }
    }

    public static String formatFileSize(long size) {
        return formatFileSize(size, "");
    }

    @SuppressLint("ObsoleteSdkInt")
    public static long getAvailableSize(File file) {
        try {
            StatFs stat = new StatFs(file.getPath());
            // The long getters exist only from API 18; older devices use the int getters, and
            // their product is still a long because blockSize is a long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = stat.getBlockSizeLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                return availableBlocks * blockSize;
            } else {
                long blockSize = stat.getBlockSize();
                int availableBlocks = stat.getAvailableBlocks();
                return availableBlocks * blockSize;
            }
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot stat, so that case
            // reports 0 free bytes.
            return 0;
        }
    }

    /**
     * Returns at once; the write happens later on writeQueue, and its boolean result is dropped.
     */
    public static void writeStringAsync(final File file, final String text) {
        writeQueue.execute(new Runnable() {
            @Override
            public void run() {
                FileEx.writeString(file, text);
            }
        });
    }

    /**
     * Exposes the write queue so callers can queue work that runs after all writes already
     * submitted.
     */
    public static Executor getExecutor() {
        return writeQueue;
    }

    /**
     * Overwrites the file with the text encoded in the platform default charset. Any exception is
     * printed and returns false, including one from a path with no parent folder.
     */
    public static boolean writeString(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(text.getBytes());
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    public static boolean writeBoolean(File file, boolean value) {
        // Stored as "1" or "0", which readBoolean accepts.
        return writeString(file, String.valueOf(value ? 1 : 0));
    }

    public static boolean writeLong(File file, long value) {
        return writeString(file, Long.toString(value));
    }

    public static long readLong(File file) {
        // A missing or non-numeric file yields 0, because LongEx.valueOf maps null and bad text to
        // 0.
        return LongEx.valueOf(readString(file));
    }

    public static boolean readBoolean(File file) {
        // Only "1" or "true" in any case, after trimming, counts as true; a missing file reads as
        // null and gives false.
        String value = StringUtils.trim(readString(file, null));
        if ("1".equals(value)) {
            return true;
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    public static String readString(File file) {
        return readString(file, null);
    }

    /**
     * default_value is returned only when opening or reading fails; an existing empty file gives
     * "".
     */
    public static String readString(File file, String default_value) {
        try (FileInputStream stream = new FileInputStream(file)) {
            // Decoded once at the end, so a character split across two reads stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            byte[] byteBuffer = new byte[8192];
            int count;
            while ((count = stream.read(byteBuffer)) != -1)
            {
                bytes.write(byteBuffer, 0, count);
            }
            // Decoded with the platform default charset, matching the encoding used by
            // writeString.
            return bytes.toString();
        } catch (Exception e) {
            return default_value;
        }
    }

    public static boolean appendString(File file, String text) {
        try {
            file.getParentFile().mkdirs();
            // Appends when the file already exists, otherwise creates it.
            FileOutputStream stream = new FileOutputStream(file, file.exists());
            stream.write(text.getBytes());
            stream.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or null if MD5 is unavailable or reading
     * fails.
     */
    public static String getMD5(File file) {
        MessageDigest digest;
        InputStream is;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            is = new FileInputStream(file);
            while((read = is.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            is.close();
            byte[] md5sum = digest.digest();

            StringBuilder output = new StringBuilder();

            for (int i = 0; i < md5sum.length; ++i) {
                // Masking with 0xFF stops negative bytes from sign-extending, so byte 0x0A gives
                // "a", which the next step pads to "0a" to keep two digits per byte.
                String tmp = Integer.toHexString(md5sum[i] & 0xFF);
                if (tmp.length() == 1)
                    output.append("0");
                output.append(tmp);
            }

            return output.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Unlike clearFolder, this also removes path itself after removing its children depth-first; a
     * plain file is simply deleted.
     */
    public static void deleteDirectory(File path) {
        if (path.isDirectory()) {
            for (File child: path.listFiles())
                deleteDirectory(child);
        }

        path.delete();
    }

    public static void deleteFile(File path) {
        // A null path is ignored so callers can pass an optional file.
        if (path == null) {
            return;
        }

        path.delete();
    }

    /**
     * Creates the destination's parent folders and overwrites the destination. It returns false on
     * IOException, leaving whatever part of the copy was already written.
     */
    public static boolean copyFile(File sourcepath, File destpath) {
        try {
            destpath.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(sourcepath)) {
                try (OutputStream out = new FileOutputStream(destpath)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
