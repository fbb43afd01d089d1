// Stand-in for the flip image view library's FlipImageView: an ImageView with two sides and no
// animation. The front is the drawable the layout gives (android:src), the back the flipped drawable.
package fr.castorflex.android.flipimageview.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class FlipImageView extends ImageView {

    private Drawable frontDrawable;
    private Drawable flippedDrawable;
    private Interpolator interpolator;
    private boolean flipped;

    public FlipImageView(Context context) {
        super(context);
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frontDrawable = getDrawable();
    }

    /**
     * A recycled view may already show its back, so the new back is shown at once.
     */
    public void setFlippedDrawable(Drawable drawable) {
        flippedDrawable = drawable;
        if (flipped) {
            setImageDrawable(flippedDrawable);
        }
    }

    /**
     * Kept only: the flip is not animated.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void toggleFlip() {
        flipped = !flipped;
        setImageDrawable(flipped ? flippedDrawable : frontDrawable);
    }

    public boolean isFlipped() {
        return flipped;
    }
}
