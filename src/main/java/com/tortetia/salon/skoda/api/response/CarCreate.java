/*
 * Response that extends AbstractApiResponse with one Car, held in userCar and exposed through a
 * plain getter and setter.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Car;

public class CarCreate extends AbstractApiResponse
{
    /**
     * Stays null until setUserCar is called.
     */
    private Car userCar;

    public Car getUserCar()
    {
        return userCar;
    }

    public void setUserCar(Car userCar)
    {
        this.userCar = userCar;
    }
}
