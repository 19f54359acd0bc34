/*
 * ServiceFactory returns PmmMatMappingServiceImpl for this interface's simple name, building a new
 * instance on each call.
 */
package kd.scm.pmm.service;

import java.util.List;
import java.util.Map;

/**
 * 商品与物料映射关系查询和保存接口
 */
public interface IPmmMatMappingService {

    Map<Long, Long> syncProdMaterialMapping(Map<Long, Long> goodsIdMaterialIdMap);

    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId);

    Map<Long, Long> queryProdMaterialMapping(List<Map<String, Object>> goodsMappingArgs);
}
