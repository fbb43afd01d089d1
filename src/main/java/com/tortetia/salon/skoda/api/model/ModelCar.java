/*
 * A read-only car model with an id, a name and a thumbnail; no code here assigns the fields.
 */
package com.tortetia.salon.skoda.api.model;

public class ModelCar {

    private Long idCar;
    private String name;
    private String thumbnail;

    public Long getIdCar() {
        return idCar;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
