package com.tortetia.salon.skoda.api.response;

import java.util.List;

/**
 * Adds the free test-drive hours of one day to the base response fields.
 */
public class TestDriveDates extends AbstractApiResponse
{
    private List<String> times;

    public List<String> getTimes()
    {
        return times;
    }
}
