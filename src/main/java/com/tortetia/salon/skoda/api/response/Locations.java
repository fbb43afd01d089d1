package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Location;

import java.util.List;

/**
 * Adds the dealer locations to the base response fields.
 */
public class Locations extends AbstractApiResponse
{
    private List<Location> locations;

    public List<Location> getLocations()
    {
        return locations;
    }
}
