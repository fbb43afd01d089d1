package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Car;

/**
 * Adds the account's default car to the base response fields.
 */
public class AuthCar extends AbstractApiResponse
{
    private Car car;

    public Car getCar()
    {
        return car;
    }
}
