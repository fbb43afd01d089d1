package com.tortetia.salon.skoda.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every dealer API reply: the server's error messages, empty on success.
 * Subclasses keep the implicit no-arg constructor, so Gson runs the field initialiser.
 */
public abstract class AbstractApiResponse
{
    private List<String> errors = new ArrayList<String>();

    /**
     * Never null: callers read size() without a check, also after a reply with "errors": null.
     */
    public List<String> getErrors()
    {
        if (errors == null)
        {
            errors = new ArrayList<String>();
        }
        return errors;
    }

    public void setErrors(List<String> errors)
    {
        this.errors = errors;
    }
}
