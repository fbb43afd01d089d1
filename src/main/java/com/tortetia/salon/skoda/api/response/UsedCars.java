/*
 * Response holding a list of SaloonCar items on top of AbstractApiResponse, in the same shape as
 * SaloonCatalog.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.SaloonCar;

import java.util.List;

public class UsedCars extends AbstractApiResponse
{
    /**
     * Kept by reference and null until setCars assigns it.
     */
    private List<SaloonCar> cars;

    public List<SaloonCar> getCars()
    {
        return cars;
    }

    public void setCars(List<SaloonCar> cars)
    {
        this.cars = cars;
    }
}
