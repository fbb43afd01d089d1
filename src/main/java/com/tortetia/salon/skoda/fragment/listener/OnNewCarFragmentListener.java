package com.tortetia.salon.skoda.fragment.listener;

public interface OnNewCarFragmentListener {

    /**
     * Creation has no id yet; onCarUpdate carries the id of the existing car.
     */
    public void onCarCreate(String fName, String fModel, String fVersion, String fColor, String fVin, String fRegistrationNumber);

    public void onCarUpdate(Long id, String fName, String fModel, String fVersion, String fColor, String fVin, String fRegistrationNumber);

}
