/*
 * Response type that adds no fields to AbstractApiResponse; its class alone tells it apart.
 */
package com.tortetia.salon.skoda.api.response;

public class AccessoriesBooking extends AbstractApiResponse
{
}
