/*
 * Saves and looks up mappings from goods to materials. Saving turns a goods-to-material map into
 * ProdMatMapping objects and passes them to ProdMatMappingServiceImpl. Lookup groups the requested
 * goods by category and purchase type. It resolves materials first from pmm_prodmatmapping, then
 * from pmm_prodaudit entries, and entries from the second source overwrite the first for the same
 * goods. Category lookups are delegated to ProdMatMappingServiceImpl.
 */
package kd.scm.pmm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * 商品与物料映射关系查询和保存接口
 */
public class PmmMatMappingServiceImpl implements IPmmMatMappingService {

    /**
     * 根据商品与物料的映射关系，同步插入对应的映射关系
     * @param goodsIdMaterialIdMap 商品和物料的映射
     * @return 插入的结果,<商品id,物料id>Map
     */
    @Override
    public Map<Long, Long> syncProdMaterialMapping(Map<Long, Long> goodsIdMaterialIdMap) {
        // Null or empty input returns a new empty map without calling the save service.
        if (goodsIdMaterialIdMap != null && !goodsIdMaterialIdMap.isEmpty()) {
            // There is one ProdMatMapping per entry. The input keys are already unique, so each
            // goods appears once.
            Set<ProdMatMapping> prodMatMappings = new HashSet<>(goodsIdMaterialIdMap.size());
            for (Map.Entry<Long, Long> entry : goodsIdMaterialIdMap.entrySet()) {
                prodMatMappings.add(new ProdMatMapping(entry.getKey(), entry.getValue()));
            }
            ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
            return prodMatMappingService.saveProdMatMappingWithRes(prodMatMappings);
        }
        return new HashMap<>();
    }

    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId) {
        // This is a pure delegation; the result comes straight from ProdMatMappingServiceImpl.
        return new ProdMatMappingServiceImpl().getMaterialIdsByGoodsCategoryMapping(goodsCategoryId);
    }

    /**
     * 根据商品信息查询商品与物料的映射关系
     *
     * @param goodsMappingArgs 商品信息
     * @return 商品和物料的映射关系，<商品id, 物料id>
     */
    @Override
    public Map<Long, Long> queryProdMaterialMapping(List<Map<String, Object>> goodsMappingArgs) {
        // The initial capacity is four times the argument count; for example, 10 arguments give
        // 40. Insertion order is mapping-table results first, then audit results.
        Map<Long, Long> res = new LinkedHashMap<>(goodsMappingArgs.size() << 2);
        List<Long> goodsIds = new ArrayList<>(goodsMappingArgs.size());
        List<String> protocolNos = new ArrayList<>(goodsMappingArgs.size());
        // 分类id对应的商品id
        Map<Long, List<Long>> categoryIdToGoodsIdsMap = new HashMap<>(goodsMappingArgs.size() << 2);
        // 采购类型id对应的商品id
        Map<Long, List<Long>> purTypeIdToGoodsIdsMap = new HashMap<>(goodsMappingArgs.size() << 2);
        for (Map<String, Object> arg : goodsMappingArgs) {
            // Each value must be a Long, or a String for protocolNo. Any other type fails the cast
            // with ClassCastException.
            Long goodsId = (Long) arg.get("goodsId");
            Long categoryId = (Long) arg.get("categoryId");
            Long purTypeId = (Long) arg.get("purchaseTypeId");
            String protocolNo = (String) arg.get("protocolNo");
            // Protocol numbers are collected even from arguments that have no goodsId.
            if (StringUtils.isNotBlank(protocolNo)) {
                protocolNos.add(protocolNo);
            }
            // An argument without a goodsId adds nothing to the grouping maps, even when it has a
            // category or purchase type.
            if (goodsId != null) {
                goodsIds.add(goodsId);
                if (categoryId != null) {
                    // Goods sharing a category are grouped together. For example, goods 1 and 2 in
                    // category 7 give {7: [1, 2]}.
                    List<Long> categoryOfGoodsIds = categoryIdToGoodsIdsMap.computeIfAbsent(categoryId, s -> new ArrayList<>());
                    categoryOfGoodsIds.add(goodsId);
                }
                if (purTypeId != null) {
                    List<Long> purTypeOfGoodsIds = purTypeIdToGoodsIdsMap.computeIfAbsent(purTypeId, s -> new ArrayList<>());
                    purTypeOfGoodsIds.add(goodsId);
                }
            }
        }
        // Because audit results are put after the mapping-table results, they win. If the table
        // gives goods 1→100 and an audit gives 1→200, the result is 1→200.
        res.putAll(queryFromProdMatMapping(goodsIds, categoryIdToGoodsIdsMap, purTypeIdToGoodsIdsMap));
        res.putAll(queryFromProdAudit(goodsIds, protocolNos));
        return res;
    }

    /**
     * <pre>
     *     查询审核单中的商品的映射关系，查询条件是：
     *     1. 协议号在【protocolNos】列表中
     *     2. 商品在【goodsIds】列表中
     *     3. 分录结果为1
     *     4. 物料不为空
     *     5. 审核单据状态为已审核
     * </pre>
     *
     * @param goodsIds 商品id
     * @param protocolNos 协议号
     * @return 商品id对应的物料id
     */
    private Map<Long, Long> queryFromProdAudit(List<Long> goodsIds, List<String> protocolNos) {
        final Map<Long, Long> res = new HashMap<>(goodsIds.size() << 2);
        // All the filters are ANDed, so a row must match both the goods list and the protocol
        // list.
        QFilter qFilter = new QFilter("entryentity.goods", "in", goodsIds);
        qFilter.and(new QFilter("protocolid.billno", "in", protocolNos));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("entryentity.entryresult", "=", "1"));
        String selectFields = "entryentity.material.id,entryentity.goods.id,protocolid.billno";
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            RequestContext.get().getTraceId(),
            "pmm_prodaudit", selectFields, qFilter.toArray(), null)) {
            // An id of 0 means the entry has no material, so that row is skipped. put overwrites,
            // so when a goods appears in several rows, the last row read wins.
            ds.forEach(row -> {
                long materialId = row.getLong("entryentity.material.id");
                long goodsId = row.getLong("entryentity.goods.id");
                if (materialId != 0) {
                    res.put(goodsId, materialId);
                }
            });
        }
        return res;
    }

    /**
     * 从映射表中查询数据，查询条件是查询下面三种：
     * 1. 商品id在【goodsIds】中
     * 2. 分类id在【categoryIdToGoodsIdsMap】的键中
     * 3. 采购类型id在【purTypeIdToGoodsIdsMap】的键中
     *
     * @param goodsIds 商品id
     * @param categoryIdToGoodsIdsMap 分类id对应的商品id
     * @param purTypeIdToGoodsIdsMap 采购类型id对应的商品id
     * @return 商品id对应的物料id
     */
    private Map<Long, Long> queryFromProdMatMapping(List<Long> goodsIds, Map<Long, List<Long>> categoryIdToGoodsIdsMap,
                                                    Map<Long, List<Long>> purTypeIdToGoodsIdsMap) {
        // 映射，<分类id, 物料id>
        Map<Long, Long> categoryAndMaterialMap = new HashMap<>(goodsIds.size());
        // 映射，<采购类型id, 物料id>
        Map<Long, Long> purTypeAndMaterialMap = new HashMap<>(goodsIds.size());
        // res first receives the direct goods rows, which then take precedence over category and
        // purchase-type matches.
        Map<Long, Long> res = new HashMap<>();
        // The conditions are ORed, so a row qualifies by goods, by category or by purchase type.
        QFilter prodfilters = new QFilter("goods", "in", goodsIds);
        prodfilters.or("category", "in", categoryIdToGoodsIdsMap.keySet());
        prodfilters.or("purchasetype", "in", purTypeIdToGoodsIdsMap.keySet());
        String selectedFields =
                "goods.id,material.id,material.enable,category.id,purchasetype.id";
        try (DataSet prodMappingDs = QueryServiceHelper.queryDataSet(
            RequestContext.get().getTraceId(),
            "pmm_prodmatmapping", selectedFields, new QFilter[] {prodfilters}, "modifytime desc")) {
            prodMappingDs.forEach(row -> {
                Long goodsId = row.getLong("goods.id");
                Long purchaseTypeId = row.getLong("purchasetype.id");
                Long categoryId = row.getLong("category.id");
                Long materialId = row.getLong("material.id");
                // 有效的物料才需要放到结果中
                if (row.getBoolean("material.enable") != null && row.getBoolean("material.enable")) {
                    // An id of 0 means the field is empty on that row, so the row does not map by
                    // that key. Rows come newest first, so the first row of a key is kept.
                    if (categoryId != 0) {
                        categoryAndMaterialMap.putIfAbsent(categoryId, materialId);
                    }
                    if (purchaseTypeId != 0) {
                        purTypeAndMaterialMap.putIfAbsent(purchaseTypeId, materialId);
                    }
                    if (goodsId != 0) {
                        res.putIfAbsent(goodsId, materialId);
                    }
                }
            });
        }
        // 查询出来的物料，需要对应到商品上
        categoryAndMaterialMap.forEach((category, material) -> {
            // Category materials fill only the goods that still lack a material, because
            // computeIfAbsent keeps existing values. For example, suppose goods 5 has no direct
            // row, category 7 maps to 100 and purchase type 9 maps to 200. Goods 5 then gets 100.
            List<Long> categoryOfGoodsIds = categoryIdToGoodsIdsMap.get(category);
            if (categoryOfGoodsIds != null) {
                for (Long goodsId : categoryOfGoodsIds) {
                    res.computeIfAbsent(goodsId, k -> material);
                }
            }
        });
        // Purchase type is the last fallback and covers only goods that neither a direct row nor a
        // category resolved.
        purTypeAndMaterialMap.forEach((purType, material) -> {
            List<Long> purTypeOfGoodsIds = purTypeIdToGoodsIdsMap.get(purType);
            if (purTypeOfGoodsIds != null) {
                for (Long goodsId : purTypeOfGoodsIds) {
                    res.computeIfAbsent(goodsId, k -> material);
                }
            }
        });
        // Goods with no enabled mapping at all are absent from the result.
        return res;
    }

}
