/*
 * Event wrapping a single History, fixed at construction and returned unchanged by getHistory.
 */
package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.model.History;

public class EditHistoryEvent
{
    private History history;

    public EditHistoryEvent(History history)
    {
        this.history = history;
    }

    public History getHistory()
    {
        return history;
    }
}
