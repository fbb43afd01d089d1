package com.tortetia.salon.skoda.api.model;

public class ModuleInfo {

    /**
     * HTML text of a module screen.
     */
    private String description;

    public String getDescription() {
        return description;
    }
}
