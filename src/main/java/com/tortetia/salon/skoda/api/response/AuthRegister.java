package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.User;

/**
 * Adds the newly registered user to the base response fields.
 */
public class AuthRegister extends AbstractApiResponse
{
    private User user;

    public User getUser()
    {
        return user;
    }
}
