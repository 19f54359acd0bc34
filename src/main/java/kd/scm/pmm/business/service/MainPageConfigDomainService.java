/*
 * Domain service over a MainPageConfig: one page of floors, starting at start with at most size
 * entries, and the config's header summary. PmmBusinessServiceFactory supplies the implementation.
 */
package kd.scm.pmm.business.service;

import kd.scm.pmm.business.model.mainpageconfig.BaseMainPageConfigInfo;
import kd.scm.pmm.business.model.mainpageconfig.Floors;
import kd.scm.pmm.business.model.mainpageconfig.MainPageConfig;

public interface MainPageConfigDomainService {

    Floors getFloors(MainPageConfig mainPageConfig, int start, int size);

    BaseMainPageConfigInfo getBaseMainPageConfig(MainPageConfig mainPageConfig);
}
