/*
 * Event that carries the logged user, the locations, the cars and the default car id in a single
 * post; it only holds what its constructor received.
 */
package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.User;

import java.util.List;

/**
 * The logged user with the locations and cars; defaultCarId is 0 when no default car is set.
 */
public class ResponseUserEvent
{
    private User user;
    private List<Location> locations;
    private List<Car> cars;
    private Long defaultCarId;

    /**
     * Keeps the list references as passed, so a receiver sees the poster's own lists and not
     * copies of them.
     */
    public ResponseUserEvent(User user, List<Location> locations, List<Car> cars, Long defaultCarId)
    {
        this.user = user;
        this.locations = locations;
        this.cars = cars;
        this.defaultCarId = defaultCarId;
    }

    public User getUser()
    {
        return user;
    }

    public List<Location> getLocations()
    {
        return locations;
    }

    public List<Car> getCars()
    {
        return cars;
    }

    public Long getDefaultCarId()
    {
        return defaultCarId;
    }
}
