/*
 * Response that adds one ModuleInfo to AbstractApiResponse, stored as given and returned unchanged
 * by getModuleInfo.
 */
package com.tortetia.salon.skoda.api.response;

import com.tortetia.salon.skoda.api.model.ModuleInfo;

public class EntertainmentInfo extends AbstractApiResponse
{
    private ModuleInfo moduleInfo;

    public ModuleInfo getModuleInfo()
    {
        return moduleInfo;
    }

    public void setModuleInfo(ModuleInfo moduleInfo)
    {
        this.moduleInfo = moduleInfo;
    }
}
