/*
 * Event carrying the three inputs of a test-drive hours query: car id, location id and a date
 * string. All are set once in the constructor and exposed read-only.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class GetTestdriveHoursEvent
{
    private Long idCar;
    private Long idLocation;
    /**
     * Kept as the raw string passed in; nothing here parses or validates its format.
     */
    private String date;

    public GetTestdriveHoursEvent(Long idCar, Long idLocation, String date)
    {
        this.idCar = idCar;
        this.idLocation = idLocation;
        this.date = date;
    }

    public Long getIdCar()
    {
        return idCar;
    }

    public Long getIdLocation()
    {
        return idLocation;
    }

    public String getDate()
    {
        return date;
    }
}
