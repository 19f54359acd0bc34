/*
 * Writes and reads goods-to-material mapping rows. The save loads each goods and material by id,
 * then looks for the goods' mapping row that has neither a category nor a purchase type. It reuses
 * that row or starts a new one, fills in goods, material and modify time, and saves all rows in
 * one call at the end. The read queries rows by goods category whose material is enabled, and
 * returns the material ids under that category id.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;

/**
 * The goods-material mappings (pmm_prodmatmapping).
 */
public class ProdMatMappingServiceImpl implements ProdMatMappingService {

    /**
     * Updates each goods' own mapping, or makes one. Goods or materials that don't exist are left
     * out.
     */
    @Override
    public Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings) {
        // The result maps goods id to material id and holds only the pairs that were written.
        Map<Long, Long> res = new HashMap<>(prodMatMappings.size());
        List<DynamicObject> mappings = new ArrayList<>(prodMatMappings.size());
        for (ProdMatMapping prodMatMapping : prodMatMappings) {
            // Each input pair costs two loadSingle calls and one load.
            DynamicObject goods = BusinessDataServiceHelper.loadSingle(prodMatMapping.getGoodsId(), "pmm_prodmanage");
            DynamicObject material = BusinessDataServiceHelper.loadSingle(prodMatMapping.getMaterialId(), "bd_material");
            // A missing goods or material skips the pair: nothing is saved for it, and it is
            // absent from the result.
            if (goods == null || material == null) {
                continue;
            }
            DynamicObject mapping = null;
            for (DynamicObject row : BusinessDataServiceHelper.load("pmm_prodmatmapping", "id,goods,category,purchasetype",
                new QFilter[] {new QFilter("goods", "=", prodMatMapping.getGoodsId())})) {
                // A reference that reads 0 is empty. Only a row with both references empty counts
                // as the goods' own mapping, and the first such row wins.
                if (row.getLong("category.id") == 0 && row.getLong("purchasetype.id") == 0) {
                    mapping = row;
                    break;
                }
            }
            if (mapping == null) {
                // When there is no such row, a new record is made; rows tied to a category or
                // purchase type are left untouched.
                mapping = BusinessDataServiceHelper.newDynamicObject("pmm_prodmatmapping");
            }
            mapping.set("goods", goods);
            mapping.set("material", material);
            // The modify time is the sort key that getMaterialIdsByGoodsCategoryMapping uses.
            mapping.set("modifytime", TimeServiceHelper.now());
            mappings.add(mapping);
            res.put(prodMatMapping.getGoodsId(), prodMatMapping.getMaterialId());
        }
        // All rows go out in one save; when no pair was valid, an empty array is passed.
        SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        return res;
    }

    /**
     * The enabled materials mapped to the category, newest first.
     */
    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId) {
        List<Long> materialIds = new ArrayList<>();
        // material.enable is compared with the text 1.
        QFilter filter = new QFilter("category", "=", goodsCategoryId).and("material.enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("pmm_prodmatmapping", "material.id", filter.toArray(),
            "modifytime desc")) {
            materialIds.add(row.getLong("material.id"));
        }
        // The map always has exactly one entry, keyed by the category asked for, which holds an
        // empty list when nothing matches.
        Map<Long, List<Long>> res = new HashMap<>(1);
        res.put(goodsCategoryId, materialIds);
        return res;
    }
}
