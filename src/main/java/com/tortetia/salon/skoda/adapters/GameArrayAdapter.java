/*
 * Runs a card-matching memory game in a grid, where each cell is a FlipImageView whose flipped
 * face is a drawable looked up by the item's thumbnail name. Taps do nothing until
 * setStartGame(true) is called. The first tap flips one card and remembers it. The second tap
 * flips another card and either records the pair as matched by key or flips both back after 500
 * ms. The selection lives in adapter fields shared by every cell's click listener, and matched
 * keys collect in oppenedImages until 18 are present, when a MemoGameDone event is posted on the
 * bus.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.GameItem;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.MemoGameDone;
import com.tortetia.salon.skoda.patterns.ViewHolder;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GameArrayAdapter extends ArrayAdapter<GameItem> {

    private final static String TAG = GameArrayAdapter.class.getSimpleName();
    /**
     * Bound to the thread that builds the adapter; it delays flipping back a mismatched pair so
     * the player sees both faces first.
     */
    final Handler mHandler = new Handler();
    /**
     * First card of the current turn; null means no card is waiting for its partner.
     */
    private GameItem firstItem;
    private View firstView;
    /**
     * Non-null only between a mismatching second tap and the delayed reset, and the second-tap
     * branch requires it to be null, so taps in that window are ignored.
     */
    private GameItem secondItem;
    private View secondView;
    private FlipImageView imgThumbnail;
    /**
     * Maps each matched key to one item of its pair. Cards with a key here ignore taps, and the
     * map's size counts completed pairs.
     */
    private ConcurrentHashMap<Integer, GameItem> oppenedImages = new ConcurrentHashMap();
    private boolean startGame = false;

    public GameArrayAdapter(Context context, int textViewResourceId, List<GameItem> list) {
        super(context, textViewResourceId, list);
    }

    /**
     * Clears only the current turn's selection; pairs already in oppenedImages stay matched.
     */
    public void setStartGame(boolean startGame) {
        this.startGame = startGame;
        this.firstItem = null;
        this.firstView = null;
        this.secondItem = null;
        this.secondView = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_game, parent, false);
        }
        final GameItem gameItem = getItem(position);
        imgThumbnail = ViewHolder.get(convertView, R.id.game_item_image);
        // The thumbnail must name a drawable resource in the app package; otherwise resID is 0 and
        // the getDrawable calls below throw Resources.NotFoundException.
        int resID = getContext().getResources().getIdentifier(gameItem.getThumbnail(), "drawable", getContext().getPackageName());
        // Context.getDrawable exists only from API 21, so older devices use the Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgThumbnail.setFlippedDrawable(getContext().getDrawable(resID));
        } else {
            imgThumbnail.setFlippedDrawable(getContext().getResources().getDrawable(resID));
        }
        imgThumbnail.setInterpolator(new AccelerateInterpolator());
        // The listener is set again on every bind, so a recycled cell always acts for the item at
        // its current position.
        imgThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startGame && !oppenedImages.containsKey(gameItem.getKey())) {

                    // już widać że wiemy..., puste
                    if (firstItem == null) {
                        firstItem = gameItem;
                        firstView = v;
                        ((FlipImageView) v).toggleFlip();
                    } else if (firstItem != null & secondItem == null) {
                        // czyżby była to ta sama karta, jeśli nie to walczymy!
                        if (firstItem != gameItem) {
                            secondItem = gameItem;
                            secondView = v;
                            ((FlipImageView) v).toggleFlip();
                            // Example: keys 7 and 7 match, both cards stay face up and the turn
                            // resets at once. Keys 7 and 3 fall to the delayed flip-back below.
                            if (firstItem != null && secondItem != null && firstItem.getKey() == secondItem.getKey()) {
                                oppenedImages.put(firstItem.getKey(), firstItem);
                                firstItem = null;
                                firstView = null;
                                secondItem = null;
                                secondView = null;

                                // A count of 18 means every pair is matched, because only one
                                // entry is stored per matched key.
                                if (oppenedImages.size() == 18) {
                                    BusProvider.getInstance().post(new MemoGameDone());
                                }
                            } else {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (firstView != null) {
                                            ((FlipImageView) firstView).toggleFlip();
                                        }
                                        if (secondView != null) {
                                            ((FlipImageView) secondView).toggleFlip();
                                        }

                                        // The selection is cleared only after both cards flip
                                        // back, so taps during the 500 ms delay are refused.
                                        firstItem = null;
                                        firstView = null;
                                        secondItem = null;
                                        secondView = null;
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            }
        });

        return convertView;
    }
}
