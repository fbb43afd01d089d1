/*
 * Event that reuses AbstractApiResponse so subscribers can read its error list. The no-argument
 * constructor assigns a fresh empty list, while the message constructor appends to whatever
 * getErrors returns.
 */
package com.tortetia.salon.skoda.eventBus.event;

import com.tortetia.salon.skoda.api.response.AbstractApiResponse;

import java.util.ArrayList;

public class DeletedHistoryEvent extends AbstractApiResponse
{
    public DeletedHistoryEvent(){
        setErrors(new ArrayList<String>());
    }

    public DeletedHistoryEvent(String errorMessage){
        // Adds to the inherited list without first assigning a new one, unlike the no-argument
        // constructor.
        getErrors().add(errorMessage);
    }
}
