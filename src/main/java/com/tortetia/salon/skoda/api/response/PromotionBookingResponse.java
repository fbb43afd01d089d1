/*
 * Adds no fields of its own, so this reply holds only the inherited errors list.
 */
package com.tortetia.salon.skoda.api.response;

public class PromotionBookingResponse extends AbstractApiResponse
{
}
