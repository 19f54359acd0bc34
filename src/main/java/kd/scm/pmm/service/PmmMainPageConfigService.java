/*
 * ServiceFactory serves PmmMainPageConfigServiceImpl under this name. Every method takes a config
 * id and returns a String.
 */
package kd.scm.pmm.service;

import java.util.Map;

/**
 * 商城首页配置服务
 */
public interface PmmMainPageConfigService {

    String getFloors(Long mainPageConfigId, int start, int size);

    String getBaseMainPageConfig(Long mainPageConfigId);

    String getFloors(Long mainPageConfigId, int start, int size, Map<String, Object> searchParams);
}
