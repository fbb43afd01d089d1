/*
 * Drives a progress overlay that must already exist in the activity's layout: a container, a
 * progress bar, a message text and an OK button, all looked up by id in the constructor. start
 * shows the container with only the progress bar. onComplete hides the bar and, if showButton is
 * set, reveals the OK button. showMessage puts text into the overlay, and hide removes the whole
 * container.
 */
package com.tortetia.salon.skoda.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;

public class ProgressStandardHelper {

    private TextView tvMessage;

    private Button btnOK;

    private ProgressBar progressBar;

    private final Activity activity;

    private View indicatorContainerView;

    /**
     * Set to true only by showMessage and to false only by hide; start leaves it unchanged, so it
     * tracks whether a message was shown and not yet hidden.
     */
    private boolean isVisible;

    private boolean showButton;

    public ProgressStandardHelper(Activity activity, boolean showButton, boolean assignAction) {
        this.activity = activity;

        indicatorContainerView = activity.findViewById(R.id.indicator_content);
        tvMessage = (TextView) activity.findViewById(R.id.tv_progress_complete);
        progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        btnOK = (Button) activity.findViewById(R.id.btn_indicator_confirm);
        // The button starts hidden, and only onComplete can reveal it, and only when showButton is
        // true.
        btnOK.setVisibility(View.GONE);
        this.showButton = showButton;

        // With assignAction the OK button closes the overlay; without it the button gets no
        // listener here.
        if (assignAction) btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void hide() {
        indicatorContainerView.setVisibility(View.GONE);
        isVisible = false;
    }

    public void showMessage(String message) {
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
        isVisible = true;
    }

    public void start() {
        tvMessage.setVisibility(View.GONE);
        btnOK.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        indicatorContainerView.setVisibility(View.VISIBLE);
    }

    public void onComplete() {
        progressBar.setVisibility(View.GONE);
        if (showButton) btnOK.setVisibility(View.VISIBLE);
    }

    public boolean isVisible() {
        return isVisible;
    }
}
