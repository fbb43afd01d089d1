/*
 * Event carrying a car id and a position, both fixed at construction; only the id can be read
 * back.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class DefaultCarEvent
{
    private Long idCar;
    /**
     * Set by the constructor, with no getter to read it back.
     */
    private int position;

    public DefaultCarEvent(Long idCar, int position)
    {
        this.idCar = idCar;
        this.position = position;
    }

    public Long getIdCar()
    {
        return idCar;
    }
}
