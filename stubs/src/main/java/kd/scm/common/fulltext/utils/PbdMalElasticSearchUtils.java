package kd.scm.common.fulltext.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the Elasticsearch index of the mall goods: an in-memory index per entity.
 */
public class PbdMalElasticSearchUtils {

    /**
     * Puts a copy of each stored record into the entity's index.
     */
    public static void MalGoodsBatchSync(String entityName, List<Long> ids) {
        Map<Long, DynamicObject> index = MemoryStore.INDEX.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
        for (Long id : ids) {
            DynamicObject stored = MemoryStore.get(entityName, id);
            if (stored != null) {
                index.put(id, stored.copy());
            }
        }
    }
}
