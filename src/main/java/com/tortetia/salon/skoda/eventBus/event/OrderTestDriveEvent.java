/*
 * Event describing a test-drive order: location id, car id, a date and an hour as strings. All
 * four are fixed at construction. getBookingTime joins date and hour into one value.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class OrderTestDriveEvent
{
    private Long idLocation;
    private Long idCar;
    private String date;
    /**
     * A separate string from date; the two are combined only in getBookingTime.
     */
    private String hour;

    public OrderTestDriveEvent(Long idLocation, Long idCar, String date, String hour)
    {
        this.idLocation = idLocation;
        this.idCar = idCar;
        this.date = date;
        this.hour = hour;
    }

    public Long getIdLocation()
    {
        return idLocation;
    }

    public Long getIdCar()
    {
        return idCar;
    }

    public String getDate()
    {
        return date;
    }

    public String getHour()
    {
        return hour;
    }

    /**
     * Joins with one space and no parsing: date "D" and hour "H" give "D H", and a null part
     * appears as the text "null".
     */
    public String getBookingTime()
    {
        return date + " " + hour;
    }
}
