/*
 * Reply listing every beacon notification beside the inherited errors; the list is null when the
 * field is absent.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Notification;

import java.util.List;

/**
 * All beacon notifications.
 */
public class Notifications extends AbstractApiResponse
{
    private List<Notification> notifications;

    public List<Notification> getNotifications()
    {
        return notifications;
    }
}
