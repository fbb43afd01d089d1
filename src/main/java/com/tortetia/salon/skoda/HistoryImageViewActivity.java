/*
 * Shows one history photo full screen. onCreate takes the HistoryFile from the "historyFile"
 * extra, and onResume loads it with Glide, from the server for remote attachments or from the
 * local path otherwise. Both loads fit the image to the view and then turn it 90 degrees with the
 * inner RotateTransformation.
 */
package com.tortetia.salon.skoda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.tortetia.salon.skoda.api.model.HistoryFile;

public class HistoryImageViewActivity extends BaseAppCompatActivity {
    private ImageView imgView;
    private HistoryFile historyFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_image_view);

        // Without the extra, imgView and historyFile stay null and onResume shows nothing.
        if (this.getIntent().hasExtra("historyFile")) {
            imgView = (ImageView) findViewById(R.id.img_history_view);
            historyFile = this.getIntent().getParcelableExtra("historyFile");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (historyFile != null) {
            if (historyFile.isRemoteFile()) {
                // Remote entries hold a server-relative path appended to the history base address.
                // DiskCacheStrategy.RESULT caches the transformed image, keyed partly by each
                // transformation's getId.
                Glide.with(this)
                        .load("http://skoda.salon.example//history/" + historyFile.getFullPath())
                        .transform(new FitCenter(this), new RotateTransformation(this, 90f))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgView);

            } else {
                Glide.with(this)
                        .load(historyFile.getFullPath())
                        .transform(new FitCenter(this), new RotateTransformation(this, 90f))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imgView);
            }
            imgView.setVisibility(View.VISIBLE);
        }
    }

    public class RotateTransformation extends BitmapTransformation {
        private float rotateRotationAngle = 0f;

        public RotateTransformation(Context context, float rotateRotationAngle) {
            super(context);

            this.rotateRotationAngle = rotateRotationAngle;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateRotationAngle);
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        }

        @Override
        public String getId() {
            // The id becomes part of Glide's cache key; 90f gives "rotate90.0", so different
            // angles are cached apart.
            return "rotate" + rotateRotationAngle;
        }
    }
}
