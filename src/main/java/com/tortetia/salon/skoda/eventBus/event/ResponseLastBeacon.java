/*
 * Event carrying one int value, set at construction and read-only afterwards.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class ResponseLastBeacon
{
    private int major;

    public ResponseLastBeacon(int major)
    {
        this.major = major;
    }

    public int getMajor()
    {
        return major;
    }
}
