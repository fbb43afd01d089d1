/*
 * Response that adds one Booking to AbstractApiResponse, kept in serviceBooking behind a plain
 * getter and setter.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Booking;

public class ServiceBooking extends AbstractApiResponse
{
    /**
     * Null until setServiceBooking is called; the setter stores the reference it receives.
     */
    private Booking serviceBooking;

    public Booking getServiceBooking()
    {
        return serviceBooking;
    }

    public void setServiceBooking(Booking serviceBooking)
    {
        this.serviceBooking = serviceBooking;
    }
}
