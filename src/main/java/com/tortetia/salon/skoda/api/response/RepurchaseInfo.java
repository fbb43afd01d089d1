package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.ModuleInfo;

/**
 * Adds the repurchase module text to the base response fields.
 */
public class RepurchaseInfo extends AbstractApiResponse
{
    private ModuleInfo moduleInfo;

    public ModuleInfo getModuleInfo()
    {
        return moduleInfo;
    }
}
