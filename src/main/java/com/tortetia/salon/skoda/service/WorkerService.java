/*
 * Runs as a long-lived Android service that holds the logged-in user's data (user, cars,
 * consultant, default car, dealer locations and beacon notifications) in memory, mirrors it in
 * TinyDB and answers activities' requests posted on the Otto bus. Activities hand over a fresh
 * login through a local broadcast. When the service starts, or the network comes back while nobody
 * is logged in, it logs in again from the stored credentials. Each REST call goes through RxJava
 * on a new thread and delivers its result on the main thread. Bluetooth state switches Estimote
 * beacon scanning on and off: entering the region starts ranging, and each ranged beacon is
 * matched against the notification list to post a system notification.
 */
package com.tortetia.salon.skoda.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.tortetia.salon.skoda.AccessoriesActivity;
import com.tortetia.salon.skoda.AssistanceActivity;
import com.tortetia.salon.skoda.DashboardActivity;
import com.tortetia.salon.skoda.EntertainmentActivity;
import com.tortetia.salon.skoda.FinancialActivity;
import com.tortetia.salon.skoda.MySkodaActivity;
import com.tortetia.salon.skoda.NannyActivity;
import com.tortetia.salon.skoda.NotificationActivity;
import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.SaloonActivity;
import com.tortetia.salon.skoda.ServiceActivity;
import com.tortetia.salon.skoda.UsedCarsActivity;
import com.tortetia.salon.skoda.api.ITortetiaService;
import com.tortetia.salon.skoda.api.TortetiaFactory;
import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.Consultant;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.Notification;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.AuthCar;
import com.tortetia.salon.skoda.api.response.AuthLogin;
import com.tortetia.salon.skoda.api.response.CarDelete;
import com.tortetia.salon.skoda.api.response.HistoryDelete;
import com.tortetia.salon.skoda.api.response.Locations;
import com.tortetia.salon.skoda.api.response.Notifications;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.AddNewCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeleteCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeleteHistoryEvent;
import com.tortetia.salon.skoda.eventBus.event.DeletedCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeletedHistoryEvent;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.GetLastBeacon;
import com.tortetia.salon.skoda.eventBus.event.GetLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.NetworkDisabledEvent;
import com.tortetia.salon.skoda.eventBus.event.NetworkEnabledEvent;
import com.tortetia.salon.skoda.eventBus.event.RefreshDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.ResponseLastBeacon;
import com.tortetia.salon.skoda.eventBus.event.ResponseLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.eventBus.event.UpdateCarEvent;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.TinyDB;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Returns START_STICKY so the system recreates it after a kill. Activities reach it through the
 * two local broadcast actions below, through Otto events, or by binding.
 */
public class WorkerService extends Service {

    /**
     * Static so activities can check it without binding. It is set true on every onStartCommand
     * and false in onDestroy.
     */
    public static boolean isRunning = false;
    public static boolean isRegistering = false;
    /**
     * True after SET_LOGGED_USER or a relogin that succeeds; false on create, on a failed relogin
     * and on destroy. While it is false, onStartCommand and the connectivity receiver start a
     * relogin.
     */
    public static Boolean isLogged = false;

    private ITortetiaService apiService;
    private static final String TAG = "WorkerService";
    /**
     * These fields stay null until the server or TinyDB fills them. The event handlers below fall
     * back to the TinyDB copies under the keys "locations", "notifications", "cars", "user",
     * "consultant" and "defaultCar".
     */
    private List<Location> locations;
    private List<Notification> notifications;
    private List<Car> cars;
    private User user;
    private Consultant consultant;
    private Car defaultCar;
    private IntentFilter serviceIntentFiler;

    private BeaconManager beaconManager;
    private BluetoothAdapter btAdapter;
    /**
     * UUID, major and minor are all null, so with the Estimote SDK this region matches every
     * beacon. Monitoring and ranging both use it.
     */
    private Region region = new Region("Salon", null, null, null);
    /**
     * Keyed by beacon, with its major as the value. It is cleared on region exit, on scan stop and
     * when the beacon service becomes ready. Only its emptiness is read, by onGetLastBeacon.
     */
    private ConcurrentHashMap<Beacon, Integer> beaconsFoundInScanCycle;
    /**
     * Major of the last beacon in the latest ranging callback. Clearing the map does not reset it,
     * so onGetLastBeacon checks the map before reporting it.
     */
    private int lastBeaconMajor = 0;

    //odbieranie informacji od aktywności
    private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SET_LOGGED_USER needs a "user" extra: without it, user.getIdUser() below throws a
            // NullPointerException. The "cars" and "consultant" extras are optional and keep their
            // earlier values when absent.
            if (intent.getAction().equals(WorkerService.SET_LOGGED_USER)) {
                user = intent.getParcelableExtra("user");
                tinydb.putObject("user", user);
                if (intent.hasExtra("cars")) {
                    cars = intent.getParcelableArrayListExtra("cars");
                    // getParcelableArrayListExtra returns an ArrayList, so the raw cast for
                    // putListObject holds.
                    tinydb.putListObject("cars", (ArrayList) cars);
                }
                if (intent.hasExtra("consultant")) {
                    consultant = intent.getParcelableExtra("consultant");
                    tinydb.putObject("consultant", consultant);
                }
                // Stored in SharedPreferences below, where doRelogin reads them back after a
                // restart or a network loss.
                String login = intent.getStringExtra("login");
                String password = intent.getStringExtra("password");

                // Asynchronous: defaultCar is filled in later on the main thread, not before this
                // method returns.
                doGetDefaultCar(user.getIdUser());

                SharedPreferences pref = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                // Each edit() and apply() pair writes one key on its own, so the three keys are
                // persisted separately.
                pref.edit().putLong("idUser", user.getIdUser()).apply();
                pref.edit().putString("login", login).apply();
                pref.edit().putString("password", password).apply();

                // Refreshes the beacon notification list that doFindNotification matches against.
                doGetNotifications();
                synchronized (isLogged) {
                    isLogged = true;
                }
            } else if (intent.getAction().equals(WorkerService.GET_LOGGED_USER)) {
                // The reply is sent as a local broadcast whose action is whatever string the
                // caller puts in the "action" extra.
                String callBack = intent.getStringExtra("action");
                sendLoggedUserToActivity(callBack);
            }
        }
    };

    //odbieranie statusu połączenia
    private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        // Fires on connectivity and Wi-Fi state changes. A broadcast without extras is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                // When online, it logs in again only if not already logged in. Locations and
                // notifications are refreshed every time, and then NetworkEnabledEvent is posted.
                if (ni != null && ni.isConnected()) {
                    Log.v(TAG, "Włączono dostęp do sieci");
                    if (!isLogged) {
                        doRelogin();
                    }
                    doGetLocation();
                    doGetNotifications();
                    BusProvider.getInstance().post(new NetworkEnabledEvent());
                } else {
                    // NetworkDisabledEvent is posted only when EXTRA_NO_CONNECTIVITY is true. A
                    // Wi-Fi state change without that extra posts nothing.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (noConnectivity) {
                        Log.e(TAG, "Wyłączono dostęp do sieci");
                        BusProvider.getInstance().post(new NetworkDisabledEvent());
                    }
                }
            }
        }
    };

    /**
     * Created in onCreate before any cache read. Every cached field uses it as its persistent
     * copy.
     */
    protected TinyDB tinydb;
    /**
     * Maps a beacon major to the notification last shown for it, along with its lastShown time.
     * doFindNotification uses it to hold back repeats until the refresh interval has passed.
     */
    private ConcurrentHashMap<Integer, Notification> notificationsShowed;
    private NotificationManager mNotificationManager;

    /**
     * Values of Notification.getType(). Type 1 opens NotificationActivity with the title and
     * description; type 2 opens an activity chosen by the action number. Any other type shows
     * nothing.
     */
    public static final int NOTIFICATION_TYPE_CUSTOM = 1;
    public static final int NOTIFICATION_TYPE_ACTIVITY = 2;

    //odbieranie statusu bluetooth
    private BroadcastReceiver btReceiver = new BroadcastReceiver() {
        // STATE_OFF stops scanning and STATE_ON starts it again. The turning-on and turning-off
        // states fall through the switch and change nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        stopScan();
                        Log.e(TAG, "Stop scann");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        initializeScan();
                        Log.e(TAG, "Start scann");
                        break;
                }
            }
        }
    };

    //binder
    public class LocalBinder extends Binder {
        WorkerService getService() {
            return WorkerService.this;
        }
    }

    /**
     * Each action is used both in the receiver's filter and by the activities that send it, so the
     * strings must match exactly.
     */
    public static final String SET_LOGGED_USER = "com.tortetia.salon.skoda.service.set_logged_user";
    public static final String GET_LOGGED_USER = "com.tortetia.salon.skoda.service.get_logged_user";
    public static final String ESTIMOTE_PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    /**
     * A single binder instance, so every bound client gets the same service object.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Created in onCreate, acquired in onStartCommand and released in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");
        // The flag is static and outlives a single service instance in the process, so a fresh
        // instance starts as logged out.
        synchronized (isLogged) {
            isLogged = false;
        }
        beaconsFoundInScanCycle = new ConcurrentHashMap<Beacon, Integer>();
        notificationsShowed = new ConcurrentHashMap<Integer, Notification>();
        // From here until the unregister call in onDestroy, the @Subscribe methods below receive
        // bus events.
        BusProvider.getInstance().register(this);
        tinydb = new TinyDB(getApplicationContext());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Restores the last downloaded notification list, so beacon matching works before the
        // network answers.
        notifications = (List<Notification>) (List) tinydb.getListObject("notifications", Notification.class);

        serviceIntentFiler = new IntentFilter(SET_LOGGED_USER);
        serviceIntentFiler.addAction(GET_LOGGED_USER);
        // Only the app's own activities reach this receiver: it is registered locally, not system-wide.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceBroadcastReceiver, serviceIntentFiler);
        // The Retrofit client for the REST API. Every request method below builds its call from
        // this instance.
        apiService = TortetiaFactory.createRetrofitService(ITortetiaService.class, "http://api.salon.example/");

        IntentFilter filterConnection = new IntentFilter();
        filterConnection.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filterConnection.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mConnReceiver, filterConnection);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btReceiver, filter);

        // Locations are fetched at once only when online. Otherwise the event handlers read them
        // from TinyDB.
        if (TortetiaUtils.isNetworkConnection(getApplicationContext())) {
            doGetLocation();
        }

        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkerService");
        // Held once however many start commands come, and released once in onDestroy.
        mWakeLock.setReferenceCounted(false);

        // Screen-off starts NannyActivity through mBRScreen.
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mBRScreen, theFilter);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on hardware without Bluetooth. Scanning starts here only when an
        // adapter exists and is enabled; otherwise it waits for btReceiver to see STATE_ON.
        btAdapter = bluetoothManager.getAdapter();
        beaconManager = new BeaconManager(this);

        if ((btAdapter != null) && (btAdapter.isEnabled())) {
            initializeScan();
        }
    }

    private void initializeScan() {

        beaconManager.setBackgroundScanPeriod(700, 300);
        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
            @Override
            public void onBeaconsDiscovered(Region region, List<Beacon> list) {
                // Every beacon in the callback is recorded and checked, and lastBeaconMajor ends
                // up as the major of the last beacon in the list.
                for (Beacon beacon : list) {
                    beaconsFoundInScanCycle.put(beacon, beacon.getMajor());
                    lastBeaconMajor = beacon.getMajor();

                    // The distance is capped at 6.0 and used only for this log line. Matching in
                    // doFindNotification uses computeProximity instead.
                    double distance = Math.min(Utils.computeAccuracy(beacon), 6.0);
                    Log.e(TAG, "bikon:" + beacon.getMajor() + "distance: " + distance + " proximity from accur:" + Utils.proximityFromAccuracy(distance) + " prox: " + Utils.computeProximity(beacon));
                    // Starts a separate thread for each beacon in each ranging cycle.
                    doFindNotification(beacon);
                }
            }
        });

        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {

            @Override
            public void onEnteredRegion(Region r, List<Beacon> list) {
                Log.e(TAG, "wejscie w region" + r.getMajor() + " " + list.size());
                // Ranges on the region passed in, which is the all-beacons region, so each beacon
                // in range is reported every cycle.
                beaconManager.startRanging(r);
            }

            @Override
            public void onExitedRegion(Region region) {
                Log.e(TAG, "wyjscie z regionu");
                beaconManager.stopRanging(region);
                // After leaving the region the map is empty, so onGetLastBeacon reports 0.
                beaconsFoundInScanCycle.clear();

            }
        });

        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                Log.e(TAG, "Start scann");
                // Monitoring can start only once the beacon service is connected, which is why it
                // sits in this callback.
                beaconManager.startMonitoring(region);
                beaconsFoundInScanCycle.clear();
            }
        });
    }

    private void stopScan() {
        // Clearing the map also makes onGetLastBeacon report 0 until a beacon is seen again.
        beaconManager.stopMonitoring(region);
        beaconManager.disconnect();
        beaconsFoundInScanCycle.clear();
        Log.e(TAG, "beacons cleared");
    }

    private void doFindNotification(final  Beacon beacon) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (notifications != null && notifications.size() > 0) {
                    for (Notification notification : notifications) {
                        int proximity = 0;
                        boolean notificationShow = false;

                        if (Utils.computeProximity(beacon).equals(Utils.Proximity.FAR)) {
                            proximity = 3;
                        } else if (Utils.computeProximity(beacon).equals(Utils.Proximity.NEAR)) {
                            proximity = 2;
                        } else if (Utils.computeProximity(beacon).equals(Utils.Proximity.IMMEDIATE)) {
                            proximity = 1;
                        }

                        // The first sighting of a major that has no entry in notificationsShowed
                        // fires at once.
                        if (notification.getMajor() == beacon.getMajor() && !notificationsShowed.containsKey(beacon.getMajor())
                                && proximity != 0 && proximity <= notification.getRange()) {
                            notificationShow = true;
                        }
                        else if (notification.getMajor() == beacon.getMajor() && notificationsShowed.containsKey(beacon.getMajor())
                                        && proximity != 0 && proximity <= notification.getRange()) {
                            // This major was shown before, so it fires again only when lastShown
                            // plus refresh minutes lies in the past. For example, lastShown 10:00
                            // with refresh 15 fires again from 10:15 onward.
                            Notification notify = notificationsShowed.get(beacon.getMajor());
                            Calendar cal = Calendar.getInstance();

                            // An entry with no recorded time fires at once.
                            if (cal == null || notify == null || notify.getLastShown() == null) {
                                notificationShow = true;
                            } else {
                                cal.setTime(notify.getLastShown());
                                cal.add(Calendar.MINUTE, notification.getRefresh());
                                Log.e(TAG, "MAJOR:"+beacon.getMajor()+" CZASY: " + cal.getTime().getTime() + " < " + new Date().getTime());
                                if (cal.getTime().getTime() < new Date().getTime()) {
                                    notificationShow = true;
                                }
                            }

                        }

                        if (notificationShow) {
                            Log.e(TAG, "Notyfikacja bikon: " + beacon.getMajor() + " proximity: " + proximity);
                            // Stamps the time on the list object itself and stores it under its
                            // major, which equals the beacon's major here. Later checks for that
                            // major read this time.
                            notification.setLastShown(new Date());
                            notificationsShowed.put(notification.getMajor(), notification);
                            doShowNotification(beacon.getMajor(), notification.getType(), notification.getAction(), notification.getTitle(), notification.getDescription());
                        }
                    }
                } else {
                    // With no list loaded, it asks the server for this beacon's notification. This
                    // happens for each ranged beacon as long as the list stays empty.
                    doGetNotification(beacon.getMajor());
                }
            }
        }).start();
    }

    private void doShowNotification(int major, int type, int action, String title, String description) {

        Intent intent = null;
        boolean showNotification = true;
        Log.e(TAG, "bikon:" + major + " type: " + type + " action: " + action);

        switch (type) {
            case NOTIFICATION_TYPE_CUSTOM: {
                intent = new Intent(this, NotificationActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("description", description);
                break;
            }
            case NOTIFICATION_TYPE_ACTIVITY: {
                switch (action) {
                    case 1: {
                        intent = new Intent(this, MySkodaActivity.class);
                        break;
                    }
                    case 2: {
                        intent = new Intent(this, SaloonActivity.class);
                        break;
                    }
                    case 3: {
                        intent = new Intent(this, ServiceActivity.class);
                        break;
                    }
                    case 4: {
                        intent = new Intent(this, AccessoriesActivity.class);
                        break;
                    }
                    case 5: {
                        intent = new Intent(this, FinancialActivity.class);
                        break;
                    }
                    case 6: {
                        intent = new Intent(this, UsedCarsActivity.class);
                        break;
                    }
                    case 7: {
                        intent = new Intent(this, AssistanceActivity.class);
                        break;
                    }
                    case 8: {
                        intent = new Intent(this, EntertainmentActivity.class);
                        break;
                    }
                    default: {
                        intent = new Intent(this, DashboardActivity.class);
                        break;
                    }
                }
                break;
            }
            default: {
                Log.e(TAG, "Nierozpoznany typ notyfikacji:" + type);
                showNotification = false;
                break;
            }
        }
        if (showNotification) {
            // FLAG_UPDATE_CURRENT swaps in the new intent's extras, so a replaced custom
            // notification opens with its latest title and description.
            PendingIntent pIntent = PendingIntent.getActivity(this, major, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Auto-cancel removes the notification when tapped. Only-alert-once keeps the sound
            // from replaying when the same id is posted again while still showing.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(title)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setWhen(System.currentTimeMillis());

            mBuilder.setContentIntent(pIntent);
            mNotificationManager.notify(major, mBuilder.build());
        }
    }

    private void doGetNotification(final int major) {

        apiService.getBeacon(major)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<com.tortetia.salon.skoda.api.response.Beacon>() {
                    @Override
                    public final void onCompleted() {
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, " doGetNotification" + e.getMessage());
                    }

                    @Override
                    public final void onNext(com.tortetia.salon.skoda.api.response.Beacon response) {

                        if (response.getNotifications().size() > 0) {
                            notificationsShowed.put(major, response.getNotifications().get(0));

                            Log.e(TAG, "Beacon:" + response.getNotifications().get(0).getTitle());
                            doShowNotification(major, response.getNotifications().get(0).getType(),
                                    response.getNotifications().get(0).getAction(),
                                    response.getNotifications().get(0).getTitle(),
                                    response.getNotifications().get(0).getDescription());
                        } else {
                            Log.e(TAG, "Brak notyfikacji");

                            // An empty response shows nothing and logs the first server error, if
                            // any.
                            if (response.getErrors() != null && response.getErrors().size() > 0) {
                                Log.e(TAG, " beacons error" + response.getErrors().get(0));
                            }
                        }
                    }
                });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the same instance that the started service uses.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start acquires the wake lock. Because it is not reference-counted, the single
        // release in onDestroy frees it. The incoming intent is not read, so the null intent of a
        // sticky restart does no harm.
        super.onStartCommand(intent, flags, startId);
        mWakeLock.acquire();
        Log.e(TAG, "START_STICKY SERVICE");

        isRunning = true;
        // Relogin, locations and notifications are requested in parallel. None of their results
        // has arrived when this method returns.
        if (!isLogged) {
            doRelogin();
            doGetLocation();
            doGetNotifications();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceBroadcastReceiver);
        unregisterReceiver(mConnReceiver);
        BusProvider.getInstance().unregister(this);
        isRunning = false;
        synchronized (isLogged) {
            isLogged = false;
        }
        mWakeLock.release();
        unregisterReceiver(btReceiver);
        unregisterReceiver(mBRScreen);
        super.onDestroy();
    }

    private void sendLoggedUserToActivity(String action) {
        // Sends the in-memory user under "user". It is null until a login, a relogin or a cache
        // read in an event handler has set it.
        Intent intent = new Intent(action);
        intent.putExtra("user", user);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void doGetLocation() {
        // On success, locations are replaced and cached. On failure, the cached list is used
        // instead, with a single placeholder of id 0 when the cache is empty. Both callbacks run
        // on the main thread.
        apiService.locations()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Locations>() {
                    @Override
                    public final void onCompleted() {
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, "Brak lokalizacji:" + e.getMessage());

                        // The cached locations stay in use; the placeholder only stands in for none.
                        List<Location> locations = (List<Location>) (List) tinydb.getListObject("locations", Location.class);
                        if (locations.isEmpty()) {
                            locations.add(new Location(0L, "Brak lokalizacji", "Brak lokalizacji"));
                        }
                        WorkerService.this.locations = locations;
                    }

                    @Override
                    public final void onNext(Locations response) {
                        locations = response.getLocations();
                        tinydb.putListObject("locations", (ArrayList) response.getLocations());
                    }
                });
    }

    private void doGetNotifications()
    {
        apiService.getNotifications()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Notifications>(){

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Notifications error" + e.getMessage());
                        notifications = (List<Notification>) (List) tinydb.getListObject("notifications", Notification.class);
                    }

                    @Override
                    public void onNext(Notifications response) {

                        if (response != null && response.getNotifications() != null) {
                            Log.e(TAG, "Pobrałem notyfikacje:" + response.getNotifications().size());
                            notifications = response.getNotifications();
                            tinydb.putListObject("notifications", (ArrayList) response.getNotifications());
                        } else {
                            notifications = (List<Notification>) (List) tinydb.getListObject("notifications", Notification.class);
                        }
                    }
                });
    }

    private void doGetDefaultCar(Long idUser) {
        // Fetches the user's default car from the server. An error nulls defaultCar but leaves the
        // "defaultCar" cache entry in place, so onGetDefaultCarEvent and onGetUserEvent reload it
        // from TinyDB.
        apiService.authCar(idUser)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthCar>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "DefaultCar:" + e.getMessage());
                        defaultCar = null;
                    }

                    @Override
                    public void onNext(AuthCar response) {
                        // A response with errors leaves defaultCar unchanged.
                        if (response.getErrors() != null && response.getErrors().size() > 0) {
                            Log.e(TAG, "DefaultCar: " + response.getErrors().get(0));
                        } else {
                            if (response.getCar() != null) {
                                defaultCar = response.getCar();
                                tinydb.putObject("defaultCar", defaultCar);
                                Log.v(TAG, "DefaultCar:" + defaultCar.getName());
                            } else {
                                Log.e(TAG, "DefaultCar: nie zdefiniowano domyślnego auta");
                            }
                        }
                    }
                });
    }

    private void doRelogin() {
        // Reads the credentials saved by the SET_LOGGED_USER receiver. When either one is missing,
        // nothing is requested and isLogged keeps its value.
        Log.v(TAG, "Wymuszenie ponownego zalogowania");
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        String login, password;
        login = pref.getString("login", null);
        password = pref.getString("password", null);

        if (login != null && password != null) {
            apiService.authLogin(login, password)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<AuthLogin>() {

                        @Override
                        public final void onCompleted() {
                            Log.i(TAG, "User login complete");
                        }

                        @Override
                        public final void onError(Throwable e) {
                            Log.e(TAG, "User login failed:" + e.getMessage());
                            synchronized (isLogged) {
                                isLogged = false;
                            }
                        }

                        @Override
                        public final void onNext(AuthLogin response) {

                            // A response with errors is only logged and leaves isLogged unchanged.
                            // Only a transport error sets it false.
                            if (response.getErrors() != null && response.getErrors().size() > 0) {
                                Log.e(TAG, "authlogin" + response.getErrors().get(0));
                            } else {
                                // On success it replaces user, cars and consultant both in memory
                                // and in the cache, marks the service logged in, and only then
                                // requests the default car, which needs the new user id.
                                Log.i(TAG, "User id:" + response.getUser().getIdUser());
                                user = response.getUser();
                                tinydb.putObject("user", user);

                                cars = response.getCars();
                                tinydb.putListObject("cars", (ArrayList)response.getCars());

                                consultant = response.getConsultant();
                                tinydb.putObject("consultant", consultant);

                                synchronized (isLogged) {
                                    isLogged = true;
                                }
                                doGetDefaultCar(user.getIdUser());
                            }
                        }
                    });
        }
        else
        {
            Log.e(TAG, "Przelogowanie niemożliwe, brak usera lub hasła");
        }
    }

    private void setDefaultCar(final Car car)
    {
        apiService.authCar(user.getIdUser(), car.getIdUserCar())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthCar>() {
                    @Override
                    public final void onCompleted() {
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, "setDefaultCar:" + e.getMessage());
                    }

                    @Override
                    public final void onNext(AuthCar response) {
                        if (response.getErrors().size() > 0) {
                            Log.e(TAG, "setDefaultCar:" + response.getErrors().get(0));
                        } else {
                            tinydb.putObject("defaultCar", car);
                            Log.v(TAG, "Ustawiono domyślny samochód:" + response.getCar().getIdUserCar());
                        }
                    }
                });
    }

    private BroadcastReceiver mBRScreen = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.e(TAG,"screen_off1");
                Intent nannyIntent = new Intent(context, NannyActivity.class);
                nannyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(nannyIntent);
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Log.e(TAG,"screen_on");
            }
        }
    };

//Events
    @Subscribe
    public void onGetUserEvent(GetUserEvent gevent) {

        if (locations == null) {
            locations = (List<Location>) (List) tinydb.getListObject("locations", Location.class);
            Log.e(TAG, "BRAK LOKALIZACJI!!!!!! ODCZYT Z CACHE");

        }
        if (user == null) {
            user = (User) tinydb.getObject("user", User.class);
        }
        if (cars == null) {
            cars = (List<Car>) (List) tinydb.getListObject("cars", Car.class);
        }

        if (locations != null && user != null) {
            if (defaultCar == null)
                defaultCar = (Car) tinydb.getObject("defaultCar", Car.class);
            if (defaultCar != null) {
                BusProvider.getInstance().post(new ResponseUserEvent(user, locations, cars, defaultCar.getIdUserCar()));
            } else {
                BusProvider.getInstance().post(new ResponseUserEvent(user, locations, cars, 0L));
            }
        }
    }

    @Subscribe
    public void onGetLocationsEvent(GetLocationsEvent gevent) {
        if (locations == null) {
            locations = (List<Location>) (List) tinydb.getListObject("locations", Location.class);
            Log.e(TAG, "BRAK LOKALIZACJI!!!!!!");
            doGetLocation();
        }

        if (user == null) {
            user = (User) tinydb.getObject("user", User.class);
        }

        if (locations != null) {
            BusProvider.getInstance().post(new ResponseLocationsEvent(locations, user != null ? user.getIdLocation() : 0L));
        } else {
            Log.e(TAG, "Brak lokalizacji w cache");
        }
    }

    @Subscribe
    public void onAddNewCarEvent(AddNewCarEvent event) {
        cars.add(event.getCar());
        tinydb.putListObject("cars", (ArrayList) cars);
        if (defaultCar == null) {
            defaultCar = event.getCar();
            setDefaultCar(defaultCar);
        }
    }

    @Subscribe
    public void onDeleteCarEvent(final DeleteCarEvent event)
    {
        apiService.carDelete(event.getCar().getIdUserCar(), user.getIdUser())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CarDelete>() {
                    @Override
                    public final void onCompleted() {
                        WorkerService.this.cars.remove(event.getCar());
                        tinydb.putListObject("cars", (ArrayList) WorkerService.this.cars);
                        if (defaultCar != null && event.getCar().getIdUserCar() != null
                                && event.getCar().getIdUserCar().equals(defaultCar.getIdUserCar())) {
                            WorkerService.this.defaultCar = null;
                            tinydb.remove("defaultCar");
                        }

                        if (defaultCar != null)
                            BusProvider.getInstance().post(new DeletedCarEvent(cars, defaultCar.getIdUserCar(), "Samochód został usunięty"));
                        else
                            BusProvider.getInstance().post(new DeletedCarEvent(cars, 0L, "Samochód został usunięty"));

                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, "setDefaultCarEvent:" + e.getMessage());
                        if (defaultCar != null)
                            BusProvider.getInstance().post(new DeletedCarEvent(cars, defaultCar.getIdUserCar(), e.getMessage()));
                        else
                            BusProvider.getInstance().post(new DeletedCarEvent(cars, 0L, e.getMessage()));
                    }

                    @Override
                    public final void onNext(CarDelete response) {
                    }
                });

    }

    @Subscribe
    public void onDeleteHistory(final DeleteHistoryEvent event)
   {
       apiService.historyDelete(event.getHistory().getIdCarHistory(), event.getHistory().getIdUser())
               .subscribeOn(Schedulers.newThread())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new Subscriber<HistoryDelete>() {
                   @Override
                   public final void onCompleted() {
                       BusProvider.getInstance().post(new DeletedHistoryEvent());
                   }

                   @Override
                   public final void onError(Throwable e) {
                       BusProvider.getInstance().post(new DeletedHistoryEvent(e.getMessage()));
                   }

                   @Override
                   public final void onNext(HistoryDelete response) {
                   }
               });
   }


    @Subscribe
    public void onUpdateCarEvent(UpdateCarEvent event) {
        for (int i = 0; i < cars.size(); i++) {
            if (cars.get(i).getIdUserCar().equals(event.getIdCar())) {
                cars.get(i).setName(event.getName());
                cars.get(i).setEngine(event.getEngine());
                cars.get(i).setVIN(event.getVIN());
                cars.get(i).setYear(event.getYear());
                cars.get(i).setInspectionDate(event.getInspectionDate());
                cars.get(i).setOcDate(event.getInsuranceDate());
            }
        }

        if (defaultCar != null && defaultCar.getIdUserCar().equals(event.getIdCar())) {
            defaultCar.setIdUserCar(event.getIdCar());
            defaultCar.setName(event.getName());
            defaultCar.setEngine(event.getEngine());
            defaultCar.setVIN(event.getVIN());
            defaultCar.setYear(event.getYear());
            defaultCar.setInspectionDate(event.getInspectionDate());
            defaultCar.setOcDate(event.getInsuranceDate());
        }
        tinydb.putListObject("cars", (ArrayList) cars);
    }

    @Subscribe
    public void onGetDefaultCarEvent(GetDefaultCarEvent event) {
        if (defaultCar == null)
            defaultCar = (Car) tinydb.getObject("defaultCar", Car.class);
        if (consultant == null)
            consultant = (Consultant) tinydb.getObject("consultant", Consultant.class);
        BusProvider.getInstance().post(new ResponseDefaultCarEvent(defaultCar, consultant));
    }

    @Subscribe
    public void onRefreshDefaultCarEvent(RefreshDefaultCarEvent event) {
        doGetDefaultCar(user.getIdUser());
    }

    @Subscribe
    public void onGetAssistancePhone(GetDefaultPhone event)
    {
        if (locations == null) {
            locations = (List<Location>) (List) tinydb.getListObject("locations", Location.class);
            Log.e(TAG, "BRAK LOKALIZACJI POBIERAM Z CACHE");

            if (locations == null) {
                Log.e(TAG, "BRAK LOKALIZACJI W CACHE");
            }
        }

        if (user == null) {
            user = (User) tinydb.getObject("user", User.class);
        }
        if (locations != null && user != null) {
            String phone = "";
            boolean bFound = false;
            for (Location loc : locations) {
                // The loop does not stop at a match, so if several locations share the id, the
                // last one wins.
                if (loc.getIdLocation() == user.getIdLocation()) {
                    switch (event.getPhoneType())
                    {
                        case GetDefaultPhone.PHONE_ASSISTANCE:
                        {
                            phone = loc.getAssistancePhone();
                            break;
                        }
                        case GetDefaultPhone.PHONE_SALON:
                        {
                            phone = loc.getSalonPhone();
                            break;
                        }
                        case GetDefaultPhone.PHONE_REPURCHASE:
                        {
                            phone = loc.getRepurchasePhone();
                            break;
                        }
                        case GetDefaultPhone.PHONE_SERVICE:
                        {
                            phone = loc.getServicePhone();
                            break;
                        }
                    }
                    bFound = true;
                }
            }

            // fall back to the first location when the user's own one is not on the list
            if (!bFound && locations.size() > 0) {
                switch (event.getPhoneType())
                {
                    case GetDefaultPhone.PHONE_ASSISTANCE:
                    {
                        phone = locations.get(0).getAssistancePhone();
                        break;
                    }
                    case GetDefaultPhone.PHONE_SALON:
                    {
                        phone = locations.get(0).getSalonPhone();
                        break;
                    }
                    case GetDefaultPhone.PHONE_REPURCHASE:
                    {
                        phone = locations.get(0).getRepurchasePhone();
                        break;
                    }
                    case GetDefaultPhone.PHONE_SERVICE:
                    {
                        phone = locations.get(0).getServicePhone();
                        break;
                    }
                }
            }
            BusProvider.getInstance().post(new ResponseDefaultPhone(phone));

        } else {
            Log.e(TAG, "Brak danych w pamieci podręcznej");
        }
    }

    @Subscribe
    public void onGetLastBeacon(GetLastBeacon event) {
        // Reports 0 whenever the map is empty, so a major from an earlier cycle is not reported
        // after a region exit or a scan stop.
        BusProvider.getInstance().post(new ResponseLastBeacon(beaconsFoundInScanCycle.isEmpty() ? 0 : lastBeaconMajor));
    }

 }
