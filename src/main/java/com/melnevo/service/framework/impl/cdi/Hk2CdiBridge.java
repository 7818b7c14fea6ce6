package com.melnevo.service.framework.impl.cdi;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.ws.rs.core.Context;

/**
 * Bridges the HK2-provided {@link IMelnevoServiceInfo} into CDI.
 */
@ApplicationScoped
public class Hk2CdiBridge {
    /**
     * Inject the serviceInfo object the normal HK2 way; it is exposed to CDI per request.
     */
    @Context
    private IMelnevoServiceInfo serviceInfo;

    /**
     * Produced per request so CDI consumers see the HK2-injected value for the current request
     * rather than one captured at application scope.
     */
    @Produces
    @RequestScoped
    public IMelnevoServiceInfo getServiceInfo() {
        return serviceInfo;
    }
}
