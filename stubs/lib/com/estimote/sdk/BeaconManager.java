// Stand-in for the beacon SDK's BeaconManager: no radio; it keeps the listeners and regions it is
// given, and a run or a test plays the device by calling those listeners.
package com.estimote.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    private static volatile BeaconManager lastCreated;

    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private final List<Region> monitoredRegions = new ArrayList<Region>();

    public BeaconManager(Context context) {
        lastCreated = this;
    }

    /**
     * The manager made last, e.g. the one WorkerService made in its onCreate.
     */
    public static BeaconManager getLastCreated() {
        return lastCreated;
    }

    /**
     * Nothing scans, so the periods are not used.
     */
    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public RangingListener getRangingListener() {
        return rangingListener;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public MonitoringListener getMonitoringListener() {
        return monitoringListener;
    }

    /**
     * There is no service to bind, so the callback runs at once.
     */
    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public void disconnect() {
        rangedRegions.clear();
        monitoredRegions.clear();
    }

    public void startRanging(Region region) {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
    }

    public void stopRanging(Region region) {
        rangedRegions.remove(region);
    }

    public void startMonitoring(Region region) {
        if (!monitoredRegions.contains(region)) {
            monitoredRegions.add(region);
        }
    }

    public void stopMonitoring(Region region) {
        monitoredRegions.remove(region);
    }

    public List<Region> getRangedRegions() {
        return new ArrayList<Region>(rangedRegions);
    }

    public List<Region> getMonitoredRegions() {
        return new ArrayList<Region>(monitoredRegions);
    }
}
