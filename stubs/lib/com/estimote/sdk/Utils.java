// Stand-in for the beacon SDK's Utils: distance and proximity worked out from a beacon's signal.
package com.estimote.sdk;

public class Utils {

    public enum Proximity {
        UNKNOWN,
        IMMEDIATE,
        NEAR,
        FAR
    }

    /**
     * Distance in metres by the free-space path-loss model: 10^((measuredPower - rssi) / 20).
     * rssi equal to measuredPower gives 1 m, 10 dB stronger 0.32 m, 10 dB weaker 3.16 m.
     * An rssi of 0 means no reading and gives -1 (unknown).
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }

    /**
     * IMMEDIATE below 0.5 m, NEAR below 3 m, FAR beyond, UNKNOWN for a negative distance.
     */
    public static Proximity proximityFromAccuracy(double accuracy) {
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }
        if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (accuracy < 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }

    public static Proximity computeProximity(Beacon beacon) {
        return proximityFromAccuracy(computeAccuracy(beacon));
    }
}
