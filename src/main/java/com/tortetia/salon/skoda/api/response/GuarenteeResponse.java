package com.tortetia.salon.skoda.api.response;

/**
 * Adds the HTML text of the mobility guarantee to the base response fields.
 */
public class GuarenteeResponse extends AbstractApiResponse
{
    private String text;

    public String getText()
    {
        return text;
    }
}
