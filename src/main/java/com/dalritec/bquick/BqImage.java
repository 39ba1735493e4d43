/*
 * Holds one image, identified by its url, path and name, together with its loaded bitmap, a second
 * gauss bitmap and a load progress value. Loaders report progress through updatePercent and
 * install bitmaps with the setters. The public getters hand out new Bitmaps wrapped in
 * SoftReferences under per-bitmap locks. recycleImages takes the same locks, so it never overlaps
 * a getter on the same bitmap. equals and hashCode rest only on the three strings.
 */
package com.dalritec.bquick;

import android.graphics.Bitmap;

import com.dalritec.bquick.util.Utils;

import java.lang.ref.SoftReference;

public final class BqImage {
    // private properties
    private final byte[] imageSync = {0};
    private final byte[] gaussImageSync = {0};
    private String url;
    private String path;
    private String name;
    private Bitmap image;
    private Bitmap gaussImage;

    // load progress, 0..10000
    private int percent = 0;

    /**
     * Constructors
     */
    public BqImage(String url, String path, String name) {
        this.url = url;
        this.path = path;
        this.name = name;
        this.image = null;
        this.gaussImage = null;
    }

    /**
     * update percent
     */
    public void updatePercent(long current, long total) {
        // Progress is scaled to 10000 steps, so 512 of 2048 gives 0.25 and a percent of 2500. When
        // total is 0, the float result is NaN or Infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        float fraction = (float) current / (float) total;
        this.percent = (int) (10000 * fraction);
    }

    /**
     * Getters
     */
    public int getPercent() {
        return percent;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the field itself, with no lock or copy, so recycleImages recycles the very bitmap
     * returned here.
     */
    Bitmap _getImage() {
        return image;
    }

    Bitmap _getGaussImage() {
        return gaussImage;
    }

    public SoftReference<Bitmap> getImage() {
        synchronized (imageSync) {
            if (image == null) {
                // A missing bitmap still yields a non-null SoftReference whose referent is null.
                return new SoftReference<>(null);
            }
            return new SoftReference<>(Bitmap.createBitmap(Utils.copyBitmap(image)));
        }
    }

    public SoftReference<Bitmap> getGaussImage() {
        synchronized (gaussImageSync) {
            if (gaussImage == null) {
                return new SoftReference<>(null);
            }
            return new SoftReference<>(Bitmap.createBitmap(Utils.copyBitmap(gaussImage)));
        }
    }

    /**
     * Setters
     */
    public void setImage(Bitmap image) {
        this.image = image;
        if (this.image == null) {
            percent = 0;
        } else {
            // Installing a bitmap marks loading complete at 10000, and clearing it resets progress
            // to 0.
            percent = 10000;
        }
    }

    public void setGaussImage(Bitmap gaussImage) {
        this.gaussImage = gaussImage;
    }

    public long getImagesLength() {
        long res = 0;
        if (image != null) {
            // Counts pixels, not bytes, so a 100 by 200 bitmap adds 20000. Each product is
            // computed in int before it is widened to long.
            res += image.getWidth() * image.getHeight();
        }
        if (gaussImage != null) {
            res += gaussImage.getWidth() * gaussImage.getHeight();
        }
        return res;
    }

    /**
     * Recycle the Image Bitmap
     */
    public void recycleImages() {
        synchronized (imageSync) {
            if (image != null) {
                image.recycle();
            }
            image = null;
        }
        synchronized (gaussImageSync) {
            if (gaussImage != null) {
                gaussImage.recycle();
            }
            gaussImage = null;
        }
    }

    /**
     * Need Load Image
     */
    public boolean needLoadImage() {
        // True while either bitmap is absent, so an image that has only its main bitmap still
        // needs loading.
        return (this.image == null || this.gaussImage == null);
    }

    /**
     * Equal
     */
    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o != null && o instanceof BqImage) {
            BqImage other = (BqImage) o;
            res = (other.getUrl().equals(this.getUrl())
                    && other.getPath().equals(this.getPath())
                    && other.getName().equals(this.getName()));
        }
        return res;
    }

    /**
     * HashCode
     */
    @Override
    public int hashCode() {
        // Seeds 37 and adds 17 times each string's hash, using the same three fields as equals so
        // that equal images hash alike.
        int res = 37;
        res += this.getUrl().hashCode() * 17;
        res += this.getPath().hashCode() * 17;
        res += this.getName().hashCode() * 17;
        return res;
    }
}
