/*
 * Event with no fields and an explicit empty constructor; its type alone is the message.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class RefreshDefaultCarEvent
{
    public RefreshDefaultCarEvent(){}
}
