/*
 * Response carrying a single CarVINData payload on top of AbstractApiResponse, read and written
 * through getData and setData.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.CarVINData;

public class CarVIN extends AbstractApiResponse
{
    /**
     * Package-private, unlike the private fields of the sibling response classes.
     */
    CarVINData data;

    public CarVINData getData()
    {
        return data;
    }

    public void setData(CarVINData data)
    {
        this.data = data;
    }
}
