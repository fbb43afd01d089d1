/*
 * Event with no fields; its type alone is the message.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class NetworkDisabledEvent
{
}
