/*
 * Receives car details as strings, either to create a car or, together with its id, to update an
 * existing one.
 */
package com.tortetia.salon.skoda.fragment.listener;

public interface OnNewCarFragmentListener {

    public void onCarCreate(String name, String year, String engine, String vin, String insuranceDate, String inspectionDate);

    public void onCarUpdate(Long idCar, String name, String year, String engine, String vin, String insuranceDate, String inspectionDate);

}
