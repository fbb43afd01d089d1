package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.History;

/**
 * Asks for the history entry to be deleted on the server.
 */
public class DeleteHistoryEvent
{
    private History history;

    public DeleteHistoryEvent(History history)
    {
        this.history = history;
    }

    public History getHistory()
    {
        return history;
    }
}
