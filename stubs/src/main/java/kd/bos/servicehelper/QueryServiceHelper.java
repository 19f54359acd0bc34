package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's queries over the in-memory store.
 */
public class QueryServiceHelper {

    /**
     * The algoKey argument is ignored in this stub, while the platform takes it as a name for the
     * query rather than as part of what is selected.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new DataSet(MemoryStore.query(entityName, selectFields, filters, orderBy));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * Each row as an object whose values are keyed by the selected names.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        for (Row row : MemoryStore.query(entityName, selectFields, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(entityName));
            for (String name : selectFields.split(",")) {
                obj.set(name.trim(), row.get(name.trim()));
            }
            rows.add(obj);
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, filters, null).isEmpty();
    }
}
