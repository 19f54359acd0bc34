/*
 * Matches the requested interface by identity and returns a new implementation on each call.
 */
package kd.scm.pmm.business.service;

import kd.scm.pmm.business.service.impl.MainPageConfigDomainServiceImpl;

/**
 * Gives the implementation of a business service interface.
 */
public class PmmBusinessServiceFactory {

    public static <T> T serviceOf(Class<T> serviceClass) {
        if (serviceClass == MainPageConfigDomainService.class) {
            return serviceClass.cast(new MainPageConfigDomainServiceImpl());
        }
        // MainPageConfigDomainService is the only known interface; any other class ends here.
        throw new IllegalArgumentException("No service for " + serviceClass.getName());
    }
}
