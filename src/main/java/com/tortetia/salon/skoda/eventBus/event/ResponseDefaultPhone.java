/*
 * Event carrying one phone number string, fixed at construction.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class ResponseDefaultPhone
{
    private String phone;

    public ResponseDefaultPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPhone()
    {
        return phone;
    }
}
