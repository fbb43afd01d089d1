/*
 * Picasso transformation that brings a bitmap to the target height, anchored at the top. Taller
 * images are cut from the top-left corner to the target size. Shorter ones take a horizontally
 * centred slice and scale it up, so the result reaches the target height. The source is recycled
 * whenever a different bitmap is returned.
 */
package com.tortetia.salon.skoda.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.squareup.picasso.Transformation;

public class CropAlignTopTransformation implements Transformation {
    private final int targetHeight;
    private final int targetWidth;

    public CropAlignTopTransformation(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // At equal height the source itself is returned, which is why it must not be recycled
        // below.
        if (source.getHeight() == targetHeight)
            return source;

        Bitmap result;
        if (source.getHeight() >= targetHeight) {
            result = Bitmap.createBitmap(source, 0, 0, this.targetWidth, targetHeight);
        } else {
            // scale up to the target height, keeping a horizontally centred part of the width
            float scaleHeight = (float) targetHeight / source.getHeight();
            // For a 200x100 source and target height 150, the scale is 1.5, calcWidth is 133 and
            // calcX is 33. The 133x100 slice scaled by 1.5 gives about 200x150, so the output
            // keeps roughly the source width.
            int calcWidth = (int) (source.getWidth() / scaleHeight);
            int calcX = (source.getWidth() - calcWidth) / 2;
            Matrix matrix = new Matrix();
            matrix.preScale(scaleHeight, scaleHeight);
            result = Bitmap.createBitmap(source, calcX, 0, calcWidth, source.getHeight(), matrix, false);
        }

        if (result != source) {
            source.recycle();
        }

        return result;
    }

    @Override
    public String key() {
        // The key includes both sizes, so Picasso caches results for different targets separately.
        return "crop_align_top_" + this.targetWidth + "x" + this.targetHeight;
    }
}
