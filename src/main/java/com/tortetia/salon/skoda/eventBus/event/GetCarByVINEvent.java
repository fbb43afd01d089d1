/*
 * Event carrying one VIN string, set at construction and read-only afterwards.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class GetCarByVINEvent
{
    private String vin;

    public GetCarByVINEvent(String vin)
    {
        this.vin = vin;
    }

    public String getVin()
    {
        return vin;
    }
}
