/*
 * Custom bar view that inflates its layout into itself, shows a title and wires two icons to open
 * SettingsActivity and MyCarsActivity. The constructor does all of this once, and setTitle can
 * replace the title afterwards.
 */
package com.tortetia.salon.skoda.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetia.salon.skoda.MyCarsActivity;
import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.SettingsActivity;

/**
 * Bar on top of every screen: the screen title, a settings icon and a my-cars icon. The title
 * starts as the activity's title.
 */
public class ActionbarView extends LinearLayout {

    private TextView tvTitle;

    public ActionbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot set to true adds the inflated children to this LinearLayout, so the
        // findViewById calls below search this view's own children.
        LayoutInflater.from(context).inflate(R.layout.view_actionbar, this, true);
        tvTitle = (TextView) findViewById(R.id.tv_actionbar_title);

        // The layout editor has no activity behind the view.
        if (!isInEditMode()) {
            // Only an Activity context has a title to copy; any other context leaves the text the
            // layout defines.
            if (context instanceof Activity)
                tvTitle.setText(((Activity) context).getTitle());

            ImageView imgSettings = (ImageView) findViewById(R.id.view_actionbar_settings);
            imgSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts the screen through the context that was given to the
                    // constructor.
                    getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
                }
            });

            ImageView imgMyCars = (ImageView) findViewById(R.id.view_actionbar_my_vw);
            imgMyCars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), MyCarsActivity.class));
                }
            });
        }
    }

    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }
}
