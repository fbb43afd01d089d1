package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.Consultant;
import com.tortetia.salon.skoda.api.model.User;

import java.util.List;

/**
 * The logged-in user with the cars and the consultant assigned to the account.
 */
public class AuthLogin extends AbstractApiResponse
{
    private User user;
    private List<Car> cars;
    private Consultant consultant;

    public User getUser()
    {
        return user;
    }

    public List<Car> getCars()
    {
        return cars;
    }

    public Consultant getConsultant()
    {
        return consultant;
    }
}
