/*
 * Saves goods-material pairs and returns the ids written, and lists the material ids mapped to a
 * goods category.
 */
package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;

public interface ProdMatMappingService {

    Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings);

    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId);
}
