/*
 * Response type with nothing beyond AbstractApiResponse except its own class.
 */
package com.tortetia.salon.skoda.api.response;

public class CarUpdate extends AbstractApiResponse
{
}
