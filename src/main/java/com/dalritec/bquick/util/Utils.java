/*
 * Stateless static helpers for strings, display units, platform version checks, hashing, byte
 * packing and bitmaps. The private constructor keeps the class from being instantiated, and no
 * method shares state with another. longToByte and byteToLong undo each other whenever the array
 * holds at least eight bytes.
 */
package com.dalritec.bquick.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.os.Build;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers of the bquick framework.
 */
public class Utils {
    private Utils() {}

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds a non-negative result to the nearest pixel. For
        // example, 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // Lower-case hex MD5 of the UTF-8 bytes.
    public static String MD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns a negative byte into 0-255 so that %02x writes exactly two digits;
                // byte -1 becomes ff. The result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            // If MD5 or UTF-8 is unavailable, the input comes back unchanged instead of a hash.
            return str;
        }
    }

    // 8 bytes, big-endian.
    public static byte[] longToByte(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The shift moves byte i into the low eight bits and the cast keeps them. For 0x0102,
            // bytes 6 and 7 are 1 and 2 and every other byte is 0.
            bytes[i] = (byte) (value >>> (56 - i * 8));
        }
        return bytes;
    }

    public static long byteToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Takes the first eight bytes, most significant first. The & 0xff stops a negative
            // byte from sign-extending over the bits already gathered. An array shorter than eight
            // throws ArrayIndexOutOfBoundsException.
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    public static Bitmap copyBitmap(Bitmap bitmap) {
        // getConfig can return null, and ARGB_8888 is used then. The copy is mutable.
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    // Rotation in degrees that the photo's EXIF orientation asks for; 0 when it has none.
    public static int readPictureDegree(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL. That value, and any flipped or transposed
            // orientation, falls to the default 0.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file counts as unrotated.
            return 0;
        }
    }

    // The largest centred circle of the bitmap, outside it transparent.
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The opaque circle is drawn first as a mask. SRC_IN then keeps bitmap pixels only where
        // the circle is.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the source. A 200x100 bitmap gives a size of 100 and is drawn at x
        // -50, so its middle 100 columns fill the circle.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
