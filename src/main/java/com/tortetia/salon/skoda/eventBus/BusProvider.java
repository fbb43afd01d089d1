package com.tortetia.salon.skoda.eventBus;

import com.squareup.otto.Bus;

/**
 * Holds the one Bus of the app. Every post runs on the main thread, so the default
 * main-thread enforcer is kept.
 */
public final class BusProvider
{
    private static final Bus BUS = new Bus();

    private BusProvider()
    {
    }

    public static Bus getInstance()
    {
        return BUS;
    }
}
