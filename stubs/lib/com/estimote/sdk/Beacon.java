// Stand-in for the beacon SDK's Beacon: one advertising device as a scan reports it.
package com.estimote.sdk;

public class Beacon {

    private final String proximityUUID;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    /**
     * measuredPower is the device's calibrated signal at 1 m and rssi the signal received now,
     * both in dBm (negative numbers).
     */
    public Beacon(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * A device is known by its UUID, major and minor, so a new reading of the same device (another
     * rssi) is the same map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        return major == other.major && minor == other.minor
                && (proximityUUID == null ? other.proximityUUID == null : proximityUUID.equalsIgnoreCase(other.proximityUUID));
    }

    @Override
    public int hashCode() {
        int result = proximityUUID == null ? 0 : proximityUUID.toUpperCase().hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }
}
