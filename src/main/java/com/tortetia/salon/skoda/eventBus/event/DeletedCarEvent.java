/*
 * Event describing a car deletion: a message, plus an optional car list and default car id. Two
 * constructors serve the two cases: the one-argument form leaves cars and defaultCarId null, and
 * the three-argument form fills all three. Only defaultCarId can change after construction,
 * through its setter.
 */
package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.Car;

import java.util.List;

public class DeletedCarEvent
{
    private List<Car> cars;
    private Long defaultCarId;
    private String message;

    /**
     * Sets only the message, so getCars and getDefaultCarId return null until set.
     */
    public DeletedCarEvent(String message)
    {
        this.message = message;
    }

    /**
     * Stores the list by reference; later changes to it show through getCars.
     */
    public DeletedCarEvent(List<Car> cars, Long defaultCarId, String message)
    {
        this.cars = cars;
        this.defaultCarId = defaultCarId;
        this.message = message;
    }

    public List<Car> getCars()
    {
        return cars;
    }

    public Long getDefaultCarId()
    {
        return defaultCarId;
    }

    public void setDefaultCarId(Long defaultCarId)
    {
        this.defaultCarId = defaultCarId;
    }

    public String getMessage()
    {
        return message;
    }
}
