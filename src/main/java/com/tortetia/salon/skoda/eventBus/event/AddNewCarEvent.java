package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.Car;

/**
 * Carries a car the server has just created, to be added to the cached list.
 */
public class AddNewCarEvent
{
    private Car car;

    public AddNewCarEvent(Car car)
    {
        this.car = car;
    }

    public Car getCar()
    {
        return car;
    }
}
