package com.tortetia.salon.skoda.api.model;

/**
 * The booking a service request returns; the app reads none of its fields.
 */
public class Booking {
}
