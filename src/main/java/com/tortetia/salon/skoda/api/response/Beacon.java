package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Notification;

import java.util.List;

/**
 * The notifications of one beacon (by its major).
 */
public class Beacon extends AbstractApiResponse
{
    private List<Notification> notifications;

    public List<Notification> getNotifications()
    {
        return notifications;
    }
}
