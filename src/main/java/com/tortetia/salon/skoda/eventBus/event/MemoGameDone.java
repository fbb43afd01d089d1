/*
 * Event that carries no data; posting it is the whole signal.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class MemoGameDone
{
}
