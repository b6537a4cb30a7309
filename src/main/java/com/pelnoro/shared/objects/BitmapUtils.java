/*
 * Decodes bitmaps from files or resources, optionally downsampling by a power of two and scaling
 * to an exact size. It also tests whether a bitmap is blank by drawing it over white and checking
 * every pixel, and saves bitmaps with a chosen compress format.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Full-resolution decode; BitmapFactory returns null when the file cannot be decoded.
     */
    public static Bitmap loadBitmapFromLocal(String file) {
        BitmapFactory.Options optionsToo = new BitmapFactory.Options();
        optionsToo.inPurgeable = true;
        optionsToo.inInputShareable = true;
        optionsToo.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(file, optionsToo);
    }

    /**
     * Load an image downsampled by a power of two towards a particular size
     *
     * @param filePath
     * @param newWidth
     * @param dstheight
     * @param scaledir scale the decoded image to exactly newWidth x dstheight
     * @return
     */
    public static Bitmap loadBitmapFromLocal(String filePath, int newWidth, int dstheight, boolean scaledir) {

        // A missing file returns null before any decode is attempted.
        if (!new File(filePath).exists()) {
            return null;
        } else {
            try {

                int sample_size = 1;
                int fsize_height;
                int fsize_width;

                BitmapFactory.Options optionsToo = new BitmapFactory.Options();
                optionsToo.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(filePath, optionsToo);
                fsize_height = optionsToo.outHeight;
                fsize_width = optionsToo.outWidth;

                // Downsampling happens only when both dimensions exceed the target; otherwise the
                // sample size stays 1.
                if (fsize_height > dstheight && fsize_width > newWidth) {
                    while (true) {
                        int next_size = sample_size * 2;
                        // The && terms bind before ||, so a zero target turns off the test for
                        // that axis only. Example: a 4000x3000 file with target 500x400 goes to
                        // sample 2 (2000x1500), then 4 (1000x750). Sample 8 would give 375, which
                        // is 400 or less, so the loop stops at 4 and the image decodes at about
                        // 1000x750, still above the target.
                        if ((fsize_height / next_size <= dstheight) && dstheight != 0 || (fsize_width / next_size <= newWidth) && newWidth != 0) {
                            break;
                        }
                        sample_size = next_size;
                    }
                }

                optionsToo.inPurgeable = true;
                optionsToo.inInputShareable = true;
                optionsToo.inJustDecodeBounds = false;

                // The same options object is reused for the real decode, so the sample size found
                // above applies to it.
                optionsToo.inSampleSize = sample_size;

                Bitmap bmp = BitmapFactory.decodeFile(filePath, optionsToo);

                if (scaledir) {
                    // Stretches to exactly newWidth x dstheight, without keeping the aspect ratio.
                    bmp = Bitmap.createScaledBitmap(bmp, newWidth, dstheight, true);
                }
                return bmp;
            } catch (Exception e) {
                try {
                    return BitmapFactory.decodeFile(filePath);
                } catch (Exception ee) {
                }
            }

            return null;
        }
    }

    public static Bitmap loadBitmapFromLocal(String filePath, int newWidth, int dstheight) {
        return loadBitmapFromLocal(filePath, newWidth, dstheight, false);
    }


    /**
     * Load a resource image, scaled to a particular size when both sizes are non-zero
     *
     * @param resId
     * @param newWidth
     * @param dstheight
     * @return
     */
    public static Bitmap loadBitmapFromLocal(int resId, int newWidth, int dstheight) {
        // Decodes through the application's resources; scaling happens only when both sizes are
        // non-zero.
        Bitmap bmp = BitmapFactory.decodeResource(ApplicationEx.getInstance().getResources(), resId);

        // Scale to new size
        if ((newWidth != 0) && (dstheight != 0)) {
            bmp = Bitmap.createScaledBitmap(bmp, newWidth, dstheight, true);
        }

        return bmp;
    }

    public static boolean isEmpty(Bitmap b) {
        if (b == null) return true;
        if ((b.getWidth() == 0) || (b.getHeight() == 0)) return true;

        //Get image as int[]
        Bitmap b2 = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b2);
        c.drawColor(Color.WHITE);
        c.drawBitmap(b, 0f, 0f, null);

        int[] ia = new int[b2.getWidth() * b2.getHeight()];
        b2.getPixels(ia, 0, b2.getWidth(), 0, 0, b2.getWidth(), b2.getHeight());

        //Any pixel that is not (nearly) white means something was drawn
        for (int color : ia) {
            // Each channel must be at least 250: a pixel of (255, 255, 249) already makes the
            // bitmap non-empty.
            if (Color.red(color) < 250) return false;
            if (Color.green(color) < 250) return false;
            if (Color.blue(color) < 250) return false;
        }

        return true;
    }

    public static boolean saveBitmap(File filename, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {

        if (bitmap == null) return false;
        // Creates missing parent directories; the result of mkdirs is not checked.
        filename.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(filename)) {
            bitmap.compress(format, quality, out);
            out.flush();
            // True means only that no exception was thrown while writing.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveBitmap(File filename, Bitmap bitmap) {
        // PNG is lossless, so the quality of 100 has no effect on the output.
        return saveBitmap(filename, bitmap, Bitmap.CompressFormat.PNG, 100);
    }
}
