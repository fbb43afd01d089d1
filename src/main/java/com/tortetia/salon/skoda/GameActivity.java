/*
 * Runs a timed memory game on a grid of 36 shuffled cards and keeps the best finishing time on the
 * device. The start button deals a new deck, starts a one-second Timer whose ticks update the
 * clock on the UI thread, and tells the adapter that play has begun. Pressing the button again
 * cancels the timer. When a MemoGameDone event arrives on the bus, the handler stops the clock,
 * compares the last ticked time with the stored record and shows a dialog. The record lives in
 * TinyDB under memoRecordTime, where 0 means none is stored yet.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.tortetia.salon.skoda.adapters.GameArrayAdapter;
import com.tortetia.salon.skoda.api.model.GameItem;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.MemoGameDone;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.tortetia.salon.skoda.utils.TinyDB;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends BaseAppCompatActivity {

    private static final String TAG = "GameActivity";

    private GameArrayAdapter adapter;
    private GridView gvGame;
    private Button btnStartGame;
    /**
     * True while a game is running. The button toggles it, and the adapter receives each new
     * value.
     */
    private boolean startGame;
    private TextView tvTimeValue;
    private Timer timer;
    /**
     * startTime is the uptime when start was pressed. updatedTime holds the elapsed time as of the
     * last tick, and a finished game is measured by that value.
     */
    private long startTime = 0L;
    private long timeInMilliseconds = 0L;
    private long updatedTime = 0L;
    private long timeSwapBuff = 0L;
    private TextView tvRecordValue;
    /**
     * Best time in milliseconds, with 0 when no record is stored. A lower time is better.
     */
    private long recordTime = 0L;
    private List<GameItem> gameItems;

    private ProgressStandardHelper progressHelper;
    private TinyDB tinydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        tinydb = new TinyDB(getApplicationContext());

        startGame = false;
        progressHelper = new ProgressStandardHelper(this, true, true);
        gvGame = (GridView) findViewById(R.id.gv_game);
        tvTimeValue = (TextView) findViewById(R.id.tv_time_value);
        // A deck is dealt at once so the grid is filled before the first start. Each press of
        // start deals a fresh one.
        loadCards();

        tvRecordValue = (TextView) findViewById(R.id.tv_record_value);
        doGetLastRecord();

        btnStartGame = (Button) findViewById(R.id.btn_start_game);
        btnStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!startGame) {
                    // Because this click runs on the UI thread, runOnUiThread inside loadCards
                    // runs its work at once, so the new adapter already exists when setStartGame
                    // is called below.
                    loadCards();
                    ((TextView) v).setText("Przerwij");
                    startGame = true;
                    startTime = SystemClock.uptimeMillis();
                    timer = new Timer();
                    // The TimerTask runs on the Timer's own thread, first at once and then every
                    // 1000 ms, so it only posts the tick to the UI thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TimerMethod();
                        }
                    }, 0, 1000);
                } else {
                    ((TextView) v).setText("Rozpocznij");
                    startGame = false;
                    // Stopping leaves the clock text as it was. The next start resets startTime
                    // and deals a new deck.
                    timer.cancel();
                }
                adapter.setStartGame(startGame);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity is registered only while it is visible, so a MemoGameDone posted while it
        // is stopped is not delivered here.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // A game left running would keep ticking on the Timer's thread.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void TimerMethod() {
        runOnUiThread(Timer_Tick);
    }

    /**
     * Reads the stored best time and shows it as hh:mm:ss. With no record, the default of 0 shows
     * as 00:00:00.
     */
    private void doGetLastRecord() {
        recordTime = tinydb.getLong("memoRecordTime", 0);
        int secs = (int) (recordTime / 1000);
        int mins = secs / 60;
        int hrs = mins / 60;
        mins = mins % 60;
        secs = secs % 60;

        tvRecordValue.setText(String.format("%02d", hrs) + ":"
                + String.format("%02d", mins) + ":"
                + String.format("%02d", secs));
    }

    private void loadCards() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressHelper.start();

                // Builds a pool of 36 card numbers, from 35 down to 0, then draws them at random
                // without putting any back, so each number lands in the deck exactly once and in
                // random order.
                gameItems = new ArrayList<>(36);
                List<Integer> integerList = new ArrayList<Integer>();
                for (int i = 35; i >= 0; i--) {
                    integerList.add(new Integer(i));
                }

                Random rand = new Random();
                for (int i = 35; i >= 0; i--) {
                    int t = 0;
                    // The pool holds i + 1 entries, and any of them can be drawn. nextInt needs a
                    // positive bound, so the last pass takes index 0, the only entry left.
                    if (i > 0) {
                        t = rand.nextInt(i + 1);
                    }
                    t = integerList.remove(t).intValue();
                    // Numbers come in pairs that share a picture: t - (t/2 + t%2) + 1 gives 1 for
                    // 0 and 1, 2 for 2 and 3, and so on up to 18 for 34 and 35. The deck therefore
                    // holds 18 pairs named img_k1 to img_k18, while t itself keeps the two cards
                    // of a pair apart.
                    gameItems.add(new GameItem("img_k" + (t - (t / 2 + t % 2) + 1), (t - (t / 2 + t % 2) + 1), t));
                    Log.e(TAG, "t=" + (t - (t / 2 + t % 2) + 1));
                }

                adapter = new GameArrayAdapter(GameActivity.this, R.layout.grid_item_game, gameItems);
                gvGame.setAdapter(adapter);
                progressHelper.hide();
            }
        });
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            // Elapsed time is taken from uptimeMillis, which does not jump when the wall clock is
            // changed. For 3725000 ms the split gives 3725 s, 62 min and 1 h, leaving 2 min and 5
            // s, so the clock shows 01:02:05.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            int hrs = mins / 60;
            mins = mins % 60;
            secs = secs % 60;

            tvTimeValue.setText(String.format("%02d", hrs) + ":"
                    + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
        }
    };

    @Subscribe
    public void onMemoGameDone(MemoGameDone event) {
        // The time judged here is updatedTime from the last tick, which can be up to a second
        // behind the finish. The record label copies the clock text, which shows that same tick.
        btnStartGame.setText("Rozpocznij");
        startGame = false;
        timer.cancel();
        String message = "";

        // A stored 0 means there is no record, so the first finish always becomes the record.
        // After that, only a strictly lower time replaces it.
        if (recordTime == 0 || recordTime > updatedTime) {
            tinydb.putLong("memoRecordTime", updatedTime);
            tvRecordValue.setText(tvTimeValue.getText());
            recordTime = updatedTime;
            message = "Gratulacje!\nPobiłeś swój rekord!";
        }else {
            message = "Gratulacje!\nUkończyłeś grę.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Memo");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();

    }
}
