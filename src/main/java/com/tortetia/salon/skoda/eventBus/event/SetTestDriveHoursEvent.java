/*
 * Event carrying a list of time strings, stored by reference at construction.
 */
package com.tortetia.salon.skoda.eventBus.event;

import java.util.List;

public class SetTestDriveHoursEvent
{
    private List<String> times;

    public SetTestDriveHoursEvent(List<String> times)
    {
        this.times = times;
    }

    public List<String> getTimes()
    {
        return times;
    }
}
