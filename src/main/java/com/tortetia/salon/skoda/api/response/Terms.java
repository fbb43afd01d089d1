package com.tortetia.salon.skoda.api.response;

/**
 * Adds the HTML text of the terms to the base response fields.
 */
public class Terms extends AbstractApiResponse
{
    private String content;

    public String getContent()
    {
        return content;
    }
}
