package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.Car;

/**
 * Asks for the car to be deleted on the server and from the cached list.
 */
public class DeleteCarEvent
{
    private Car car;

    public DeleteCarEvent(Car car)
    {
        this.car = car;
    }

    public Car getCar()
    {
        return car;
    }
}
