/*
 * Response type that adds no fields to AbstractApiResponse; its class alone distinguishes it.
 */
package com.tortetia.salon.skoda.api.response;

public class RepurchaseBooking extends AbstractApiResponse
{
}
