package com.tortetia.salon.skoda.api.model;

import java.util.Date;

/**
 * A beacon notification. range: 1 immediate, 2 near, 3 far; refresh in minutes;
 * type: 1 custom text, 2 a screen chosen by action.
 */
public class Notification {

    private int major;
    private int range;
    private int refresh;
    private int type;
    private int action;
    private String title;
    private String description;
    /**
     * Set on the device when shown; not part of the server data and not cached.
     */
    private transient Date lastShown;

    public int getMajor() {
        return major;
    }

    public int getRange() {
        return range;
    }

    public int getRefresh() {
        return refresh;
    }

    public int getType() {
        return type;
    }

    public int getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getLastShown() {
        return lastShown;
    }

    public void setLastShown(Date lastShown) {
        this.lastShown = lastShown;
    }
}
