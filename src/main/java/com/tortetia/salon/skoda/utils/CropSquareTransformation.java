package com.tortetia.salon.skoda.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CropSquareTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // The square side is the shorter edge; the crop is centred on the longer one.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap result = Bitmap.createBitmap(source, x, y, size, size);

        // Picasso expects the source to be recycled when a new bitmap is returned, and
        // createBitmap hands back the source itself when it is already square.
        if (result != source) {
            source.recycle();
        }

        return result;
    }

    @Override
    public String key() {
        return "crop_square";
    }
}
