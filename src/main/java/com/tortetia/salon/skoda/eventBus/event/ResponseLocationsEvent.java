/*
 * Event carrying a list of Location objects together with a default location id, both set once and
 * read-only after that.
 */
package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.Location;

import java.util.List;

public class ResponseLocationsEvent
{
    private List<Location> locations;
    /**
     * Stored separately from the list, so nothing here checks that this id matches any entry in
     * locations.
     */
    private Long defaultIdLocation;

    public ResponseLocationsEvent(List<Location> locations, Long defaultIdLocation)
    {
        this.locations = locations;
        this.defaultIdLocation = defaultIdLocation;
    }

    public List<Location> getLocations()
    {
        return locations;
    }

    public Long getDefaultIdLocation()
    {
        return defaultIdLocation;
    }
}
