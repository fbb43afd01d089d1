package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Product;

import java.util.List;

/**
 * Adds the list of financial products to the base response fields.
 */
public class FinancialProducts extends AbstractApiResponse
{
    private List<Product> products;

    public List<Product> getProducts()
    {
        return products;
    }
}
