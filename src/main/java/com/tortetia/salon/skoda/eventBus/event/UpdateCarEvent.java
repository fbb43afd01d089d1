/*
 * Event carrying the edited details of one car: its id plus name, year, engine, VIN and two date
 * fields, all as strings. Every value is set once in the constructor and exposed only through
 * getters, so the event cannot change after posting.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class UpdateCarEvent
{
    private Long idCar;
    private String name;
    /**
     * Kept as text like the other details; nothing here parses year or the date fields, or checks
     * their format.
     */
    private String year;
    private String engine;
    /**
     * Uppercase field name, so its getter is getVIN rather than getVin.
     */
    private String VIN;
    private String insuranceDate;
    private String inspectionDate;

    public UpdateCarEvent(Long idCar, String name, String year, String engine, String VIN, String insuranceDate,
            String inspectionDate)
    {
        this.idCar = idCar;
        this.name = name;
        this.year = year;
        this.engine = engine;
        this.VIN = VIN;
        this.insuranceDate = insuranceDate;
        this.inspectionDate = inspectionDate;
    }

    public Long getIdCar()
    {
        return idCar;
    }

    public String getName()
    {
        return name;
    }

    public String getYear()
    {
        return year;
    }

    public String getEngine()
    {
        return engine;
    }

    public String getVIN()
    {
        return VIN;
    }

    public String getInsuranceDate()
    {
        return insuranceDate;
    }

    public String getInspectionDate()
    {
        return inspectionDate;
    }
}
