/*
 * Event naming which phone number is wanted, using one of four int constants as the type code.
 */
package com.tortetia.salon.skoda.eventBus.event;

public class GetDefaultPhone
{
    public static final int PHONE_ASSISTANCE = 1;
    public static final int PHONE_REPURCHASE = 2;
    public static final int PHONE_SALON = 3;
    public static final int PHONE_SERVICE = 4;

    private int phoneType;

    /**
     * Any int is accepted; nothing checks it against the four constants.
     */
    public GetDefaultPhone(int phoneType)
    {
        this.phoneType = phoneType;
    }

    public int getPhoneType()
    {
        return phoneType;
    }
}
