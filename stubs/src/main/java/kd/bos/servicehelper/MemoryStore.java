package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's data and caches: one in-memory store, entity -> id -> object, with
 * the app parameters, the app caches, the held mutexes, the operations the platform's plug-ins
 * refuse and the full-text index. Loads give copies and saves store copies.
 */
public class MemoryStore {

    public static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();

    /** entity -> id -> indexed copy, the full-text index */
    public static final Map<String, Map<Long, DynamicObject>> INDEX = new LinkedHashMap<>();

    /** app id -> parameter -> value */
    public static final Map<String, Map<String, Object>> PARAMS = new LinkedHashMap<>();

    /** app -> key -> value */
    public static final Map<String, Map<String, Object>> CACHES = new LinkedHashMap<>();

    public static final Set<String> MUTEXES = new HashSet<>();

    /** "entity/operation/id" that the operation refuses */
    public static final Set<String> REFUSED = new HashSet<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000L);

    public static synchronized void reset() {
        DATA.clear();
        INDEX.clear();
        PARAMS.clear();
        CACHES.clear();
        MUTEXES.clear();
        REFUSED.clear();
        DB.reset();
    }

    public static Long id(Object value) {
        if (value instanceof DynamicObject) {
            return id(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? null : Long.valueOf(value.toString().trim());
    }

    /**
     * The stored object, not a copy; null when absent.
     */
    public static DynamicObject get(String entity, Object id) {
        Map<Long, DynamicObject> table = DATA.get(entity);
        return table == null ? null : table.get(id(id));
    }

    /**
     * Gives the object and its new entry rows ids, and stores a copy.
     */
    public static synchronized void save(String entity, DynamicObject obj) {
        assignIds(obj);
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id(obj.getPkValue()), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        Long id = id(obj.getPkValue());
        obj.set("id", id == null || id == 0 ? SEQUENCE.incrementAndGet() : id);
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::assignIds);
            }
        }
    }

    public static synchronized boolean remove(String entity, Object id) {
        return DATA.containsKey(entity) && DATA.get(entity).remove(id(id)) != null;
    }

    /**
     * The stored objects that match every filter, ordered by "field [asc|desc]".
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : DATA.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (matches(filters, obj, null, null)) {
                found.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = (a, b) -> QFilter.compare(a.get(order[0]), b.get(order[0]));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return found;
    }

    /**
     * Rows keyed by the selected names; one row per entry row when fields of an entry are selected.
     */
    public static List<Row> query(String entity, String fields, QFilter[] filters, String orderBy) {
        String[] names = fields.trim().split("\\s*,\\s*");
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : find(entity, null, orderBy)) {
            String entry = null;
            for (String name : names) {
                int dot = name.indexOf('.');
                if (dot > 0 && obj.get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = name.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                if (matches(filters, obj, entry, entryRow)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String name : names) {
                        List<Object> found = QFilter.values(obj, name, entry, entryRow);
                        Object value = found.isEmpty() ? null : found.get(0);
                        values.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    rows.add(new Row(values));
                }
            }
        }
        return rows;
    }

    private static boolean matches(QFilter[] filters, DynamicObject obj, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
