/*
 * Gives main-page configuration data as JSON strings. Each method wraps the id in a
 * MainPageConfig, gets MainPageConfigDomainService from PmmBusinessServiceFactory, calls it, and
 * serializes the result with SerializationUtils. Floors can be fetched by start and size. One
 * overload also attaches Elasticsearch filter fields parsed from a parameter map.
 * getBaseMainPageConfig logs elapsed times in milliseconds.
 */
package kd.scm.pmm.service;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pmm.business.model.mainpageconfig.BaseMainPageConfigInfo;
import kd.scm.pmm.business.model.mainpageconfig.Floors;
import kd.scm.pmm.business.model.mainpageconfig.MainPageConfig;
import kd.scm.pmm.business.model.mainpageconfig.PmmEsSearchParam;
import kd.scm.pmm.business.service.MainPageConfigDomainService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

public class PmmMainPageConfigServiceImpl implements PmmMainPageConfigService {

    private static final Log log = LogFactory.getLog(PmmMainPageConfigServiceImpl.class);

    @Override
    public String getFloors(Long mainPageConfigId, int start, int size) {
        MainPageConfigDomainService mainPageConfigDomainService = PmmBusinessServiceFactory.serviceOf(MainPageConfigDomainService.class);
        MainPageConfig mainPageConfig = new MainPageConfig(mainPageConfigId);
        Floors floors = mainPageConfigDomainService.getFloors(mainPageConfig, start, size);
        return SerializationUtils.toJsonString(floors);
    }

    @Override
    public String getBaseMainPageConfig(Long mainPageConfigId) {
    	String lastStr = "";
    	// startLong times the whole call, while start below times only the serialization. For
    	// example, logged values of 30 and 120 mean 90 ms were spent before serializing.
    	long startLong =System.currentTimeMillis();
        MainPageConfigDomainService mainPageConfigDomainService = PmmBusinessServiceFactory.serviceOf(MainPageConfigDomainService.class);
        MainPageConfig mainPageConfig = new MainPageConfig(mainPageConfigId);
        BaseMainPageConfigInfo baseMainPageConfig = mainPageConfigDomainService.getBaseMainPageConfig(mainPageConfig);
        long start =System.currentTimeMillis();
        lastStr = SerializationUtils.toJsonString(baseMainPageConfig);
        log.info("getBaseMainPageConfig序列化结果耗时："+(System.currentTimeMillis()-start));
        log.info("getBaseMainPageConfig耗时："+(System.currentTimeMillis()-startLong));
        return lastStr;
    }
    
    @Override
    public String getFloors(Long mainPageConfigId, int start, int size, Map<String, Object> searchParams) {
        MainPageConfig mainPageConfig = new MainPageConfig(mainPageConfigId);
        PmmEsSearchParam pmmEsSearchParam = new PmmEsSearchParam();
        EsSearchParam esSearchParam = new EsSearchParam();
        // The value's toString is parsed as a JSON array of EsFilterField. Without the key, the
        // EsSearchParam is attached with no filter fields set.
        if (searchParams.get("esFilterFields") != null) {
            esSearchParam.setEsFilterFields(
                    SerializationUtils.fromJsonStringToList(searchParams.get("esFilterFields").toString(), EsFilterField.class)
            );
        }
        pmmEsSearchParam.setEsSearchParam(esSearchParam);
        // The search parameters must be set before getFloors, so the domain service sees them.
        mainPageConfig.setEsSearchParam(pmmEsSearchParam);
        MainPageConfigDomainService mainPageConfigDomainService = PmmBusinessServiceFactory.serviceOf(MainPageConfigDomainService.class);
        Floors floors = mainPageConfigDomainService.getFloors(mainPageConfig, start, size);
        return SerializationUtils.toJsonString(floors);
    }
}
