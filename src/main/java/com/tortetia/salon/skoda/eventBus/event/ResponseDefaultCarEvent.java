/*
 * Event pairing a Car with a Consultant, both set once in the constructor and returned unchanged
 * by their getters.
 */
package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.Consultant;

public class ResponseDefaultCarEvent
{
    private Car car;
    /**
     * Stored independently of car; the constructor accepts either argument as null.
     */
    private Consultant consultant;

    public ResponseDefaultCarEvent(Car car, Consultant consultant)
    {
        this.car = car;
        this.consultant = consultant;
    }

    public Car getCar()
    {
        return car;
    }

    public Consultant getConsultant()
    {
        return consultant;
    }
}
