/*
 * Response that adds a list of History entries to AbstractApiResponse, with a getter and setter
 * over that one field.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.History;

import java.util.List;

public class HistoryList extends AbstractApiResponse
{
    /**
     * The list is stored by reference, and stays null if never set.
     */
    private List<History> carHistory;

    public List<History> getCarHistory()
    {
        return carHistory;
    }

    public void setCarHistory(List<History> carHistory)
    {
        this.carHistory = carHistory;
    }
}
