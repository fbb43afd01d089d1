/*
 * Reply for the business-offer module, carrying its text and consultants next to the inherited
 * error list; a field the reply leaves out stays null.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.Consultant;
import com.tortetia.salon.skoda.api.model.ModuleInfo;

import java.util.List;

/**
 * The business-offer module text and its consultants.
 */
public class OfferFirmInfo extends AbstractApiResponse
{
    private ModuleInfo moduleInfo;
    private List<Consultant> consultants;

    public ModuleInfo getModuleInfo()
    {
        return moduleInfo;
    }

    public List<Consultant> getConsultants()
    {
        return consultants;
    }
}
