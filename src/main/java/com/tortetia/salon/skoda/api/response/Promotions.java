package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Promotion;

import java.util.List;

/**
 * Adds the promotions of one category to the base response fields.
 */
public class Promotions extends AbstractApiResponse
{
    private List<Promotion> promotions;

    public List<Promotion> getPromotions()
    {
        return promotions;
    }
}
