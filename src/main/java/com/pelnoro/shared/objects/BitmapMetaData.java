/*
 * Caches image metadata per file: the decoded pixel size and a rotation, kept in a static
 * concurrent map so each file's header is read only once. create() looks up or builds an entry,
 * and the constructor fills both values at once; getSize() reads only the image bounds and, for 90
 * or 270 degree rotations, passes them through getRotated(90). Values are memoized in fields and
 * persisted through Externalizable in a fixed order. Static helpers also read an image's MIME type
 * to choose a JPEG or PNG compress format.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapMetaData implements Externalizable {

    /**
     * Shared by every caller through create() and the static helpers; this class only adds entries
     * and never removes any.
     */
    static private ConcurrentHashMap<File, BitmapMetaData> cache = new ConcurrentHashMap<File, BitmapMetaData>();

    public File file;
    private Integer rotation;
    private SizeEx size;

    /**
     * Returns null for a null file, or for a missing file on a cache miss. A cached entry is
     * returned even if its file has since been deleted, because existence is checked only on a
     * miss.
     */
    static public BitmapMetaData create(File file) {
        if (file == null) return null;
        BitmapMetaData v = cache.get(file);
        if (v == null) {
            if (!file.exists()) return null;
            // The object is built before putIfAbsent, so two threads racing on the same file may
            // both decode its bounds; the losing thread's object is discarded.
            BitmapMetaData vv = new BitmapMetaData(file);
            // Returns the existing entry if another thread added one first
            v = cache.putIfAbsent(file, vv);
            if (v == null) v = vv;
        }
        return v;
    }

    public BitmapMetaData(File file) {
        this.file = file;
        // Force load
        getSize();
        getRotation();
    }

    /**
     * For deserialization: readExternal fills in the file, size and rotation.
     */
    public BitmapMetaData() {
    }

    /**
     * Checks the file system on every call, so every getter depends on the file still existing.
     */
    public boolean isValid() {
        return file.exists();
    }

    public int getRotation() {
        if (!isValid()) return 0;
        // Memoized; a value restored by readExternal is kept rather than recomputed.
        if (this.rotation == null) this.rotation = getOriginalRotation();
        return this.rotation;
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. Any exception, or
     * a bounds result of -1, gives null. Both streams are closed in finally, even on failure.
     */
    public SizeEx getOriginalSize() {
        BufferedInputStream bufferedInputStream = null;
        FileInputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            is = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(is, 32 * 1024);

            BitmapFactoryEx.decodeStream(bufferedInputStream, options);
            if ((options.outWidth != -1) && (options.outHeight != -1)) {
                return new SizeEx(options.outWidth, options.outHeight);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            StreamEx.close(bufferedInputStream);
            StreamEx.close(is);
        }
    }

    public SizeEx getSize() {
        if (!isValid()) return null;
        // If the decode fails, nothing is stored, so the next call tries again.
        if (this.size == null) {
            SizeEx originalSize = getOriginalSize();
            if (originalSize != null) {
                int rotation = getRotation();
                // For example, with rotation 90 the decoded size goes through getRotated(90);
                // rotations 0 and 180 keep the size as decoded.
                this.size = ((rotation == 90) || (rotation == 270)) ? originalSize.getRotated(90) : originalSize;
            }
        }
        return this.size;
    }

    /**
     * Goes through create(), so it shares the cache and gives null for a missing file.
     */
    static public SizeEx getBitmapSize(File file) {
        BitmapMetaData v = create(file);
        if (v == null) return null;
        return v.getSize();
    }

    static public SizeEx getBitmapSize(String file) {
        return getBitmapSize(new File(file));
    }

    static public int getBitmapRotation(File file) {
        BitmapMetaData v = create(file);
        if (v == null) return 0;
        return v.getRotation();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Format version, not checked when reading
        in.readInt();
        // Must read in the same order writeExternal writes: version int, size, rotation, file.
        this.size = (SizeEx) in.readObject();
        this.rotation = (Integer) in.readObject();
        this.file = (File) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        int version = 3;
        out.writeInt(version);
        out.writeObject(getSize());
        // The int is autoboxed to an Integer, which matches the (Integer) cast in readExternal.
        out.writeObject(getRotation());
        out.writeObject(file);
    }

    private enum BitmapMimeTypeConstants {JPEG("image/jpeg"), GIF("image/gif"), PNG("image/png");
        private String code;

        BitmapMimeTypeConstants(String s) {
            code = s;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * Unknown codes, and a null MIME type, find no entry and give null.
         */
        public static BitmapMimeTypeConstants get(String code) {
            return lookup.get(code);
        }

        private static final HashMap<String, BitmapMimeTypeConstants> lookup
                = new HashMap<String, BitmapMimeTypeConstants>();

        static {
            for (BitmapMimeTypeConstants r : EnumSet.allOf(BitmapMimeTypeConstants.class))
                lookup.put(r.getCode(), r);
        }
    }

    /**
     * Always 0, so getRotation() yields 0 unless a rotation was restored by deserialization.
     */
    public int getOriginalRotation() {
        return 0;
    }

    static public BitmapMimeTypeConstants getMimeType(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Decodes only the bounds; outMimeType stays null when the file cannot be read, so the
        // lookup returns null.
        BitmapFactory.decodeFile(filePath, options);
        return BitmapMimeTypeConstants.get(options.outMimeType);
    }

    static public Bitmap.CompressFormat getCompressFormat(String filePath) {
        // GIF, PNG, unknown and unreadable files all map to PNG; only a JPEG source stays JPEG.
        if (BitmapMimeTypeConstants.JPEG.equals(getMimeType(filePath))) {
            return Bitmap.CompressFormat.JPEG;
        }
        return Bitmap.CompressFormat.PNG;
    }
}
