// Stand-in for the beacon SDK's Region: a set of beacons to monitor or range (null fields match all).
package com.estimote.sdk;

public class Region {

    private final Integer major;

    /**
     * Nothing scans here, so only the major is kept: the identifier, UUID and minor are not read.
     */
    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.major = major;
    }

    public Integer getMajor() {
        return major;
    }
}
