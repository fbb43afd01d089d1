/*
 * Holds a single Car reference, userCar, behind a getter and setter.
 */
package com.tortetia.salon.skoda.api.model;

public class CarVINData {

    private Car userCar;

    public Car getUserCar() {
        return userCar;
    }

    public void setUserCar(Car userCar) {
        this.userCar = userCar;
    }
}
